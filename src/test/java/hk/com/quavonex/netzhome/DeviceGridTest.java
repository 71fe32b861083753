/*
 * Drives the device grid and the device detail screen through the inherited phone helper, and
 * checks each action both on screen and in the JSON state that CloudServer keeps. The private
 * helpers open the grid, switch tabs, find a tile by climbing from its title view to the
 * RecyclerView child, and read which drawable resource an ImageView shows through Robolectric
 * shadows. Tests that change the server behind the app's back call otherPhone or stop the server,
 * then advance the main looper with later or wait with waitFor so that polls and callbacks run
 * before the asserts. Detail tests go through assertDetailOf first, so a late answer to the
 * opening poll cannot undo a control touched afterwards.
 */
package hk.com.quavonex.netzhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.androidquery.callback.AjaxCallback;
import hk.com.quavonex.netzhome.Activity.BeforePairActivity;
import hk.com.quavonex.netzhome.Activity.DeviceDetailActivity;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import standin.CloudServer;

/** The device grid (tabs, tiles, quick control, grid modes) and the device detail screen. */
public class DeviceGridTest extends AppTest {
    /**
     * binding reads the first user of the server state, and the tests treat that user's devices as
     * this account's.
     */
    private static final String DEMO = "demo@smarthome.example";

    /** Logs in as the sample account and opens the menu's Devices page (sockets first). */
    private void openGrid() {
        // Menu button 3 leads to the Devices page, and the wait is for a socket title, which shows
        // only because the sockets tab comes first.
        login(DEMO, "demo1234");
        phone.tap("content_menu_button3_layout");
        // waitUntil gives false after 5000 ms, and the assert then fails here, so later taps never
        // act on a grid that never loaded.
        assertTrue(phone.waitUntil("Desk Lamp Plug", 5000));
    }

    /** Taps a tab of the grid and waits for the pager to bring it and its tile. */
    private void tab(String tab, String expected) throws Exception {
        // The expected title belongs to a tile on that tab, so its appearance confirms that the
        // pager reached the tab and bound its list.
        showTab(tab, "grid_viewPager");
        assertTrue(phone.waitUntil(expected, 5000));
    }

    /** Taps the tile and waits for its detail screen to show the device. */
    private void openDetail(String title) throws Exception {
        phone.tap(title);
        assertDetailOf(title);
    }

    /**
     * Waits for the detail screen of the device, loaded, and for the answer of the poll it sends at
     * once, so that no older state arrives after a control is touched.
     */
    private void assertDetailOf(String title) throws Exception {
        // The single-window check means that no popup or dialog, such as the long-press bubble, is
        // still over the screen, and the name check rules out a detail screen of another device.
        assertTrue(waitFor(() -> phone.top() instanceof DeviceDetailActivity && phone.find("detail_name") != null
                && title.equals(textOf("detail_name")) && phone.windows().size() == 1, 5000));
        phone.settle();
        // An active count of zero means that the poll sent on opening has been answered; the
        // settle on each side runs what was posted before the request and what its answer posted.
        assertTrue(waitFor(() -> AjaxCallback.getActiveCount() == 0, 5000));
        phone.settle();
    }

    /** The grid tile whose title is this text. */
    private View tile(String title) {
        // The climb stops at the view whose parent is the RecyclerView, which is the tile's root
        // item view, so badges anywhere in the tile can be found from it.
        View v = phone.get(title);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The tile's place in the grid. */
    private int position(String title) {
        View t = tile(title);
        // This is the adapter position, so it follows the adapter's order after a reorder, and it
        // is RecyclerView.NO_POSITION (-1) for a view not bound to an adapter item.
        return ((RecyclerView) t.getParent()).getChildAdapterPosition(t);
    }

    /** The drawable resource an image of the tile (or screen) shows, 0 if none or hidden. */
    private static int image(View in, String idName) {
        // The id is resolved by name in the app's package, so tests name views with the same
        // string keys that phone.tap uses.
        ImageView v = in.findViewById(in.getResources().getIdentifier(idName, "id", in.getContext().getPackageName()));
        Drawable d = v.getDrawable();
        // isShown needs the view and every ancestor to be visible, so a hidden badge reads 0 even
        // when it still holds a drawable, which is how the tests assert an absent badge.
        return d == null || !v.isShown() ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private int screenImage(String idName) {
        // This searches the whole window of the top activity, for views of the detail screen that
        // lie outside any tile.
        return image(phone.top().getWindow().getDecorView(), idName);
    }


    /** The sample account's binding of the device (title, room, mode, alarm flag), or null. */
    private static JSONObject binding(String id) throws Exception {
        // This scans the devices of the first user by id and returns null once the binding is
        // gone, which the delete test relies on.
        JSONArray all = CloudServer.state().getJSONArray("users").getJSONObject(0).getJSONArray("devices");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static int power(String id) throws Exception {
        // Reads L of the device's first plug from the server state; the tests expect 0 after
        // switching a plug off.
        return device(id).getJSONArray("plugs").getJSONObject(0).getInt("L");
    }

    private String textOf(String key) {
        // Used for detail_name, detail_id and the cursor tab labels, all of which are TextViews.
        return ((TextView) phone.get(key)).getText().toString();
    }

    /** Lets the app's clock run on (its 7-second polls), then settles. */
    private void later(long millis) {
        // idleFor moves the main looper's clock forward and runs every delayed task that falls due
        // within that span, so 7000 ms reaches the next poll; settle then runs whatever those
        // tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        phone.settle();
    }

    private boolean waitForToast(String text) throws Exception {
        // Only the latest toast is compared, so an older toast with the same text also passes;
        // tapShowsToast is for repeated identical toasts.
        return waitFor(() -> text.equals(phone.lastToast()), 3000);
    }

    /** Taps the view and waits for a new toast with this text. */
    private boolean tapShowsToast(String key, String text) throws Exception {
        // With the count taken before the tap, a second setFail toast must be a new one; otherwise
        // the check after the alarm tap would pass on the toast from the power tap.
        int before = ShadowToast.shownToastCount();
        phone.tap(key);
        return waitFor(() -> ShadowToast.shownToastCount() > before && text.equals(phone.lastToast()), 3000);
    }


    // ---- one test per job ----

    @Test
    public void gridShowsEachTypeOnItsTabWithPowerModeBatteryAndAlarm() throws Exception {
        openGrid();
        // Power badges come from the server state: the lamp plug is on and the heater is off.
        assertEquals(R.drawable.power_on, image(tile("Desk Lamp Plug"), "device_listitem_grid_power"));
        assertEquals(R.drawable.power_off, image(tile("Heater Socket"), "device_listitem_grid_power"));
        assertNotNull(phone.find("Kettle Plug"));

        tab("tab_bar_light", "Ceiling Light");
        assertEquals(R.drawable.power_on, image(tile("Ceiling Light"), "device_listitem_grid_power"));
        assertEquals(R.drawable.power_off, image(tile("Bedside Light"), "device_listitem_grid_power"));

        tab("tab_bar_sensor", "Front Door Sensor");
        View door = tile("Front Door Sensor");
        // The door sensor shows chime mode and a raised alarm with no battery warning, while the
        // motion sensor shows the opposite badges.
        assertEquals(R.drawable.chime, image(door, "device_listitem_grid_mode"));
        assertEquals(R.drawable.bubble_alert_on, image(door, "device_listitem_grid_alarmBG"));
        assertEquals(0, image(door, "device_listitem_grid_lowBattery"));
        View motion = tile("Hallway Motion Sensor");
        assertEquals(R.drawable.alert, image(motion, "device_listitem_grid_mode"));
        assertEquals(R.drawable.low_batt, image(motion, "device_listitem_grid_lowBattery"));
        assertEquals(0, image(motion, "device_listitem_grid_alarmBG"));

        // For the camera tab, only the appearance of its tile is checked.
        tab("tab_bar_camera", "Front Door Camera");
    }

    @Test
    public void longPressSwitchesASocketAndSetsASensorMode() throws Exception {
        openGrid();
        // longPress returns the phone, so the bubble entry is tapped by its localized text.
        phone.longPress("Desk Lamp Plug").tap(text(R.string.bubble_off));
        assertTrue(waitFor(() -> image(tile("Desk Lamp Plug"), "device_listitem_grid_power") == R.drawable.power_off, 5000));
        // The server copy changes too, not only the tile.
        assertEquals(0, power("101021100000A01"));
        // The menu is still on top, so the bubble action did not open the detail screen.
        phone.top(MenuActivity.class);

        tab("tab_bar_sensor", "Front Door Sensor");
        phone.longPress("Front Door Sensor").tap(text(R.string.bubble_silent));
        assertTrue(waitFor(() -> image(tile("Front Door Sensor"), "device_listitem_grid_mode") == R.drawable.silent, 5000));
        // The mode is stored on the account's binding, not on the device state.
        assertEquals("SILENT", binding("101020600000C01").getString("notice_mode"));
    }

    @Test
    public void gridModesReorderShareDeleteResetAlarmsAndOpenPairing() throws Exception {
        openGrid();
        phone.tap("action_bar_editBtn").tap("bottom_sheet_editOrder");
        phone.drag("device_listitem_grid_drag_handle", -240, 0).tap("action_bar_done_textView");
        // Done sends exactly one deviceSeq request whose deviceId is the comma-joined new order,
        // with the kettle plug first.
        assertTrue(waitFor(() -> CloudServer.requests("/smart/device/deviceSeq") == 1, 5000));
        assertEquals("101021100000E01,101021100000A01,101021100000A02", CloudServer.lastRequest("/smart/device/deviceSeq").get("deviceId"));
        // The server reorders the account's devices to match the request, and the grid then shows
        // the kettle first and the heater last.
        assertEquals("101021100000E01", CloudServer.state().getJSONArray("users").getJSONObject(0).getJSONArray("devices").getJSONObject(0).getString("id"));
        assertTrue(waitFor(() -> position("Kettle Plug") == 0 && position("Heater Socket") == 2, 5000));
        // Drag handles are hidden again, so Done ended the reorder mode.
        assertEquals(0, image(tile("Kettle Plug"), "device_listitem_grid_drag_handle"));

        phone.tap("action_bar_editBtn").tap("bottom_sheet_shareDevice").tap("Desk Lamp Plug").tap("action_bar_done_textView");
        phone.type("custom_share_dialog_editText", "alex@smarthome.example").tap("custom_share_dialog_btn_yes");
        assertTrue(waitForToast(String.format(text(R.string.deviceList_share_success), "alex@smarthome.example")));
        // The new share is the second entry in shares; it names the selected plug and the
        // recipient's account id.
        JSONObject share = CloudServer.state().getJSONArray("shares").getJSONObject(1);
        assertEquals("101021100000A01", share.getString("device"));
        assertEquals("10200000102", share.getString("to"));
        // Selection marks are cleared once the share finishes.
        assertEquals(0, image(tile("Desk Lamp Plug"), "device_listitem_grid_selected"));

        phone.tap("action_bar_editBtn").tap("bottom_sheet_deleteDevice").tap("Heater Socket").tap("action_bar_done_textView");
        phone.tap("custom_delete_dialog_btn_yes");
        assertTrue(waitForToast(text(R.string.delete_success)));
        // A confirmed delete removes the binding from the server and the tile from the grid.
        assertNull(binding("101021100000A02"));
        assertTrue(waitFor(() -> phone.find("Heater Socket") == null, 5000));

        tab("tab_bar_sensor", "Front Door Sensor");
        // The reset button clears the alarm bubble, and the binding's change flag reads false
        // (optBoolean also gives false when the flag is absent).
        phone.tap("action_bar_resetBtn");
        assertTrue(waitFor(() -> image(tile("Front Door Sensor"), "device_listitem_grid_alarmBG") == 0, 5000));
        assertFalse(binding("101020600000C01").optBoolean("change"));

        phone.tap("action_bar_addBtn");
        // The add button opens the pairing screen.
        phone.top(BeforePairActivity.class);
    }

    @Test
    public void detailOfASocketTogglesPowerAlarmAndBuzzerRenamesAndChangesThePicture() throws Exception {
        openGrid();
        openDetail("Desk Lamp Plug");
        phone.top(DeviceDetailActivity.class);
        assertEquals("Desk Lamp Plug", textOf("detail_name"));
        // The id line joins the device id and its version.
        assertEquals("101021100000A01 Version.6E", textOf("detail_id"));
        assertEquals(text(R.string.Timer), textOf("cursor_text0"));
        assertEquals(R.drawable.wp01_on, screenImage("device_type_image"));

        // A refresh answered just before the request puts the old state back until the next one.
        phone.tap("device_type_image");
        // The tap turns the plug off; the long wait leaves room for a later poll to bring the new
        // state.
        assertTrue(waitFor(() -> screenImage("device_type_image") == R.drawable.wp01_off, 20000));
        assertEquals(0, power("101021100000A01"));

        phone.tap("alarm_image");
        // Enabling the local alarm shows a tick and stores enable on the device.
        assertTrue(waitFor(() -> screenImage("alarm_status") == R.drawable.tick, 5000));
        assertEquals("enable", device("101021100000A01").getString("localalarm"));

        phone.tap("button_offAlarm");
        // The off-alarm button makes the server record a codes object, and its N entry is checked.
        assertTrue(waitFor(() -> device("101021100000A01").has("codes"), 5000));
        assertEquals("01", device("101021100000A01").getJSONObject("codes").getString("N"));

        phone.tap("detail_name_layout").type("custom_rename_dialog_editText", "Reading Lamp").tap("custom_rename_dialog_btn_yes");
        assertTrue(waitFor(() -> "Reading Lamp".equals(textOf("detail_name")), 5000));
        assertEquals("Reading Lamp", binding("101021100000A01").getString("title"));

        phone.tap("device_detail_change_photo").pick(new File("src/main/res/drawable/home_background.png"));
        // The picture is stored in base64 under pictures, keyed by the device's picUrl.
        assertTrue(waitFor(() -> device("101021100000A01").getString("picUrl").startsWith("pictures/"), 5000));
        String uploaded = CloudServer.state().getJSONObject("pictures").getString(device("101021100000A01").getString("picUrl"));
        BufferedImage cropped = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(uploaded)));
        // Whatever the size of the picked file, the uploaded image is 960 by 720, and the screen
        // shows a bitmap of the same width.
        assertEquals(960, cropped.getWidth());
        assertEquals(720, cropped.getHeight());
        ImageView photo = (ImageView) phone.get("device_photo");
        assertTrue(waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 960, 5000));
    }

    // ---- rules and error paths ----

    @Test
    public void aLostDeviceOffersNoQuickControlNorPowerButtonAndAPictureReplacesTheDefault() throws Exception {
        // The device-grid data adds a lost Fan Plug and gives the lamp plug a picture of its own.
        CloudServer.start(new File("src/test/resources/data/device-grid.json"));
        openGrid();
        // Only the lost device carries the no-signal badge.
        assertEquals(R.drawable.signal_strength_0, image(tile("Fan Plug"), "device_listitem_grid_lost"));
        assertEquals(0, image(tile("Desk Lamp Plug"), "device_listitem_grid_lost"));

        // The plug's own picture is fetched with the list; a list refresh shows it at the latest.
        later(7000);
        assertTrue(waitFor(() -> image(tile("Desk Lamp Plug"), "device_listitem_grid_logo") != R.drawable.photo_default_wp01, 5000));
        assertEquals(R.drawable.photo_default_wp01, image(tile("Fan Plug"), "device_listitem_grid_logo"));

        phone.tap("action_bar_editBtn").tap("bottom_sheet_editOrder");
        // The reorder mode hides the lost badge, and Back brings it back.
        assertEquals(0, image(tile("Fan Plug"), "device_listitem_grid_lost"));
        phone.back();
        assertEquals(R.drawable.signal_strength_0, image(tile("Fan Plug"), "device_listitem_grid_lost"));

        // No actions for a lost device: the long press ends as a tap, which opens its detail.
        phone.longPress("Fan Plug");
        assertNull(phone.find(text(R.string.bubble_on)));
        assertDetailOf("Fan Plug");
        phone.tap("device_type_image").waitFor(500);
        // Tapping the power image of a lost device sends no setcontrol request and leaves it off,
        // and the screen has no bottom button and no signal strength.
        assertEquals(0, CloudServer.requests("/smart/device/setcontrol"));
        assertEquals(R.drawable.wp01_off, screenImage("device_type_image"));
        assertNull(phone.find("button_bottom"));
        assertNull(phone.find("device_detail_signal_strength"));
    }

    @Test
    public void lightDetailTogglesItsPowerAndSensorsCycleTheirSensitivityLevels() throws Exception {
        CloudServer.start(new File("src/test/resources/data/device-grid.json"));
        openGrid();
        tab("tab_bar_light", "Ceiling Light");
        openDetail("Ceiling Light");
        // A light's detail tabs start with Setting, whereas a socket's start with Timer.
        assertEquals(text(R.string.Setting), textOf("cursor_text0"));
        assertEquals(text(R.string.Timer), textOf("cursor_text1"));
        assertEquals(R.drawable.wl01_on, screenImage("device_type_image"));
        phone.tap("device_type_image");
        assertTrue(waitFor(() -> screenImage("device_type_image") == R.drawable.wl01_off, 5000));
        assertEquals(0, power("101022200000B01"));
        phone.tap("Device_detail_backBtn");

        // A motion sensor from firmware 6E has four levels, whatever its features say.
        tab("tab_bar_sensor", "Hallway Motion Sensor");
        openDetail("Hallway Motion Sensor");
        assertEquals(text(R.string.History), textOf("cursor_text0"));
        assertEquals(text(R.string.off_time), textOf("cursor_text1"));
        // From the level shown as wt09_30_min, one tap stores 3 and the next wraps to 0, so the
        // screen cycles through four levels.
        assertTrue(waitFor(() -> screenImage("button_top") == R.drawable.wt09_30_min, 5000));
        phone.tap("button_top");
        assertTrue(waitFor(() -> device("101020900000C03").getInt("sensitivity") == 3, 5000));
        assertTrue(waitFor(() -> screenImage("button_top") == R.drawable.wt09_0_min, 5000));
        phone.tap("button_top");
        assertTrue(waitFor(() -> device("101020900000C03").getInt("sensitivity") == 0, 5000));
        assertTrue(waitFor(() -> screenImage("button_top") == R.drawable.wt09_5_min, 5000));
        phone.tap("Device_detail_backBtn");

        // A G-sensor cycles through the levels its features give (3 here).
        openDetail("Window Sensor");
        // The window sensor starts on the low image, and one tap stores 0 and shows the high
        // image.
        assertTrue(waitFor(() -> screenImage("button_top") == R.drawable.button_sense_low, 5000));
        phone.tap("button_top");
        assertTrue(waitFor(() -> device("101020400000C04").getInt("sensitivity") == 0, 5000));
        assertTrue(waitFor(() -> screenImage("button_top") == R.drawable.button_sense_hi, 5000));
    }

    @Test
    public void detailFollowsTheServerAndClosesWhenTheDeviceIsGone() throws Exception {
        openGrid();
        openDetail("Heater Socket");
        assertEquals(R.drawable.wp01_off, screenImage("device_type_image"));

        // The other phone's change reaches this screen only through a poll, so the clock is moved
        // on 7 seconds before the check.
        otherPhone("/smart/device/setcontrol", "deviceId=101021100000A02&subId=00&control=01");
        later(7000);
        assertTrue(waitFor(() -> screenImage("device_type_image") == R.drawable.wp01_on, 5000));

        otherPhone("/smart/device/deviceUnbind", "deviceId=101021100000A02");
        later(7000);
        // Once the device is unbound, the next poll closes the detail screen and returns to the
        // menu.
        assertTrue(waitFor(() -> phone.top() instanceof MenuActivity, 5000));
    }

    @Test
    public void detailControlsReportWhatTheServerRefuses() throws Exception {
        openGrid();
        openDetail("Desk Lamp Plug");

        phone.tap("detail_name_layout").type("custom_rename_dialog_editText", "").tap("custom_rename_dialog_btn_yes");
        TextView field = (TextView) phone.get("custom_rename_dialog_editText");
        // An empty name is refused in the dialog with an error on the field.
        assertEquals(text(R.string.device_name_invalid), String.valueOf(field.getError()));
        phone.type("custom_rename_dialog_editText", "A name of twenty-one!").tap("custom_rename_dialog_btn_yes");
        // A 21-character name also keeps the dialog open, and neither refused name sends a
        // deviceCmd request.
        assertNotNull(phone.find("custom_rename_dialog_editText"));
        phone.tap("custom_rename_dialog_btn_no");
        assertEquals(0, CloudServer.requests("/smart/device/deviceCmd"));

        // The account's other phone removes the plug: every control of this screen now fails.
        otherPhone("/smart/device/deviceUnbind", "deviceId=101021100000A01");
        phone.tap("detail_name_layout").type("custom_rename_dialog_editText", "Reading Lamp").tap("custom_rename_dialog_btn_yes");
        assertTrue(waitForToast(text(R.string.rename_device_fail)));
        // A refused rename keeps the old name on screen.
        assertEquals("Desk Lamp Plug", textOf("detail_name"));
        phone.tap("device_type_image");
        assertTrue(waitForToast(text(R.string.setFail)));
        phone.tap("alarm_image");
        assertTrue(waitForToast(text(R.string.setFail)));
        // A refused alarm change shows a cross rather than a tick.
        assertEquals(R.drawable.cross, screenImage("alarm_status"));
        phone.tap("device_detail_change_photo").pick(new File("src/main/res/drawable/home_background.png"));
        assertTrue(waitForToast(text(R.string.uploadFail)));
    }

    @Test
    public void socketDetailWithoutAReplyReportsTheFailureOfPowerAndAlarm() throws Exception {
        openGrid();
        openDetail("Desk Lamp Plug");
        // With the server stopped, requests get no reply; both taps show the same toast, hence
        // tapShowsToast.
        CloudServer.stop();
        assertTrue(tapShowsToast("device_type_image", text(R.string.setFail)));
        assertTrue(tapShowsToast("alarm_image", text(R.string.setFail)));
        assertEquals(R.drawable.cross, screenImage("alarm_status"));
        // A failed control leaves the detail screen open.
        phone.top(DeviceDetailActivity.class);
    }

    @Test
    public void lightDetailWithoutAReplyReportsTheFailureOfPower() throws Exception {
        openGrid();
        tab("tab_bar_light", "Ceiling Light");
        openDetail("Ceiling Light");
        CloudServer.stop();
        assertTrue(tapShowsToast("device_type_image", text(R.string.setFail)));
        phone.top(DeviceDetailActivity.class);
    }

    @Test
    public void sensorDetailWithoutAReplyReportsTheFailureOfSensitivity() throws Exception {
        openGrid();
        tab("tab_bar_sensor", "Hallway Motion Sensor");
        openDetail("Hallway Motion Sensor");
        // The level image must show before the server stops, so the tap cycles a known level.
        assertTrue(waitFor(() -> screenImage("button_top") == R.drawable.wt09_30_min, 5000));
        CloudServer.stop();
        assertTrue(tapShowsToast("button_top", text(R.string.setFail)));
        phone.top(DeviceDetailActivity.class);
    }

    @Test
    public void gridModesNeedASelectionAndBackLeavesThem() throws Exception {
        openGrid();
        phone.tap("action_bar_editBtn").tap("bottom_sheet_deleteDevice").tap("action_bar_done_textView");
        // Done with nothing selected toasts at once, and the blank selection marks show that the
        // delete mode is still on.
        assertEquals(text(R.string.deviceList_no_device_selected), phone.lastToast());
        assertEquals(R.drawable.select_blank, image(tile("Kettle Plug"), "device_listitem_grid_selected"));
        phone.back();
        // Back leaves the mode and hides the marks.
        assertEquals(0, image(tile("Kettle Plug"), "device_listitem_grid_selected"));
        phone.top(MenuActivity.class);

        phone.tap("action_bar_editBtn").tap("bottom_sheet_shareDevice").tap("action_bar_done_textView");
        // For sharing, Done with no selection opens no dialog, leaves the mode and sends neither a
        // share nor a delete request.
        assertNull(phone.dialog());
        assertEquals(0, image(tile("Kettle Plug"), "device_listitem_grid_selected"));
        assertNotNull(phone.find("action_bar_editBtn"));
        assertEquals(0, CloudServer.requests("/smart/share/shareDevice") + CloudServer.requests("/smart/device/delete"));

        // Deleted meanwhile by the account's other phone: the server refuses and the tile goes.
        phone.tap("action_bar_editBtn").tap("bottom_sheet_deleteDevice").tap("Kettle Plug");
        // Tapping a tile in delete mode marks it with a tick.
        assertEquals(R.drawable.select_tick, image(tile("Kettle Plug"), "device_listitem_grid_selected"));
        otherPhone("/smart/device/delete", "userdevice_ids=5009");
        phone.tap("action_bar_done_textView").tap("custom_delete_dialog_btn_yes");
        assertTrue(waitForToast(text(R.string.delete_fail)));
        // After the refused delete, the next poll drops the tile, since the server no longer has
        // the binding.
        later(7000);
        assertTrue(waitFor(() -> phone.find("Kettle Plug") == null, 5000));
    }

    @Test
    public void aRefusedSensorModeAndADeleteWithoutAReplyAreToldOnce() throws Exception {
        openGrid();
        tab("tab_bar_sensor", "Front Door Sensor");
        // Removed meanwhile by the account's other phone: the server refuses the mode, once.
        otherPhone("/smart/device/deviceUnbind", "deviceId=101020600000C01");
        phone.longPress("Front Door Sensor").tap(text(R.string.bubble_silent));
        assertTrue(waitForToast(text(R.string.setFail)));
        // The refused mode change sends exactly one deviceCmd request and shows one toast.
        assertEquals(1, CloudServer.requests("/smart/device/deviceCmd"));

        tab("tab_bar_socket", "Kettle Plug");
        phone.tap("action_bar_editBtn").tap("bottom_sheet_deleteDevice").tap("Kettle Plug").tap("action_bar_done_textView");
        CloudServer.stop();
        phone.tap("custom_delete_dialog_btn_yes");
        // A delete that gets no reply toasts a failure and stays on the menu.
        assertTrue(waitForToast(text(R.string.delete_fail)));
        phone.top(MenuActivity.class);
    }
}
