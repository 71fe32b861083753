/*
 * Tests the homes settings, the home picker, the rooms tab, adding and editing rooms, room detail
 * and the add-devices screen by tapping through the UI with phone, then checking both what the
 * screen shows and what CloudServer stored. Screen readers (textOf, image, picture, size, row) and
 * server readers (demo, names, room, binding, power) let each test compare the two sides, the
 * latter always looking into the first user of CloudServer.state(). Tests needing other data call
 * CloudServer.start with ROOMS or HOMES before logging in. until() is called after each navigation
 * so that the assertions that follow run against the intended activity once it has drawn.
 */
package hk.com.quavonex.netzhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.theartofdev.edmodo.cropper.CropImage;
import hk.com.quavonex.netzhome.Activity.AddDeviceToGroupActivity;
import hk.com.quavonex.netzhome.Activity.AddHomeActivity;
import hk.com.quavonex.netzhome.Activity.AddRoomActivity;
import hk.com.quavonex.netzhome.Activity.DeviceDetailActivity;
import hk.com.quavonex.netzhome.Activity.HomeSettingActivity;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Activity.RoomDetailActivity;
import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import standin.CloudServer;

/** Homes settings, the home picker, the rooms tab, adding and editing rooms, room detail, adding devices to a room. */
public class RoomsTest extends AppTest {
    private static final String DEMO = "demo@smarthome.example";
    /**
     * An app drawable used as the photo for every pick(); the relative path resolves against the
     * working directory.
     */
    private static final File PICTURE = new File("src/main/res/drawable/leave_home.png");
    /** A home with one room (a lost plug among its devices), a home without rooms, an account without homes. */
    private static final File ROOMS = new File("src/test/resources/data/rooms.json");
    /** Sixteen homes: the homes settings list scrolls. */
    private static final File HOMES = new File("src/test/resources/data/homes.json");

    /** Logs in as the sample account and opens the Rooms tab. */
    private void openRooms() {
        login(DEMO, "demo1234");
        phone.tap("content_menu_button2_layout");
        // openRooms needs a room named Living Room in the shown home of whatever data the server
        // holds.
        assertTrue(phone.waitUntil("Living Room", 3000));
    }

    /** Opens the room's detail screen from the Rooms tab. */
    private void openRoom(String name) throws Exception {
        phone.tap(name);
        until(RoomDetailActivity.class);
        // The detail activity can be on top before its title is filled, so the title is waited for
        // separately.
        assertTrue(waitFor(() -> phone.find("room_detail_title") != null && name.equals(textOf("room_detail_title")), 3000));
    }

    /** Waits (at most 5 s) until the activity is on top and has drawn. */
    private void until(Class<?> type) throws Exception {
        boolean there = waitFor(() -> type.isInstance(phone.top()), 5000);
        // phone.screen() is the failure message, so a timeout shows what was on screen instead.
        assertTrue(phone.screen(), there);
        // Gives the activity 300 ms to draw before the caller looks at its views.
        phone.waitFor(300);
    }


    private boolean waitForToast(int text) throws Exception {
        // Compares the last toast with the resource string, for up to 3 s.
        return waitFor(() -> text(text).equals(phone.lastToast()), 3000);
    }

    private String textOf(String key) {
        return ((TextView) phone.get(key)).getText().toString();
    }

    /** The drawable resource the image shows (0 if none). */
    private static int image(ImageView v) {
        Drawable d = v.getDrawable();
        // The shadow reports the resource id the drawable was built from; picture() treats any
        // value at or below zero as a decoded bitmap.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private static int image(View in, String idName) {
        // The view id is looked up by name at runtime in the view's own package.
        return image((ImageView) in.findViewById(in.getResources().getIdentifier(idName, "id", in.getContext().getPackageName())));
    }

    /** True when the image shows a picture (a bitmap, not a drawable resource such as the default background). */
    private boolean picture(String idName) {
        ImageView v = (ImageView) phone.find(idName);
        return v != null && v.getDrawable() != null && image(v) <= 0;
    }

    /** The size of the bitmap the image shows, e.g. "96x72"; "" while it shows none (a load under way). */
    private String size(String idName) {
        Drawable d = ((ImageView) phone.get(idName)).getDrawable();
        // A 96 by 72 bitmap gives "96x72"; a null or non-bitmap drawable gives "".
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() + "x" + ((BitmapDrawable) d).getBitmap().getHeight() : "";
    }

    /** The size of the room's picture on the server. */
    private static String sent(String name) throws Exception {
        // Decodes the room's stored base64 thumbnail into the same "WxH" form as size(), so a test
        // can compare what was uploaded with what the screen shows.
        byte[] picture = Base64.decode(room(name).getString("thumbnail"), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        return b.getWidth() + "x" + b.getHeight();
    }

    /** The row or tile (a child of its list) that shows this text. */
    private View row(String text) {
        View v = phone.get(text);
        // Climbs parents until the direct parent is a RecyclerView, so the text must lie inside a
        // list for this to find its row.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static JSONObject demo() throws Exception {
        return CloudServer.state().getJSONArray("users").getJSONObject(0);
    }

    private static List<String> names(JSONArray items) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // Keeps the server's order, so toString gives for example "[Home, Office]".
            out.add(items.getJSONObject(i).getString("name"));
        }
        return out;
    }

    private static String homeNames() throws Exception {
        return names(demo().getJSONArray("homes")).toString();
    }

    private static String roomNames() throws Exception {
        // Rooms of the first home only, in stored order.
        return names(demo().getJSONArray("homes").getJSONObject(0).getJSONArray("rooms")).toString();
    }

    /** The sample account's room of the first home with this name, or null. */
    private static JSONObject room(String name) throws Exception {
        // Returns the first match; null lets a test assert that a renamed room's old name is gone.
        JSONArray rooms = demo().getJSONArray("homes").getJSONObject(0).getJSONArray("rooms");
        for (int i = 0; i < rooms.length(); i++) {
            if (rooms.getJSONObject(i).getString("name").equals(name)) {
                return rooms.getJSONObject(i);
            }
        }
        return null;
    }

    /** The sample account's binding of the device (title, room, mode). */
    private static JSONObject binding(String userDeviceId) throws Exception {
        // Linear search over the account's bindings; null when absent.
        JSONArray all = demo().getJSONArray("devices");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("user_device_id").equals(userDeviceId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }


    private static int power(String id) throws Exception {
        // The L value of the device's first plug; the tests treat 0 as switched off after an off
        // tap.
        return device(id).getJSONArray("plugs").getJSONObject(0).getInt("L");
    }

    // ---- one test per job ----

    @Test
    public void homesSettingsListsAddsReordersEditsAndDeletesHomes() throws Exception {
        openRooms();
        phone.tap("fragment_room_homeText").waitFor(300);
        phone.tap(text(R.string.homeList_home_setting));
        until(HomeSettingActivity.class);
        assertTrue(phone.waitUntil("Home", 3000));
        // the home's picture is fetched into its cache file
        assertTrue(waitFor(() -> new File(QuavonexAPI.placeGroups.get(0).getImagePath()).length() > 0, 3000));

        phone.tap("homeSetting_listitem_add");
        until(AddHomeActivity.class);
        // Names the home, opens the photo picker and picks PICTURE; the form must then show a
        // bitmap, not the default drawable.
        phone.type("add_home_name", "Office").tap("add_home_takePhoto").pick(PICTURE);
        assertTrue(waitFor(() -> picture("add_home_image"), 3000));
        phone.tap("add_home_saveBtn");
        until(HomeSettingActivity.class);
        assertTrue(phone.waitUntil("Office", 3000));
        assertEquals("[Home, Office]", homeNames());
        // The second home stored on the server carries the uploaded thumbnail.
        assertFalse(demo().getJSONArray("homes").getJSONObject(1).isNull("thumbnail"));

        phone.tap("home_setting_editBtn").waitFor(300);
        View handle = phone.nth("drag_handle", 0);
        // The first handle is dragged down 1.3 row heights so the first row lands below the
        // second; the text button then saves the new order.
        phone.drag(handle, 0, ((View) handle.getParent()).getHeight() * 1.3f).waitFor(300);
        phone.tap("home_setting_textBtn");
        assertTrue(waitFor(() -> homeNames().equals("[Office, Home]"), 3000));
        assertEquals("Office", ((TextView) phone.nth("homeSetting_listitem_home_name", 0)).getText().toString());

        // Tapping a home row opens the add form in edit mode, filled with that home's name.
        phone.tap("Office");
        until(AddHomeActivity.class);
        assertEquals("Office", textOf("add_home_name"));
        phone.type("add_home_name", "Studio").tap("add_home_saveBtn");
        until(HomeSettingActivity.class);
        assertTrue(phone.waitUntil("Studio", 3000));
        assertEquals("[Studio, Home]", homeNames());

        // A swipe from 0.9 to 0.1 of the row's width uncovers the delete button, which is
        // confirmed in the dialog.
        phone.swipe("Studio", 0.9f, 0.1f).tap("home_setting_listitem_delete").tap("custom_delete_dialog_btn_yes");
        assertTrue(waitFor(() -> homeNames().equals("[Home]") && phone.find("Studio") == null, 3000));
    }

    @Test
    public void homePickerSwitchesTheHomeAndItsLastRowOpensHomesSettings() throws Exception {
        // In ROOMS the account also has Cottage, a home without rooms.
        CloudServer.start(ROOMS);
        openRooms();
        phone.tap("fragment_room_homeText").waitFor(300);
        phone.tap("Cottage");
        // Picking Cottage closes the picker and, with no rooms, shows the add-room prompt.
        assertTrue(waitFor(() -> "Cottage".equals(textOf("fragment_room_homeText")) && phone.find("bubble_bottom") == null
                && phone.find(text(R.string.room_addRoom_add)) != null, 3000));
        assertNull(phone.find("Living Room"));

        phone.tap("fragment_room_homeText").waitFor(300);
        // The picker's last row leads to the homes settings, which list both homes.
        phone.tap(text(R.string.homeList_home_setting));
        until(HomeSettingActivity.class);
        assertTrue(phone.waitUntil("Cottage", 3000));
        assertTrue(phone.find("Home") != null);
    }

    @Test
    public void aHomeMovedInReorderModeIsTheOneItsRowDeletes() throws Exception {
        CloudServer.start(ROOMS);
        openRooms();
        phone.tap("fragment_room_homeText").waitFor(300);
        phone.tap(text(R.string.homeList_home_setting));
        until(HomeSettingActivity.class);
        assertTrue(phone.waitUntil("Cottage", 3000));

        phone.tap("home_setting_editBtn").waitFor(300);
        View handle = phone.nth("drag_handle", 0);
        // After the drag Cottage is the first row, so the swipe and delete below must act on
        // Cottage, not on the home first shown at that position.
        phone.drag(handle, 0, ((View) handle.getParent()).getHeight() * 1.3f).waitFor(300);
        assertEquals("Cottage", ((TextView) phone.nth("homeSetting_listitem_home_name", 0)).getText().toString());
        phone.swipe("Cottage", 0.9f, 0.1f).tap("home_setting_listitem_delete");
        // The dialog title is delete_dialog_title formatted with the home's name.
        assertEquals(String.format(text(R.string.delete_dialog_title), "Cottage"), textOf("custom_delete_dialog_title"));
        phone.tap("custom_delete_dialog_btn_yes");
        assertTrue(waitFor(() -> homeNames().equals("[Home]") && phone.find("Cottage") == null, 3000));
        assertTrue(phone.find("Home") != null);
    }

    @Test
    public void homeRowsStillSwipeOpenAfterTheListScrolledToTheAddRowAndBack() throws Exception {
        // HOMES has sixteen homes, so neither the picker nor the settings list fits on one screen.
        CloudServer.start(HOMES);
        login(DEMO, "demo1234");
        phone.tap("content_menu_button2_layout").waitFor(300);
        phone.tap("fragment_room_homeText").waitFor(300);
        View picker = phone.get("bubble_bottom");
        // Drags the picker up by 0.6 of its height, at most 8 times, until the settings row
        // appears.
        for (int i = 0; i < 8 && phone.find(text(R.string.homeList_home_setting)) == null; i++) {
            phone.drag(picker, 0, -picker.getHeight() * 0.6f);
        }
        phone.tap(text(R.string.homeList_home_setting));
        until(HomeSettingActivity.class);
        assertTrue(phone.waitUntil("Home 01", 3000));
        View list = phone.get("home_setting_recyclerView");
        // Scrolls to the add row at the end and back to Home 01, so the top rows have gone off
        // screen and been bound again.
        for (int i = 0; i < 8 && phone.find("homeSetting_listitem_add") == null; i++) {
            phone.drag(list, 0, -list.getHeight() * 0.6f);
        }
        assertTrue(phone.find("homeSetting_listitem_add") != null);
        for (int i = 0; i < 8 && phone.find("Home 01") == null; i++) {
            phone.drag(list, 0, list.getHeight() * 0.6f);
        }
        assertTrue(phone.find("Home 01") != null);
        for (int n = 1; n <= 8; n++) {
            // For example n = 1 gives "Home 01"; each of the first eight rows must uncover its own
            // delete button when swiped.
            String name = String.format("Home %02d", n);
            phone.swipe(name, 0.9f, 0.1f).top(HomeSettingActivity.class);
            assertTrue(name, row(name).findViewById(R.id.home_setting_listitem_delete).isShown());
        }
    }

    @Test
    public void roomsTabShowsTheRoomsWithTheirIconsOverTheHomePicture() throws Exception {
        openRooms();
        assertEquals("Home", textOf("fragment_room_homeText"));
        // Each room shows the icon for its type, and the home picture loads behind the list within
        // 8 s.
        assertEquals(R.drawable.room_livingroom, image(row("Living Room"), "room_lisitem_thumbnail"));
        assertEquals(R.drawable.room_bedroom, image(row("Bedroom"), "room_lisitem_thumbnail"));
        assertTrue(waitFor(() -> picture("background_image"), 8000));
    }

    @Test
    public void addARoomWithTypeAndPictureThenEditIt() throws Exception {
        openRooms();
        phone.tap("fragment_room_addBtn");
        until(AddRoomActivity.class);
        assertEquals(text(R.string.room_addRoom_add), textOf("add_room_title"));
        // Icon cell 9 stores type "9" and shows room_kitchen; further down, cell 10 stores "10"
        // and shows room_laundry.
        phone.type("add_room_name", "Kitchen").tap(phone.nth("bubble_select_icon_cell_image", 9)).waitFor(300);
        phone.tap("add_room_takePhoto").pick(PICTURE);
        assertTrue(waitFor(() -> picture("add_room_image"), 3000));
        phone.tap("add_room_saveBtn");
        until(MenuActivity.class);
        assertTrue(phone.waitUntil("Kitchen", 3000));
        assertEquals("9", room("Kitchen").getString("type"));
        // The picked picture is uploaded with the new room.
        assertFalse(room("Kitchen").isNull("thumbnail"));
        assertEquals(R.drawable.room_kitchen, image(row("Kitchen"), "room_lisitem_thumbnail"));

        openRoom("Kitchen");
        phone.tap("room_detail_editBtn");
        until(AddRoomActivity.class);
        // Opened from the detail screen, the form uses the edit title and is filled with the
        // room's name.
        assertEquals(text(R.string.room_addRoom_edit), textOf("add_room_title"));
        assertEquals("Kitchen", textOf("add_room_name"));
        phone.type("add_room_name", "Laundry").tap(phone.nth("bubble_select_icon_cell_image", 10)).waitFor(300);
        phone.tap("add_room_saveBtn");
        until(RoomDetailActivity.class);
        assertEquals("Laundry", textOf("room_detail_title"));
        assertEquals(R.drawable.room_laundry, image((ImageView) phone.get("room_detail_icon")));
        assertEquals("10", room("Laundry").getString("type"));
        // The rename replaces the room on the server instead of adding one.
        assertNull(room("Kitchen"));
    }

    @Test
    public void reorderRoomsWithTheHandlesThenDeleteOne() throws Exception {
        openRooms();
        phone.tap("fragment_room_settingBtn").waitFor(300);
        phone.tap("bottom_sheet_editOrder_ll").waitFor(300);
        // In reorder mode the text button reads Done.
        assertEquals(text(R.string.Done), textOf("fragment_room_textBtn"));
        View handle = phone.nth("room_listitem_drag", 0);
        // Rooms are tiles here, so the first handle is dragged right by 1.1 tile widths to swap
        // the first two rooms.
        phone.drag(handle, row("Living Room").getWidth() * 1.1f, 0).waitFor(300);
        phone.tap("fragment_room_textBtn");
        assertTrue(waitForToast(R.string.room_detail_update_success));
        assertEquals("[Bedroom, Living Room]", roomNames());
        // Saving leaves reorder mode, so the handles are hidden.
        assertNull(phone.find("room_listitem_drag"));

        phone.tap("fragment_room_settingBtn").waitFor(300);
        phone.tap("bottom_sheet_deleteDevice_ll").waitFor(300);
        phone.tap("Living Room").waitFor(300);
        // In delete mode a tap selects the room and shows its tick.
        assertEquals(R.drawable.select_tick, image(row("Living Room"), "room_listitem_tick"));
        phone.tap("fragment_room_textBtn").tap("custom_delete_dialog_btn_yes");
        // gone with the delete's own refresh, before any poll
        assertTrue(waitFor(() -> phone.find("Living Room") == null, 1000));
        assertEquals("[Bedroom]", roomNames());
        // Deleting the room leaves its device binding 5001 with no room.
        assertTrue(binding("5001").isNull("room"));
        assertNull(phone.find("room_listitem_tick"));
    }

    @Test
    public void roomDetailShowsItsDevicesAndKeepsANewNameIconAndPicture() throws Exception {
        openRooms();
        openRoom("Living Room");
        assertTrue(phone.waitUntil("Desk Lamp Plug", 3000));
        assertTrue(phone.find("Ceiling Light") != null && phone.find("Living Room Thermometer") != null);
        String one = "1 " + text(R.string.room_detail_devices);
        assertEquals(one, textOf("room_detail_socket_num"));
        assertEquals(one, textOf("room_detail_light_num"));
        // Each device section counts its devices as "1 " plus the shared label.
        assertEquals(one, textOf("room_detail_sensor_num"));

        phone.tap("room_detail_title_ll").type("custom_rename_dialog_editText", "Lounge").tap("custom_rename_dialog_btn_yes");
        assertTrue(waitFor(() -> "Lounge".equals(textOf("room_detail_title")) && room("Lounge") != null, 3000));

        phone.tap("room_detail_icon").waitFor(300);
        // Icon cell 12 stores type "12"; the icon checked after returning is room_office.
        phone.tap(phone.nth("bubble_select_icon_cell_image", 12));
        assertTrue(waitForToast(R.string.room_detail_update_success));
        assertEquals("12", room("Lounge").getString("type"));

        // The modify time changes only once the new picture has been stored.
        String before = room("Lounge").getString("thumbnail_modify_time");
        phone.tap("room_detail_takePhoto").pick(PICTURE);
        assertTrue(waitFor(() -> !before.equals(room("Lounge").getString("thumbnail_modify_time")), 3000));
        String sent = sent("Lounge");

        // the name, icon and picture stay when the screen comes back from a device
        phone.tap("Desk Lamp Plug");
        until(DeviceDetailActivity.class);
        phone.back();
        until(RoomDetailActivity.class);
        assertEquals("Lounge", textOf("room_detail_title"));
        // Coming back from a device must show the renamed room, its new icon and the uploaded
        // picture, not values from before.
        assertEquals(R.drawable.room_office, image((ImageView) phone.get("room_detail_icon")));
        assertTrue(waitFor(() -> sent.equals(size("room_detail_image"))));
    }

    @Test
    public void aRoomPictureThatNeedsTheStoragePermissionIsCroppedOnceItIsAllowed() throws Exception {
        // the gallery's picture can only be read with the storage permission
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Reading the picked URI throws a SecurityException until READ_EXTERNAL_STORAGE is
        // granted, so the crop can only succeed after the grant.
        shadowOf(phone.app().getContentResolver()).registerInputStreamSupplier(picked, () -> {
            if (phone.app().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("needs " + Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            try {
                return new FileInputStream(PICTURE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        openRooms();
        openRoom("Bedroom");
        phone.tap("room_detail_takePhoto");
        // The chooser's result is delivered straight to the detail activity with the content URI.
        shadowOf(phone.top()).callOnActivityResult(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(picked));
        // settle() lets the permission request appear and allow() grants it; the thumbnail must
        // then reach the server and the screen.
        phone.settle().allow();
        assertTrue(waitFor(() -> !room("Bedroom").isNull("thumbnail"), 3000));
        String sent = sent("Bedroom");
        assertTrue(waitFor(() -> sent.equals(size("room_detail_image"))));
    }

    @Test
    public void aPictureSavedInTheEditFormShowsOnTheRoomDetail() throws Exception {
        openRooms();
        openRoom("Bedroom");
        phone.tap("room_detail_editBtn");
        until(AddRoomActivity.class);
        phone.tap("add_room_takePhoto").pick(PICTURE);
        assertTrue(waitFor(() -> picture("add_room_image"), 3000));
        phone.tap("add_room_saveBtn");
        until(RoomDetailActivity.class);
        String sent = sent("Bedroom");
        // Only the size is compared, as the server stores the picture after cropping and encoding.
        assertTrue(waitFor(() -> sent.equals(size("room_detail_image"))));
    }

    @Test
    public void addDevicesToARoomOffersOnlyDevicesInNoRoom() throws Exception {
        openRooms();
        openRoom("Bedroom");
        phone.tap("room_detail_addBtn");
        until(AddDeviceToGroupActivity.class);
        // Only devices without a room are offered.
        for (String free : new String[] {"Kettle Plug", "Front Door Sensor", "Hallway Motion Sensor"}) {
            assertTrue(free, phone.find(free) != null);
        }
        for (String inARoom : new String[] {"Desk Lamp Plug", "Heater Socket", "Ceiling Light", "Bedside Light"}) {
            assertNull(inARoom, phone.find(inARoom));
        }
        phone.tap("Kettle Plug").tap("Front Door Sensor");
        // the screen's title (the rows' titles share its id)
        assertEquals("2 " + text(R.string.room_detail_devices), ((TextView) phone.nth("add_device_to_group_title", 0)).getText().toString());
        phone.tap("add_device_to_group_AddBtn");
        until(RoomDetailActivity.class);
        assertTrue(phone.waitUntil("Kettle Plug", 3000));
        assertTrue(phone.find("Front Door Sensor") != null);
        assertEquals("2 " + text(R.string.room_detail_devices), textOf("room_detail_socket_num"));
        assertEquals("RM00000012", binding("5009").getString("room"));
        // Both selected bindings get the room id the server has for Bedroom; the unselected free
        // binding 5007 keeps no room.
        assertEquals("RM00000012", binding("5005").getString("room"));
        assertTrue(binding("5007").isNull("room"));
    }

    @Test
    public void addingDevicesWithoutAReplyShowsTheErrorAndCloses() throws Exception {
        openRooms();
        openRoom("Bedroom");
        phone.tap("room_detail_addBtn");
        until(AddDeviceToGroupActivity.class);
        phone.tap("Kettle Plug");
        // With the server stopped the add request gets no reply: the error toast shows and the
        // screen closes back to the room detail.
        CloudServer.stop();
        phone.tap("add_device_to_group_AddBtn");
        assertTrue(waitForToast(R.string.camera_server_error));
        until(RoomDetailActivity.class);
    }

    // ---- rules and error paths ----

    @Test
    public void withoutHomesThePromptAsksForAHomeThenForARoom() throws Exception {
        CloudServer.start(ROOMS);
        login("nohome@smarthome.example", "nohome12");
        phone.tap("content_menu_button2_layout");
        // An account without homes first sees the add-home prompt, which leads to the homes
        // settings.
        assertTrue(phone.waitUntil(text(R.string.home_addHome_add), 3000));
        phone.tap("fragment_room_add_layout");
        until(HomeSettingActivity.class);
        phone.tap("homeSetting_listitem_add");
        until(AddHomeActivity.class);
        phone.type("add_home_name", "Flat").tap("add_home_saveBtn");
        until(HomeSettingActivity.class);
        phone.back();
        until(MenuActivity.class);
        // Returning from settings, the new home is current, and with no rooms it prompts for a
        // room.
        assertTrue(waitFor(() -> "Flat".equals(textOf("fragment_room_homeText")) && phone.find(text(R.string.room_addRoom_add)) != null, 3000));

        phone.tap("fragment_room_add_layout");
        until(AddRoomActivity.class);
        assertEquals(text(R.string.room_addRoom_add), textOf("add_room_title"));
        phone.type("add_room_name", "Hall").tap("add_room_saveBtn");
        until(MenuActivity.class);
        assertTrue(phone.waitUntil("Hall", 3000));
        // Once a room exists the prompt is gone.
        assertNull(phone.find(text(R.string.room_addRoom_add)));
    }

    @Test
    public void namesOutsideOneToTwentyCharactersAreRefusedWithoutARequest() throws Exception {
        openRooms();
        phone.tap("fragment_room_addBtn");
        until(AddRoomActivity.class);
        // Three spaces are refused like an empty name, with the error on the field.
        phone.type("add_room_name", "   ").tap("add_room_saveBtn");
        assertEquals(text(R.string.room_addRoom_name_error_message), ((EditText) phone.get("add_room_name")).getError().toString());
        // This name has 21 characters, one over the limit; the form stays open and no add request
        // is counted.
        phone.type("add_room_name", "A room name too long!").tap("add_room_saveBtn").waitFor(300);
        assertTrue(phone.top() instanceof AddRoomActivity);
        assertEquals(0, CloudServer.requests("/smart/place_group_room/add"));
        phone.tap("add_room_backBtn");
        until(MenuActivity.class);

        openRoom("Living Room");
        // An empty rename keeps the dialog open and sends no update.
        phone.tap("room_detail_title_ll").type("custom_rename_dialog_editText", "").tap("custom_rename_dialog_btn_yes").waitFor(300);
        assertTrue(phone.find("custom_rename_dialog_editText") != null);
        assertEquals(0, CloudServer.requests("/smart/place_group_room/update"));
    }

    @Test
    public void backClosesTheHomePickerAndLeavesReorderModeUnsavedAndDeleteNeedsASelection() throws Exception {
        openRooms();
        phone.tap("fragment_room_homeText").waitFor(300);
        assertTrue(phone.find("bubble_bottom") != null);
        // Back closes the home picker without finishing MenuActivity.
        phone.back().waitFor(300);
        assertNull(phone.find("bubble_bottom"));
        assertTrue(phone.top() instanceof MenuActivity && !phone.top().isFinishing());

        phone.tap("fragment_room_settingBtn").waitFor(300);
        phone.tap("bottom_sheet_editOrder_ll").waitFor(300);
        View handle = phone.nth("room_listitem_drag", 0);
        phone.drag(handle, row("Living Room").getWidth() * 1.1f, 0).waitFor(300);
        // Back leaves reorder mode: the handles disappear, no reorder request is sent, and the
        // stored order stays as before.
        phone.back().waitFor(300);
        assertNull(phone.find("room_listitem_drag"));
        assertEquals(0, CloudServer.requests("/user/reorder-items"));
        assertEquals("[Living Room, Bedroom]", roomNames());

        phone.tap("fragment_room_settingBtn").waitFor(300);
        phone.tap("bottom_sheet_deleteDevice_ll").waitFor(300);
        // Delete with nothing selected opens no dialog, and the button keeps its Delete label.
        phone.tap("fragment_room_textBtn").waitFor(300);
        assertNull(phone.dialog());
        assertEquals(text(R.string.Delete), textOf("fragment_room_textBtn"));
    }

    @Test
    public void groupControlsReachEveryDeviceButTheLostOne() throws Exception {
        // In ROOMS, Living Room holds a plug that is lost, yet it still counts among the two
        // sockets.
        CloudServer.start(ROOMS);
        openRooms();
        openRoom("Living Room");
        assertTrue(phone.waitUntil("Fan Plug", 3000));
        assertEquals("2 " + text(R.string.room_detail_devices), textOf("room_detail_socket_num"));

        phone.tap("room_detail_socket_off");
        assertTrue(waitFor(() -> power("101021100000A01") == 0, 3000));
        // The group off request names only binding 5401, leaving out the lost plug.
        assertEquals("5401", CloudServer.lastRequest("/smart/device/multi-device-control").get("userdevice_ids"));
        assertTrue(waitFor(() -> image(row("Desk Lamp Plug"), "room_detail_deviceList_button") == R.drawable.toggle_power_off_selector, 3000));

        phone.tap("room_detail_light_off");
        assertTrue(waitFor(() -> power("101022200000B01") == 0, 3000));

        phone.tap("room_detail_light_color_edit").waitFor(300);
        phone.tap("preset_color_button2");
        // A preset color must change the light's stored color; the request again names a single
        // binding, 5403.
        assertTrue(waitFor(() -> !"020000000000002B670000".equals(device("101022200000B01").getString("color")), 3000));
        assertEquals("5403", CloudServer.lastRequest("/smart/device/multi-device-control").get("userdevice_ids"));
        phone.tap("room_color_setting_close").waitFor(300);

        phone.tap("room_detail_sensor_notification_mode_silent");
        // The sensor section's silent button sets binding 5404 to SILENT.
        assertTrue(waitFor(() -> "SILENT".equals(binding("5404").getString("notice_mode")), 3000));
    }

    @Test
    public void deviceRowsSwitchSetTheModeLeaveTheRoomFoldAndOpen() throws Exception {
        CloudServer.start(ROOMS);
        openRooms();
        openRoom("Living Room");
        assertTrue(phone.waitUntil("Hallway Motion Sensor", 3000));

        phone.tap(row("Desk Lamp Plug").findViewById(R.id.room_detail_deviceList_button));
        assertTrue(waitFor(() -> power("101021100000A01") == 0, 3000));
        assertTrue(waitFor(() -> image(row("Desk Lamp Plug"), "room_detail_deviceList_button") == R.drawable.toggle_power_off_selector, 3000));
        // The lost Fan Plug shows a disabled toggle, and tapping it sends no second setcontrol
        // request.
        assertEquals(R.drawable.toggle_power_off_disable, image(row("Fan Plug"), "room_detail_deviceList_button"));
        phone.tap(row("Fan Plug").findViewById(R.id.room_detail_deviceList_button)).waitFor(300);
        assertEquals(1, CloudServer.requests("/smart/device/setcontrol"));

        // the last row with a button: the sensor's mode
        phone.longPress("room_detail_deviceList_button").waitFor(300);
        phone.tap(text(R.string.bubble_silent));
        assertTrue(waitFor(() -> "SILENT".equals(binding("5404").getString("notice_mode")), 3000));

        phone.tap("activity_room_detail_socket_ll");
        assertNull(phone.find("Desk Lamp Plug"));
        // Tapping the section header folds the socket list and turns its arrow to room_collapse; a
        // second tap unfolds it.
        assertEquals(R.drawable.room_collapse, image((ImageView) phone.get("socket_recyclerView_arrow")));
        phone.tap("activity_room_detail_socket_ll");
        assertTrue(phone.find("Desk Lamp Plug") != null);

        // Swiping a row and confirming removes the device from the room only; binding 5403 keeps
        // no room and the light count drops to 0.
        phone.swipe("Ceiling Light", 0.9f, 0.1f).tap("room_detail_deviceList_item_delete").tap("custom_delete_dialog_btn_yes");
        assertTrue(waitFor(() -> phone.find("Ceiling Light") == null, 3000));
        assertTrue(binding("5403").isNull("room"));
        assertEquals("0 " + text(R.string.room_detail_devices), textOf("room_detail_light_num"));

        phone.tap("Desk Lamp Plug");
        until(DeviceDetailActivity.class);
    }

    @Test
    public void theAddDeviceRowOffersItsTypeOnlyAndARefusedAddIsTold() throws Exception {
        CloudServer.start(ROOMS);
        openRooms();
        openRoom("Living Room");
        assertTrue(phone.waitUntil("Ceiling Light", 3000));
        // The second add-device row belongs to the light section, so only lights without a room
        // are offered.
        phone.tap(phone.nth(text(R.string.room_add_device), 1));
        until(AddDeviceToGroupActivity.class);
        assertTrue(phone.find("Bedside Light") != null);
        assertNull(phone.find("Kettle Plug"));
        assertNull(phone.find("Front Door Sensor"));

        phone.tap("Bedside Light");
        // Another phone deletes Living Room first, so the server refuses the add: the error shows,
        // the screen closes, and 5407 stays without a room.
        otherPhone("/smart/place_group_room/delete", "place_group_id=PG00000001&id[0]=RM00000011");
        phone.tap("add_device_to_group_AddBtn");
        assertTrue(waitForToast(R.string.camera_server_error));
        until(RoomDetailActivity.class);
        assertTrue(binding("5407").isNull("room"));
    }

    @Test
    public void aRoomDeletedOnAnotherPhoneClosesItsDetail() throws Exception {
        openRooms();
        otherPhone("/smart/place_group_room/delete", "place_group_id=PG00000001&id[0]=RM00000011");
        phone.tap("Living Room");
        // The detail screen asks the server for the room, finds it gone and returns to the menu,
        // whose list then shows only Bedroom.
        assertTrue(waitFor(() -> phone.top() instanceof MenuActivity && CloudServer.requests("/smart/place_group_room/view") > 0, 5000));
        assertTrue(phone.waitUntil("Bedroom", 3000));
    }
}
