/*
 * Drives the app on the test phone against the cloud server's data and checks camera behaviour:
 * the camera SDK session opened at login, the camera list and how it is reconciled with the
 * server, live video decoding, the per-camera detail actions and the alarm messages. Most tests
 * log in and reach the list through openCameraPage, tap views by key through phone, and then poll
 * with until, which keeps running the main looper, until the screen or CloudServer.state() reaches
 * the expected state. freshProcess clears the app's static DeviceManager, camera list and
 * ImageBean before every test, so nothing carries over from an earlier one. The decoder tests skip
 * the screens: they feed DecoderThread through the FrameQueue and FrameSource singletons and poll
 * with sleepUntil, which does not run the looper.
 */
package hk.com.quavonex.netzhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.androidquery.callback.AjaxCallback;
import com.solrinor.bean.ImageBean;
import com.solrinor.camera.MediaActivity;
import com.solrinor.camera.control.ITHKDeviceManager;
import com.solrinor.camera.control.ITHKUserAccountManager;
import com.solrinor.camera.control.ITHKVideoView;
import com.solrinor.mediaVideo.DecoderThread;
import com.solrinor.mediaVideo.FrameQueue;
import com.solrinor.mediaVideo.FrameSource;
import com.solrinor.mediaVideo.VideoFrame;
import com.solrinor.mediaVideo.VideoLib;
import com.solrinor.util.UtilParam;
import hk.com.quavonex.netzhome.Activity.AlarmMessageActivity;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Fragment.CameraFragment;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.utils.MyProgressDialog;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import standin.CloudServer;

/** The camera jobs: SDK session, camera list, live video, camera details, alarm messages. */
public class CameraTest extends AppTest {
    /**
     * Every test logs in as this account with the password "demo1234".
     */
    private static final String DEMO = "demo@smarthome.example";
    /**
     * FRONT is the camera sid of "Front Door Camera". The SDK list and the thumbnail file name
     * both carry it.
     */
    private static final String FRONT = "SOL2019000000D01";

    /** What the app keeps in static fields lives as long as its process: each test starts a new one. */
    @Before
    public void freshProcess() {
        // Without these resets, the shared manager, the static camera list and the image held from
        // an earlier test would still be present when this test logs in.
        DeviceManager.destroySharedManager();
        ReflectionHelpers.setStaticField(CameraFragment.class, "deviceInfoBeanList", null);
        ImageBean.getInstance().setImage(null, null);
    }

    // ---- J1 camera SDK session ----

    @Test
    public void loggingInOpensTheAccountsCameraSdkSession() {
        login(DEMO, "demo1234");
        // Login must have reached the menu before the SDK list is read.
        phone.top(MenuActivity.class);
        // sdkList gives the raw JSON only when the SDK answers status 0, so finding FRONT in it
        // shows the session is open for this account.
        assertTrue(sdkList().contains(FRONT));
    }

    @Test
    public void aFailedCameraLoginEndsTheSession() {
        login(DEMO, "demo1234");
        // The activity's private manager is read by reflection so the same SDK session is used to
        // log in again, this time with empty credentials.
        ITHKUserAccountManager account = ReflectionHelpers.getField(phone.top(), "ithkUserAccountManager");
        account.userLogin("", "", 0, Common.pCode); // answered 1: no account
        // settle lets the login answer arrive first. Afterwards the list request is refused with
        // status 1, the same answer as when no session was ever opened.
        phone.settle();
        assertEquals("status 1", sdkList());
    }

    @Test
    public void appIdsWithoutCamerasLeaveTheSdkAlone() {
        // Common.AppID is a static that every later test reads, so it is saved here and put back
        // in finally even when an assertion fails.
        String appId = Common.AppID;
        Common.AppID = "111";
        try {
            login(DEMO, "demo1234");
            phone.top(MenuActivity.class);
            // The camera init counts as done while the SDK still answers status 1, so no camera
            // session was opened for this app id.
            assertTrue(DeviceManager.getSharedManager().isInitCamera());
            assertEquals("status 1", sdkList());
        } finally {
            Common.AppID = appId;
        }
    }

    // ---- J2 camera list ----

    @Test
    public void cameraPageListsTheAccountsCamerasAndMarksOfflineOnes() throws Exception {
        // Starting the server with a file loads that data set in place of the one @Before started
        // with. Here Garage Camera is offline.
        CloudServer.start(new File("src/test/resources/data/cameras.json"));
        openCameraPage();
        // The status text is looked up inside the row that holds the camera's name (see row).
        assertEquals(text(R.string.camera_status_online), rowText("Front Door Camera", R.id.camera_listitem_status));
        assertEquals(text(R.string.camera_status_offline), rowText("Garage Camera", R.id.camera_listitem_status));
        // Tapping an offline camera shows the offline toast, and the menu stays on top instead of
        // a video screen opening.
        item("Garage Camera");
        assertEquals(text(R.string.itk_media_live_dev_offline), phone.lastToast());
        phone.top(MenuActivity.class);
    }

    @Test
    public void camerasOnlyOneSideKnowsAreDropped() throws Exception {
        // In this data set, the SDK account and the server each know a camera the other side does
        // not.
        CloudServer.start(new File("src/test/resources/data/cameras-mismatch.json"));
        openCameraPage();
        // The camera known only to the SDK must disappear from the SDK list.
        assertTrue(until(() -> !sdkList().contains("SOL2019000000G01"), 10000));
        // The check request sends the MAC addresses as an indexed form array. D01, the camera both
        // sides know, comes first.
        assertEquals("SOL2019000000D01", CloudServer.lastRequest("/smart/device/check").get("mac_addresses[0]"));
        // The binding known only to the server, user_device_id 5012, is removed through
        // special-delete.
        assertEquals("5012", CloudServer.lastRequest("/smart/device/special-delete").get("userdevice_ids"));
        assertTrue(until(() -> demo().getJSONArray("devices").length() == 1, 10000));
        // The reconciliation must leave no dialog open.
        assertNull(phone.dialog());
        // Switching away and back makes the camera tab show its list again. The dropped camera
        // must no longer appear in it.
        showTab("tab_bar_sensor", "grid_viewPager");
        showTab("tab_bar_camera", "grid_viewPager");
        assertTrue(until(() -> phone.find("SOL2019000000G01") == null, 10000));
        assertNotNull(phone.find("Front Door Camera"));
    }

    @Test
    public void aCameraCheckWithoutAServerReplyLeavesTheScreenFree() throws Exception {
        CloudServer.start(new File("src/test/resources/data/cameras-mismatch.json"));
        login(DEMO, "demo1234");
        phone.tap("content_menu_button3_layout");
        // The test waits for every request started by opening Devices to finish before stopping
        // the server. Only the camera check, sent when the camera tab is shown, then goes
        // unanswered.
        assertTrue(waitFor(() -> AjaxCallback.getActiveCount() == 0));
        CloudServer.stop();
        showTab("tab_bar_camera", "grid_viewPager");
        // The progress dialog must first appear and then close without any reply, so the screen is
        // not left blocked.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof MyProgressDialog, 10000));
        assertTrue(until(() -> phone.dialog() == null, 10000));
    }

    @Test
    public void anEmptyCameraAccountUnbindsTheServersCameras() throws Exception {
        // In this data set the server has cameras but the SDK account has none. Each server camera
        // is then unbound, and the empty view is shown.
        CloudServer.start(new File("src/test/resources/data/cameras-server-only.json"));
        login(DEMO, "demo1234");
        phone.tap("content_menu_button3_layout");
        showTab("tab_bar_camera", "grid_viewPager");
        assertTrue(until(() -> CloudServer.requests("/smart/device/deviceUnbind") > 0, 10000));
        assertTrue(until(() -> demo().getJSONArray("devices").length() == 0, 10000));
        assertNotNull(phone.find("fragment_camera_no_device"));
    }

    // ---- J3 live video ----

    @Test
    public void anOnlineCameraPlaysAndItsLastPictureBecomesTheThumbnail() throws Exception {
        // The thumbnail file is named from CAM_CACHE_PATH, "thumbnail_", the sid and ".png".
        // Deleting it first means its existence later shows that this test wrote it.
        File thumbnail = new File(Common.CAM_CACHE_PATH + "thumbnail_" + FRONT + ".png");
        thumbnail.delete();
        openCameraPage();
        item("Front Door Camera");
        phone.top(MediaActivity.class);
        assertNotNull(phone.find("Front Door Camera"));
        // videoView searches the window's view tree depth first and returns the first
        // ITHKVideoView it finds.
        final ITHKVideoView video = videoView(phone.top().getWindow().getDecorView());
        // A BitmapDrawable on the video view means a decoded frame has been drawn. Its width must
        // be the activity's VIDEO_WIDTH.
        assertTrue(until(() -> video.getDrawable() instanceof BitmapDrawable, 10000));
        assertEquals(MediaActivity.VIDEO_WIDTH, ((BitmapDrawable) video.getDrawable()).getBitmap().getWidth());
        // Leaving the video screen is when the last picture is expected on disk. The file's height
        // must be VIDEO_HEIGHT, and the list row's thumbnail must show an image.
        phone.back();
        phone.top(MenuActivity.class);
        assertTrue(thumbnail.exists());
        Bitmap saved = BitmapFactory.decodeFile(thumbnail.getPath());
        assertEquals(MediaActivity.VIDEO_HEIGHT, saved.getHeight());
        assertNotNull(((ImageView) row("Front Door Camera").findViewById(R.id.camera_listitem_thumbnail)).getDrawable());
    }

    @Test
    public void decoderThreadPassesOnlyDecodedFramesAndStopsOnShutdown() throws Exception {
        // The same lib is kept so it can be called directly once the thread has shut down.
        VideoLib lib = new VideoLib();
        DecoderThread decoder = startDecoder(lib);
        // This frame stops after its first five bytes, while pattern() carries the full sixteen.
        // Such a frame must never reach FrameSource.
        FrameQueue.getInstance().putFrame(new VideoFrame(new byte[] {'T', 'P', 'A', 'T', 1}));
        // The test waits until the queue no longer reports ready for the screen, then sleeps 100
        // ms more, so any frame passed on would already have arrived.
        assertTrue(sleepUntil(() -> !FrameQueue.getInstance().isReady(screen)));
        Thread.sleep(100);
        assertNull(FrameSource.getInstance().takeFrame());
        VideoFrame good = new VideoFrame(pattern());
        FrameQueue.getInstance().putFrame(good);
        // The RGB data is set on the queued VideoFrame itself, and FrameSource must hand back that
        // same object.
        assertTrue(sleepUntil(() -> good.getRgbData() != null));
        assertSame(good, FrameSource.getInstance().takeFrame());
        // 320 × 240 pixels at two bytes each gives 153,600 bytes.
        assertEquals(320 * 240 * 2, good.getRgbData().length);
        decoder.shutdown();
        decoder.join(1000);
        assertFalse(decoder.isAlive());
        // After shutdown the same lib is called directly with the pattern frame, and the test
        // expects it to return 0.
        assertEquals(0, lib.DecoderNal(pattern(), VideoLib.HEADER_SIZE, new byte[320 * 240 * 2]));
    }

    @Test
    public void decoderThreadGivesYuvPlanesForOpenGl() throws Exception {
        // isSupportOpengl20 is a static read by the decoder. It is reset in finally so later tests
        // decode to RGB again.
        UtilParam.isSupportOpengl20 = true;
        try {
            DecoderThread decoder = startDecoder(new VideoLib());
            VideoFrame good = new VideoFrame(pattern());
            FrameQueue.getInstance().putFrame(good);
            // With OpenGL on, the frame gets Y, U and V planes and no RGB data. The V plane is
            // waited on because the test reads it last.
            assertTrue(sleepUntil(() -> good.getVData() != null));
            decoder.shutdown();
            assertNull(good.getRgbData());
            // The Y plane has one byte per pixel: 320 × 240 = 76,800 bytes.
            assertEquals(320 * 240, good.getYData().length);
            // a pixel of the yellow bar: little blue (U), much red (V)
            int i = 5 * 160 + 25;
            // "& 0xff" turns the signed byte into its 0..255 value before it is compared.
            assertTrue((good.getUData()[i] & 0xff) < 64);
            assertTrue((good.getVData()[i] & 0xff) > 128);
        } finally {
            UtilParam.isSupportOpengl20 = false;
        }
    }

    // ---- J4 camera details ----

    @Test
    public void renamingFromTheCameraRowRenamesItOnTheServer() throws Exception {
        openCameraPage();
        details("Front Door Camera", "Rename");
        // The rename dialog opens holding the camera's current name.
        assertEquals("Front Door Camera", ((EditText) phone.get("custom_rename_dialog_editText")).getText().toString());
        // The name is typed with spaces around it. The saved name must come out trimmed.
        phone.type("custom_rename_dialog_editText", "  Porch Camera ").tap("custom_rename_dialog_btn_yes");
        // The new name must reach the shared DeviceManager (looked up by sid), the camera row and
        // the server binding 5008's title, and the dialog must close.
        assertTrue(until(() -> "Porch Camera".equals(DeviceManager.getSharedManager().getDeviceNameByCameraSid(FRONT)), 10000));
        assertNotNull(phone.settle().find("Porch Camera"));
        assertEquals("Porch Camera", binding(demo(), "5008").getString("title"));
        assertNull(phone.find("custom_rename_dialog_btn_yes"));
    }

    @Test
    public void aNameMustHaveOneToTwentyCharacters() throws Exception {
        openCameraPage();
        details("Front Door Camera", "Rename");
        // A name of spaces only and a name of 21 characters ("A name of 21 letters." is 21 long)
        // each put the invalid-name error on the field.
        phone.type("custom_rename_dialog_editText", "   ").tap("custom_rename_dialog_btn_yes");
        assertEquals(text(R.string.device_name_invalid), String.valueOf(((EditText) phone.get("custom_rename_dialog_editText")).getError()));
        phone.type("custom_rename_dialog_editText", "A name of 21 letters.").tap("custom_rename_dialog_btn_yes");
        assertEquals(text(R.string.device_name_invalid), String.valueOf(((EditText) phone.get("custom_rename_dialog_editText")).getError()));
        // After 300 ms no deviceCmd request has been sent, and the dialog is still open for
        // another try.
        phone.waitFor(300);
        assertEquals(0, CloudServer.requests("/smart/device/deviceCmd"));
        assertNotNull(phone.find("custom_rename_dialog_btn_yes"));
    }

    @Test
    public void theRemarkIsKeptByTheCameraCloud() throws Exception {
        openCameraPage();
        details("Front Door Camera", "Change remark");
        phone.type("custom_rename_dialog_editText", "By the door").tap("custom_rename_dialog_btn_yes");
        // The remark shows in the row and is stored in the SDK's device list as its "remark"
        // field.
        assertTrue(until(() -> "By the door".equals(rowText("Front Door Camera", R.id.camera_listitem_remark)), 10000));
        assertTrue(sdkList().contains("\"remark\":\"By the door\""));
    }

    @Test
    public void sharingWithAnotherAccountAndStoppingIt() throws Exception {
        openCameraPage();
        details("Front Door Camera", "Share with another account");
        // The address is typed with a capital A. Sharing must still reach alex's account, and the
        // stop-sharing list then shows it in lower case.
        phone.type("custom_rename_dialog_editText", "Alex@smarthome.example").tap("custom_rename_dialog_btn_yes");
        // binding(alex(), null) looks for the front door camera's device id among alex's bindings.
        assertTrue(until(() -> binding(alex(), null) != null, 10000));
        details("Front Door Camera", "Stop sharing with an account");
        assertTrue(phone.waitUntil("alex@smarthome.example", 10000));
        item("alex@smarthome.example");
        phone.tap("custom_rename_dialog_btn_yes");
        assertTrue(until(() -> binding(alex(), null) == null, 10000));
        // With no sub account left, opening stop sharing only shows the no-sub-account toast.
        details("Front Door Camera", "Stop sharing with an account");
        assertTrue(until(() -> text(R.string.camera_no_sub_account).equals(phone.lastToast()), 10000));
    }

    @Test
    public void sharingWithAnUnknownEmailIsRefused() throws Exception {
        openCameraPage();
        details("Front Door Camera", "Share with another account");
        // An address with no account gets the user-not-found toast, and the dialog closes. Nothing
        // is shared, as the later stop-sharing toast shows.
        phone.type("custom_rename_dialog_editText", "nobody@smarthome.example").tap("custom_rename_dialog_btn_yes");
        assertTrue(until(() -> text(R.string.change_password_user_not_found).equals(phone.lastToast()), 10000));
        assertNull(phone.find("custom_rename_dialog_btn_yes"));
        details("Front Door Camera", "Stop sharing with an account");
        assertTrue(until(() -> text(R.string.camera_no_sub_account).equals(phone.lastToast()), 10000));
    }

    @Test
    public void formattingTheSdCardNeedsTheCameraOnline() throws Exception {
        // With cameras.json, formatting succeeds on the online Front Door Camera and fails on the
        // offline Garage Camera. Each attempt ends with its toast and a closed dialog.
        CloudServer.start(new File("src/test/resources/data/cameras.json"));
        openCameraPage();
        details("Front Door Camera", "Format SD card");
        phone.tap("custom_rename_dialog_btn_yes");
        assertTrue(until(() -> text(R.string.format_sd_card_success).equals(phone.lastToast()), 10000));
        details("Garage Camera", "Format SD card");
        phone.tap("custom_rename_dialog_btn_yes");
        assertTrue(until(() -> text(R.string.format_sd_card_fail).equals(phone.lastToast()), 10000));
        assertNull(phone.find("custom_rename_dialog_btn_yes"));
    }

    @Test
    public void deletingTheCameraRemovesItFromServerAndCameraCloud() throws Exception {
        openCameraPage();
        details("Front Door Camera", "Delete camera");
        // The delete confirmation for a camera must not mention a room.
        assertFalse(((TextView) phone.get("txt_dia")).getText().toString().contains("room"));
        phone.tap("custom_rename_dialog_btn_yes");
        // Deleting the only camera leaves the empty view, removes binding 5008 from the server and
        // removes the camera from the SDK list.
        assertTrue(until(() -> phone.find("fragment_camera_no_device") != null, 10000));
        assertNull(binding(demo(), "5008"));
        assertFalse(sdkList().contains(FRONT));
        assertNull(phone.find("custom_rename_dialog_btn_yes"));
    }

    @Test
    public void detailActionsTheServerRefusesOrLeavesUnansweredEndWithAMessage() throws Exception {
        CloudServer.start(new File("src/test/resources/data/cameras.json"));
        openCameraPage();
        details("Front Door Camera", "Share with another account");
        phone.type("custom_rename_dialog_editText", "alex@smarthome.example").tap("custom_rename_dialog_btn_yes");
        // Sharing is set up first so that stop sharing, further down, has an account to list.
        assertTrue(until(() -> binding(alex(), null) != null, 10000));

        // Removed meanwhile by the account's other phone: the server refuses the delete.
        otherPhone("/smart/device/deviceUnbind", "deviceId=101023300000D02");
        // The app's list still shows Garage Camera, which the server no longer has. The delete is
        // refused and ends with the server-error toast.
        details("Garage Camera", "Delete camera");
        phone.tap("custom_rename_dialog_btn_yes");
        // toast() looks at every toast since the last look, so a later toast cannot hide the one
        // expected.
        assertTrue(toast(R.string.camera_server_error));
        assertNull(phone.find("custom_rename_dialog_btn_yes"));

        // No reply at all: rename, share and stop sharing each end with their message.
        CloudServer.stop();
        // With the server stopped, rename ends with setFail, while share and stop sharing end with
        // camera_server_error. Each dialog must close.
        details("Front Door Camera", "Rename");
        phone.type("custom_rename_dialog_editText", "Porch Camera").tap("custom_rename_dialog_btn_yes");
        assertTrue(toast(R.string.setFail));
        assertNull(phone.find("custom_rename_dialog_btn_yes"));
        details("Front Door Camera", "Share with another account");
        phone.type("custom_rename_dialog_editText", "alex@smarthome.example").tap("custom_rename_dialog_btn_yes");
        assertTrue(toast(R.string.camera_server_error));
        assertNull(phone.find("custom_rename_dialog_btn_yes"));
        details("Front Door Camera", "Stop sharing with an account");
        // The stop-sharing list still offers alex even though the server is down, so the test can
        // tap the entry and reach the failing request.
        assertTrue(phone.waitUntil("alex@smarthome.example", 10000));
        item("alex@smarthome.example");
        phone.tap("custom_rename_dialog_btn_yes");
        assertTrue(toast(R.string.camera_server_error));
        assertNull(phone.find("custom_rename_dialog_btn_yes"));
    }

    // ---- J5 alarm messages ----

    @Test
    public void theAlarmButtonListsTheMessagesNewestFirst() throws Exception {
        CloudServer.start(new File("src/test/resources/data/cameras.json"));
        openCameraPage();
        // The alarm button on the camera page opens AlarmMessageActivity.
        phone.tap("action_bar_alarm_message");
        phone.top(AlarmMessageActivity.class);
        assertTrue(phone.waitUntil("alarm_message_item_text", 10000));
        ViewGroup list = (ViewGroup) phone.get("alarm_message_listView");
        // Exactly two messages, in the order shown: the first text, then the second with its
        // camera's name.
        assertEquals(2, list.getChildCount());
        assertEquals("Motion at the front door", ((TextView) list.getChildAt(0).findViewById(R.id.alarm_message_item_text)).getText().toString());
        assertEquals("Person at the front door", ((TextView) list.getChildAt(1).findViewById(R.id.alarm_message_item_text)).getText().toString());
        assertEquals("Front Door Camera", ((TextView) list.getChildAt(1).findViewById(R.id.alarm_message_item_name)).getText().toString());
    }

    // ---- helpers ----

    private interface Check {
        /**
         * Like Callable, but until can wrap any exception the check throws.
         */
        boolean ok() throws Exception;
    }

    /** Waits (letting the phone run) until the check holds, at most ms. */
    private boolean until(Check check, long ms) {
        // The check runs before the deadline is tested, so a condition that already holds returns
        // true at once. Unlike AppTest.waitFor, no final check is made after the time runs out.
        long end = System.currentTimeMillis() + ms;
        try {
            while (!check.ok()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                // Each 50 ms pause lets the phone run its looper and tasks, so the UI and the
                // replies can progress.
                phone.waitFor(50);
            }
            return true;
        } catch (Exception e) {
            // A failing check becomes an AssertionError that carries the cause, so the test fails
            // with it.
            throw new AssertionError(e);
        }
    }

    /** Waits for this message among the toasts shown since the last look. */
    private boolean toast(int id) {
        // The match is against the whole list of toasts since the last look, not just the latest
        // one, and the wait lasts at most 10 s.
        return until(() -> phone.toasts().contains(text(id)), 10000);
    }

    /** Waits without running the main looper (for the decoder thread alone). */
    private boolean sleepUntil(Check check) throws Exception {
        // This waits at most 100 × 20 ms = 2 s. Thread.sleep does not run the main looper, so only
        // the decoder thread moves on.
        for (int i = 0; i < 100 && !check.ok(); i++) {
            Thread.sleep(20);
        }
        return check.ok();
    }

    /** Logs in as demo and opens the camera page: Devices, then the camera tab; waits for the list. */
    private void openCameraPage() throws Exception {
        login(DEMO, "demo1234");
        // content_menu_button3_layout opens Devices. The camera tab is then slid in, and the list
        // counts as loaded once its progress bar is gone.
        phone.tap("content_menu_button3_layout");
        showTab("tab_bar_camera", "grid_viewPager");
        assertTrue(until(() -> phone.find("fragment_camera_progressBar") == null, 10000));
    }

    private View row(String name) {
        // The row is the grandparent of the view that shows the name. This relies on the name
        // sitting two levels below the row in the item layout.
        return (View) phone.get(name).getParent().getParent();
    }

    private String rowText(String name, int id) {
        return ((TextView) row(name).findViewById(id)).getText().toString();
    }

    /** Taps a list item: the list handles the click once the pressed state has shown. */
    private void item(String key) {
        phone.tap(key);
        // The 300 ms pause lets the pressed state show, so the list has handled the click before
        // the next step.
        phone.waitFor(300);
    }

    /** The row's details button, then an action of the menu. */
    private void details(String name, String action) {
        // The details button is searched for only inside the named camera's row, so each camera
        // opens its own menu.
        phone.tap(row(name).findViewById(R.id.camera_listitem_details));
        phone.waitFor(300);
        item(action);
    }

    /** The cameras of the logged-in camera account as the camera SDK lists them, or "status n". */
    private String sdkList() {
        // A new SDK manager is made for each call. The one-element array lets the listener lambda
        // hand back its answer.
        final ITHKDeviceManager sdk = new ITHKDeviceManager(phone.app());
        final String[] answer = {null};
        // Status 0 gives the SDK's raw JSON list. Any other status gives text such as "status 1".
        sdk.setGetDeivceListListener(status -> answer[0] = status == 0 ? sdk.deviceListJsonChar : "status " + status);
        // Page 1 with up to 500 entries is taken as the whole list. The answer stays null if no
        // callback arrives during settle.
        sdk.getDeviceListPage(1, 500);
        phone.settle();
        return answer[0];
    }

    private static JSONObject user(String email) throws Exception {
        // The email must match exactly. The result is null when no user has it.
        JSONArray users = CloudServer.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equals(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject demo() throws Exception {
        return user(DEMO);
    }

    private static JSONObject alex() throws Exception {
        return user("alex@smarthome.example");
    }

    /** The user's binding with this user_device_id, or (null) of the front door camera; null if none. */
    private static JSONObject binding(JSONObject user, String userDeviceId) throws Exception {
        JSONArray devices = user.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject b = devices.getJSONObject(i);
            // A null id selects the binding whose device id is that of the front door camera.
            if (userDeviceId == null ? b.getString("id").equals("101023200000D01") : b.getString("user_device_id").equals(userDeviceId)) {
                return b;
            }
        }
        return null;
    }

    private static ITHKVideoView videoView(View v) {
        if (v instanceof ITHKVideoView) {
            return (ITHKVideoView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ITHKVideoView found = videoView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * startDecoder sets this field, and the first decoder test reads it when it asks the queue
     * whether it is ready.
     */
    private MediaActivity screen;

    /** A decoder for a live screen whose camera sends nothing (its sid is on no account). */
    private DecoderThread startDecoder(VideoLib lib) {
        // The video screen opens with sid "none". The queue and source singletons are then cleared
        // so no frame from before reaches this decoder, which is built for 320 × 240 frames like
        // pattern().
        screen = Robolectric.buildActivity(MediaActivity.class, new Intent().putExtra(MediaActivity.EXTRA_SID, "none")).setup().get();
        FrameQueue.getInstance().clear();
        FrameSource.getInstance().clear();
        DecoderThread decoder = new DecoderThread(screen, lib, 320, 240);
        decoder.start();
        return decoder;
    }

    /** A 320x240 test-pattern frame of the camera stand-in, frame number 0, grey square. */
    private static byte[] pattern() {
        // Each call returns a new array, so a frame given to the decoder and the bytes later
        // passed to DecoderNal never share storage.
        return new byte[] {'T', 'P', 'A', 'T', 1, 64, 0, (byte) 240, 0, 0, 0, 0, 0, (byte) 0x80, (byte) 0x80, (byte) 0x80};
    }
}
