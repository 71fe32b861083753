package hk.com.quavonex.netzhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import hk.com.quavonex.netzhome.Activity.LoginActivity2;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Activity.ModeSettingActivity;
import hk.com.quavonex.netzhome.Activity.ProfileDetailActivity;
import hk.com.quavonex.netzhome.Activity.ResetPasswordActivity;
import hk.com.quavonex.netzhome.Activity.SharedDeviceActivity;
import hk.com.quavonex.netzhome.Activity.UserGuideActivity;
import hk.com.quavonex.netzhome.Activity.UserInstructionActivity;
import hk.com.quavonex.netzhome.Activity.WebViewActivity;
import hk.com.quavonex.netzhome.Fragment.ProfileFragment;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.utils.SPUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import standin.CloudServer;

/** Profile tab, shared devices, alert mode, language, guides, logout, profile details, sharing. */
public class ProfileTest extends AppTest {
    /**
     * Server data with three pending shares for the demo user and no nickname or picture; tests
     * that need it restart the server with it.
     */
    private static final File SHARES = new File("src/test/resources/data/profile-shares.json");
    private static final File PICTURE = new File("src/main/res/drawable/home_background.png");
    /**
     * The demo account's user id, as saved under USERID after login and sent by the app as userId.
     */
    private static final String DEMO_ID = "10200000101";

    /**
     * Saved before each test so tests that change the app id or the default locale cannot affect
     * the ones after them.
     */
    private String appId;
    private Locale locale;

    @Before
    public void keepSettings() {
        // Runs before every test, so the value put back is the one in force when the test began.
        appId = Common.AppID;
        locale = Locale.getDefault();
    }

    @After
    public void restoreSettings() {
        // Runs after every test, including failed ones, undoing changes made by the language and
        // user-guide tests.
        Common.AppID = appId;
        Locale.setDefault(locale);
    }

    /** Logs in as the demo account and opens the profile tab. */
    private void openProfile() {
        // Waiting for profile_email means the profile fragment has loaded before any test touches
        // it.
        login("demo@smarthome.example", "demo1234");
        phone.tap("content_menu_button4_layout");
        assertTrue(phone.waitUntil("profile_email", 5000));
    }

    /** Waits up to 8 s for the condition, letting the phone run. */
    private boolean until(BooleanSupplier condition) {
        // Uses real time, not the simulated clock: the condition is checked, then the phone runs
        // 50 ms, until it holds or 8 s pass.
        long end = System.currentTimeMillis() + 8000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            phone.waitFor(50);
        }
        // Returns the last check, so the condition gets one more look right at the deadline.
        return met;
    }

    /** Lets the menu's 7 s refresh come round once. */
    private void nextRefresh() {
        // Seven simulated seconds bring the menu's periodic refresh round once; the 300 ms real
        // wait lets its reply be applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        phone.waitFor(300);
    }

    private String shown(String id) {
        return ((TextView) phone.get(id)).getText().toString();
    }

    private List<View> rows(String listId) {
        // Counts only the rows the ListView currently has as child views, not the adapter's full
        // item count.
        ListView list = (ListView) phone.get(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The ids of the devices bound to the user in the server's state. */
    private static List<String> devicesOf(String userId) throws Exception {
        // Returns ids in the order the server holds them, which the accept-all test relies on.
        JSONArray users = CloudServer.state().getJSONArray("users");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id").equals(userId)) {
                JSONArray devices = users.getJSONObject(i).getJSONArray("devices");
                for (int j = 0; j < devices.length(); j++) {
                    ids.add(devices.getJSONObject(j).getString("id"));
                }
            }
        }
        return ids;
    }

    private static JSONObject demo() throws Exception {
        // Relies on the demo account being the first user in the server data.
        return CloudServer.state().getJSONArray("users").getJSONObject(0);
    }

    /** Row 0 or 1 of the mode list that shows the tick. */
    private int tickedMode() {
        // The tests treat row 0 as the preset mode and row 1 as mute.
        List<View> rows = rows("mode_setting_dragSortListView");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).findViewById(R.id.notification_listitem_tick).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        // No visible tick gives -1, which matches neither mode.
        return -1;
    }

    private String loadedUrl() {
        // Requires the web screen to be on top first, so a wrong screen fails here rather than as
        // a cast error.
        phone.top(WebViewActivity.class);
        return shadowOf((WebView) phone.get("web_view")).getLastLoadedUrl();
    }

    // ---- 8. profile tab ----

    @Test
    public void profileTabShowsNicknameVersionAndTheDownloadedPictureFromItsCache() {
        // CACHE_PATH is a private static field, read by reflection and joined with the portrait
        // file name. The file is deleted so the test starts with nothing cached.
        File cached = new File(ReflectionHelpers.<String>getStaticField(ProfileFragment.class, "CACHE_PATH") + "portrait_demo.png");
        cached.delete();
        openProfile();
        assertEquals("Demo", shown("profile_email"));
        assertEquals(text(R.string.profile_appVersion) + " 2.1.18", shown("profile_app_ver_text"));
        // The portrait is downloaded in the background, so the test waits until the file appears.
        assertTrue(until(cached::exists));
        assertEquals(1, CloudServer.requests("/portrait/demo.png"));
        phone.tap("content_menu_button1_layout").tap("content_menu_button4_layout").waitFor(1000);
        // Leaving the tab and coming back makes no second request, which shows the picture is read
        // from the cache file.
        assertEquals(1, CloudServer.requests("/portrait/demo.png"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a phone does (the legacy mode makes a picture of anything)
    public void aPictureAddressAnsweringNoPictureIsNotCachedAndIsAskedAgain() throws Exception {
        File cached = new File(ReflectionHelpers.<String>getStaticField(ProfileFragment.class, "CACHE_PATH") + "portrait_demo.png");
        cached.delete();
        // Copies the sample server data and replaces the portrait with the bytes of an HTML page,
        // so the address answers with something that is not an image.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/host/standin/sample-data.json").toPath()), StandardCharsets.UTF_8));
        data.getJSONObject("pictures").put("portrait/demo.png", Base64.getEncoder().encodeToString("<html>Error</html>".getBytes(StandardCharsets.UTF_8)));
        File file = File.createTempFile("no-picture", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Restarts the server with the altered data from a temp file that is deleted when the JVM
        // exits.
        CloudServer.start(file);
        openProfile();
        // The app's downloads run on AsyncTask's shared pool. Waiting until it has no active or
        // queued task ensures a download has finished before the request count is read.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        assertTrue(until(() -> CloudServer.requests("/portrait/demo.png") == 1 && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()));
        phone.tap("content_menu_button1_layout").tap("content_menu_button4_layout");
        // A second request on returning to the tab shows that a failed decode left nothing cached.
        assertTrue(until(() -> CloudServer.requests("/portrait/demo.png") == 2 && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()));
        assertFalse(cached.exists());
        // the details screen fetches it into the same file; the picker's upload runs after it on the same queue
        phone.tap("profile_changeProfile");
        // The third request is the details screen's own fetch of the same file.
        assertTrue(until(() -> CloudServer.requests("/portrait/demo.png") == 3));
        phone.tap("profile_detail_pic").pick(PICTURE);
        assertTrue(until(() -> CloudServer.requests("/smart/user/uploadPortrait") == 1));
        // After both the fetch and the upload, the cache file must still be absent.
        assertFalse(cached.exists());
        phone.top(ProfileDetailActivity.class);
    }

    @Test
    public void profileWithoutNicknameOrPictureShowsTheEmail() {
        // This data's demo user has neither a nickname nor a picture.
        CloudServer.start(SHARES);
        openProfile();
        assertEquals("demo@smarthome.example", shown("profile_email"));
        phone.waitFor(1000);
        // No request to the path /null may occur, so a missing picture address does not turn into
        // a fetch.
        assertEquals(0, CloudServer.requests("/null"));
    }

    // ---- 9. devices shared with me ----

    @Test
    public void sharedDeviceIsListedAndAccepted() throws Exception {
        openProfile();
        phone.tap("profile_received_device");
        // The default data holds one pending share, and its device id appears as a row.
        assertTrue(phone.waitUntil("101020800000E02", 5000));
        phone.top(SharedDeviceActivity.class);
        assertEquals(text(R.string.share_accepted_device_message), shown("shared_device_message"));
        phone.tap("received_devices_accept");
        // An accepted share disappears from the list, the device is bound to the demo user and the
        // server's pending shares empty.
        assertTrue(until(() -> phone.find("101020800000E02") == null));
        assertTrue(devicesOf(DEMO_ID).contains("101020800000E02"));
        assertEquals(0, CloudServer.state().getJSONArray("shares").length());
    }

    @Test
    public void sharedDevicesRefusalRejectAndAcceptAllThenTheBadgeGoes() throws Exception {
        CloudServer.start(SHARES);
        openProfile();
        // The badge appears only after a menu refresh, not at once on opening the profile.
        nextRefresh();
        assertEquals("3", shown("profile_received_count"));
        phone.tap("profile_received_device");
        assertTrue(phone.waitUntil("101022100000E03", 5000));
        assertEquals(3, rows("received_devices_list").size());

        // The share of the first device was withdrawn meanwhile: the server's message is shown.
        CloudServer.start();
        phone.tap(rows("received_devices_list").get(0).findViewById(R.id.received_devices_accept));
        // The server's own error text is shown as the toast, and the row stays in the list.
        assertTrue(until(() -> "No pending share of device 101021100000E01".equals(phone.lastToast())));
        assertEquals(3, rows("received_devices_list").size());

        // Switching back to the three-share data lets the reject and accept-all calls find their
        // shares again.
        CloudServer.start(SHARES);
        phone.tap(rows("received_devices_list").get(0).findViewById(R.id.received_devices_reject));
        assertTrue(until(() -> phone.find("101021100000E01") == null));
        phone.tap("received_devices_accept_all");
        assertTrue(until(() -> rows("received_devices_list").isEmpty()));
        // Accept-all sends the remaining ids comma-joined in list order, leaving out the rejected
        // one.
        assertEquals("101020800000E02,101022100000E03", CloudServer.lastRequest("/smart/share/acceptShare").get("accept"));
        assertEquals(List.of("101020800000E02", "101022100000E03"), devicesOf(DEMO_ID));
        assertEquals(0, CloudServer.state().getJSONArray("shares").length());

        phone.back();
        phone.top(MenuActivity.class);
        nextRefresh();
        // After the next refresh the badge view is gone entirely, not merely showing zero.
        assertTrue(until(() -> phone.find("profile_received_count") == null));
    }

    // ---- 10. master alert mode ----

    @Test
    public void modeSettingShowsTheServersModeAndSetsMuteOrPreset() throws Exception {
        openProfile();
        phone.tap("profile_mode_setting");
        // The screen shows a dialog while it loads the server's mode; it must close before rows
        // are read.
        assertTrue(until(() -> phone.dialog() == null));
        phone.top(ModeSettingActivity.class);
        assertEquals(0, tickedMode());
        phone.tap(text(R.string.mode_setting_mute));
        assertTrue(until(() -> tickedMode() == 1));
        // Choosing mute stores "OFF" on the server, and the tick moves to row 1.
        assertEquals("OFF", demo().getString("mode"));

        phone.tap("mode_setting_backBtn").tap("profile_mode_setting");
        // Reopening the screen shows the mode now saved on the server, not the first row by
        // default.
        assertTrue(until(() -> phone.dialog() == null && tickedMode() == 1));
        phone.tap(text(R.string.mode_setting_preset));
        assertTrue(until(() -> tickedMode() == 0));
        // Choosing the preset stores "SAFE".
        assertEquals("SAFE", demo().getString("mode"));
    }

    @Test
    public void modeSettingWithoutAServerReplyIsNotLeftBlocked() {
        openProfile();
        CloudServer.stop();
        phone.tap("profile_mode_setting");
        // With the server stopped, opening the screen must end in the not-connected toast rather
        // than waiting forever.
        assertTrue(until(() -> text(R.string.network_not_connected).equals(phone.lastToast())));
        // No loading dialog may be left on screen, and the back button must still work.
        assertNull(phone.dialog());
        phone.tap("mode_setting_backBtn");
        phone.top(MenuActivity.class);
    }

    // ---- 11. language ----

    @Test
    public void languageListMarksTheCurrentOneAndChoosingOneRecreatesTheMenuInIt() {
        openProfile();
        // The current activity is kept so the test can tell when the menu has been recreated.
        Activity before = phone.top();
        phone.tap("profile_language");
        assertTrue(phone.waitUntil("Deutsch", 3000));
        int accent = ContextCompat.getColor(phone.app(), R.color.accent);
        // The current language is marked with the accent colour.
        assertEquals(accent, ((TextView) phone.get("English")).getCurrentTextColor());
        List<View> rows = rows("bubble_bottom");
        // Each row has a separator line; the first row shows it and the last hides it.
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.bubble_listitem_cell_bottomLine).getVisibility());
        assertEquals(View.GONE, rows.get(rows.size() - 1).findViewById(R.id.bubble_listitem_cell_bottomLine).getVisibility());

        phone.tap("Deutsch");
        // Choosing a language replaces the menu activity with a new instance rather than updating
        // it in place.
        assertTrue(until(() -> phone.top() != before));
        Activity after = phone.top(MenuActivity.class);
        // The new activity's configuration carries German, and its labels are translated.
        assertEquals("de", after.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Profil", shown("content_menu_button4_text"));
        phone.tap("content_menu_button4_layout").tap("profile_language");
        assertTrue(phone.waitUntil("Deutsch", 3000));
        assertEquals(accent, ((TextView) phone.get("Deutsch")).getCurrentTextColor());
        // After the switch only German carries the accent colour, not English.
        assertTrue(accent != ((TextView) phone.get("English")).getCurrentTextColor());
    }

    // ---- 12. user guide, terms, about ----

    @Test
    public void userGuideTermsAndAboutOpenTheirPages() {
        openProfile();
        phone.tap("profile_userGuide");
        phone.top(UserGuideActivity.class);
        phone.tap("userGuide_sensor");
        assertEquals("https://app.smarthome.example/site/guide/sensor", loadedUrl());
        phone.back().back();
        phone.tap("profile_terms");
        assertEquals(Common.TERMSCONDITIONS_URL, loadedUrl());
        phone.tap("web_view_backBtn").tap("profile_about");
        assertEquals(Common.ABOUTUS_URL, loadedUrl());
    }

    @Test
    public void userGuideFollowsTheAppId() {
        openProfile();
        // With this app id the guide opens a different screen, whose entries leave the app through
        // a view intent.
        Common.AppID = "115";
        phone.tap("profile_userGuide");
        phone.top(UserInstructionActivity.class);
        phone.tap("userGuide_motion");
        // phone.outside records intents sent out of the app, and the newest is last.
        Intent browser = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.shop.example/page+gamme+connectee/video+wifisensor+motion", browser.getDataString());
        phone.tap("userGuide_back");

        // With this app id the guide is a web page: the instructions URL with the language code
        // appended.
        Common.AppID = "110";
        phone.tap("profile_userGuide");
        assertEquals(Common.USERINSTRUCTIONS_URL + "en", loadedUrl());
    }

    // ---- 13. log out ----

    @Test
    public void logoutWithoutAReplyStaysThenLogsOutToTheLoginScreen() throws Exception {
        openProfile();
        phone.tap("profile_logout");
        assertEquals(text(R.string.profile_Logout_title), shown("custom_delete_dialog_title"));

        // With the server stopped, confirming logout must fail, keep the dialog open and keep the
        // saved user id.
        CloudServer.stop();
        phone.tap("custom_delete_dialog_btn_yes");
        assertTrue(until(() -> text(R.string.logout_error_msg).equals(phone.lastToast())));
        assertNotNull(phone.find("custom_delete_dialog_btn_yes"));
        assertEquals(DEMO_ID, SPUtils.getString(phone.app(), "USERID"));

        CloudServer.start();
        phone.tap("custom_delete_dialog_btn_yes");
        assertTrue(until(() -> phone.top() instanceof LoginActivity2));
        // After a good logout the login screen is the only activity left on the stack, and USERID
        // is cleared.
        assertEquals(1, phone.stack.size());
        assertEquals("", SPUtils.getString(phone.app(), "USERID"));
        assertEquals(DEMO_ID, CloudServer.lastRequest("/smart/user/logout").get("userId"));
        // The server has dropped the session, so the logout really reached it.
        assertTrue(demo().isNull("pw_session"));
    }

    // ---- 14. profile details ----

    @Test
    public void profileDetailsEditTheNicknameUploadAPictureAndLinkToChangePassword() throws Exception {
        openProfile();
        phone.tap("profile_changeProfile");
        phone.top(ProfileDetailActivity.class);
        assertEquals("demo@smarthome.example", shown("profile_detail_email"));
        // The name field stays disabled until the edit button is tapped; a second tap saves.
        assertFalse(phone.get("profile_detail_name").isEnabled());

        phone.tap("profile_detail_editUsername");
        assertTrue(phone.get("profile_detail_name").isEnabled());
        phone.type("profile_detail_name", "Demo Home").tap("profile_detail_editUsername");
        // The field is disabled again only after the save, and the new name appears both on the
        // server and in SPUtils.
        assertTrue(until(() -> !phone.get("profile_detail_name").isEnabled()));
        assertEquals("Demo Home", demo().getString("nickname"));
        assertEquals("Demo Home", SPUtils.getString(phone.app(), "NICKNAME"));

        phone.tap("profile_detail_pic");
        // Tapping the picture opens the system content picker.
        assertEquals(Intent.ACTION_GET_CONTENT, phone.outside.get(phone.outside.size() - 1).getAction());
        phone.pick(PICTURE);
        assertTrue(until(() -> CloudServer.requests("/smart/user/uploadPortrait") == 1));
        // The server names uploaded pictures with the user's id as a prefix; exceptions while
        // reading count as not yet done.
        assertTrue(until(() -> {
            try {
                return demo().getString("thumbnail").startsWith("pictures/user-" + DEMO_ID + "-");
            } catch (Exception e) {
                return false;
            }
        }));
        assertEquals(DEMO_ID, CloudServer.lastRequest("/smart/user/uploadPortrait").get("userId"));

        phone.tap("profile_detail_resetPass");
        phone.top(ResetPasswordActivity.class);
        assertEquals(text(R.string.changePassword), shown("forgot_password_resetBtn"));
        phone.tap("resetBackBtn").tap("profile_detail_back");
        // Back on the profile tab the new nickname has replaced the old one.
        assertEquals("Demo Home", shown("profile_email"));
    }

    @Test
    public void profileDetailsRefusedNicknameAndFailedUploadShowUploadFail() throws Exception {
        openProfile();
        phone.tap("profile_changeProfile").tap("profile_detail_editUsername");
        // A name of just a space is refused with the upload-failed toast. The field stays editable
        // and the server keeps the old name.
        phone.type("profile_detail_name", " ").tap("profile_detail_editUsername");
        assertTrue(until(() -> text(R.string.uploadFail).equals(phone.lastToast())));
        assertTrue(phone.get("profile_detail_name").isEnabled());
        assertEquals("Demo", demo().getString("nickname"));

        CloudServer.stop();
        // Reading the toasts clears earlier ones so the upload failure can be told apart from
        // them.
        phone.toasts();
        phone.tap("profile_detail_pic").pick(PICTURE);
        assertTrue(until(() -> phone.toasts().contains(text(R.string.uploadFail))));
        phone.top(ProfileDetailActivity.class);
    }

    // ---- 15. share devices by e-mail ----

    /** Devices tab, share mode, the named devices ticked, then done: the share dialog. */
    private void shareFromTheGrid(String... titles) {
        // Needs at least one title, because the first is used to wait for the grid to load.
        phone.tap("content_menu_button3_layout");
        assertTrue(phone.waitUntil(titles[0], 5000));
        // Edit mode, then the share action from the bottom sheet, puts the grid into a mode where
        // taps tick devices.
        phone.tap("action_bar_editBtn").tap("bottom_sheet_shareDevice");
        for (String title : titles) {
            phone.tap(title);
        }
        phone.tap("action_bar_done_textView");
        assertNotNull(phone.find("custom_share_dialog_editText"));
    }

    @Test
    public void sharingTickedDevicesSendsThemToTheLowerCasedEmail() throws Exception {
        login("demo@smarthome.example", "demo1234");
        shareFromTheGrid("Desk Lamp Plug", "Heater Socket");
        // Two ticked devices give the second, plural title.
        assertEquals(text(R.string.deviceList_share_title_2), shown("txt_dia"));
        phone.type("custom_share_dialog_editText", "Alex@SmartHome.example").tap("custom_share_dialog_btn_yes");
        assertTrue(until(() -> String.format(text(R.string.deviceList_share_success), "alex@smarthome.example").equals(phone.lastToast())));
        // The address typed in mixed case is lower-cased before sending and in the success toast.
        assertEquals("alex@smarthome.example", CloudServer.lastRequest("/smart/share/shareDevice").get("email"));
        JSONArray shares = CloudServer.state().getJSONArray("shares");
        // The data already holds one share, so the two new shares follow it at indexes 1 and 2.
        assertEquals(3, shares.length());
        assertEquals("101021100000A01", shares.getJSONObject(1).getString("device"));
        assertEquals("101021100000A02", shares.getJSONObject(2).getString("device"));
        // The share is stored against the account found by the email, not against the address.
        assertEquals("10200000102", shares.getJSONObject(2).getString("to"));
        // After a successful share the grid leaves share mode and shows the edit button again.
        assertNotNull(phone.find("action_bar_editBtn"));
    }

    @Test
    public void shareDialogTitleEmptyAddressUnknownAccountAndNoReply() {
        login("demo@smarthome.example", "demo1234");
        shareFromTheGrid("Desk Lamp Plug");
        // One ticked device gives the singular title.
        assertEquals(text(R.string.deviceList_share_title), shown("txt_dia"));
        // An empty address sends nothing and leaves the dialog open.
        phone.tap("custom_share_dialog_btn_yes");
        assertNotNull(phone.find("custom_share_dialog_editText"));
        assertEquals(0, CloudServer.requests("/smart/share/shareDevice"));

        phone.type("custom_share_dialog_editText", "nobody@smarthome.example").tap("custom_share_dialog_btn_yes");
        assertTrue(until(() -> text(R.string.change_password_user_not_found).equals(phone.lastToast())));
        // An unknown account is refused with the user-not-found toast, and the dialog closes.
        assertNull(phone.find("custom_share_dialog_editText"));

        CloudServer.stop();
        // With the server stopped, the same ticked devices are shared again and must end in the
        // share-failed toast.
        phone.tap("action_bar_done_textView");
        phone.type("custom_share_dialog_editText", "alex@smarthome.example").tap("custom_share_dialog_btn_yes");
        assertTrue(until(() -> text(R.string.deviceList_share_fail).equals(phone.lastToast())));
    }
}
