/*
 * Drives the app's scene features end to end and checks both the screen and the scene and device
 * state kept by CloudServer. Most tests log in through loginDemo, which waits for the scene list
 * to load. openDetail and backOnDetailWith bring a test onto SceneDetailActivity and back to it,
 * and the second one also waits for outstanding AjaxCallback requests to finish before server
 * state is read. scenes() and action() read the first user's scenes from the server state. Some
 * tests restart CloudServer with another data file, before or after login, to change what the
 * server answers.
 */
package hk.com.quavonex.netzhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import com.androidquery.callback.AjaxCallback;
import hk.com.quavonex.netzhome.Activity.ChooseDeviceToSceneActivity;
import hk.com.quavonex.netzhome.Activity.CreateSceneActivity;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Activity.SceneActionActivity;
import hk.com.quavonex.netzhome.Activity.SceneDetailActivity;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import standin.CloudServer;

/** The scene tab, running a scene, creating, ordering and deleting scenes, their detail and actions, the rules tab. */
public class ScenesTest extends AppTest {
    /**
     * The tests expect this account to show Arrive Home and Good Night at tile positions 0 and 1,
     * with server ids 301 and 302.
     */
    private static final String DEMO = "demo@smarthome.example";

    /** Logs in as the sample account; the menu opens on the scene tab. */
    private void loginDemo() {
        login(DEMO, "demo1234");
        // Good Night appearing within five seconds is the sign that the scene list has been
        // fetched and drawn.
        assertTrue(phone.waitUntil("Good Night", 5000));
    }

    /** Taps the scene's tile and the dialog's Setting: the scene's detail. */
    private void openDetail(String scene) {
        // Tapping a tile opens a dialog, and its setting button leads on to the detail screen.
        phone.tap(scene).tap("custom_scene_dialog_setting");
        phone.top(SceneDetailActivity.class);
        // The Add action row is only checked for once the detail has loaded.
        assertTrue(phone.waitUntil("Add action", 3000));
    }

    /** Waits until an action screen has closed and the scene's detail lists this row. */
    private void backOnDetailWith(String row) throws Exception {
        // The loop polls every 50 ms for up to three seconds and stops as soon as the detail is on
        // top and lists the row. On timeout the assertions below fail, with the row name as the
        // message.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && !(phone.top() instanceof SceneDetailActivity && phone.find(row) != null)) {
            phone.waitFor(50);
        }
        phone.top(SceneDetailActivity.class);
        assertNotNull(row, phone.find(row));
        // the reload of the actions is answered before anything else is touched
        assertTrue(waitFor(() -> AjaxCallback.getActiveCount() == 0, 5000));
        phone.settle();
    }

    /** Picks the icon with this index in the icon picker. */
    private void pickIcon(int index) {
        // getChildAt indexes the views the grid has laid out, so the index counts from the first
        // visible icon. The tests expect index 4 to be stored as icon "4" and index 5 as icon "5".
        phone.tap(((GridView) phone.get("bubble_select_icon_grid")).getChildAt(index)).waitFor(300);
    }

    /**
     * The cast throws if the view with this id name is not a TextView.
     */
    private String shown(String idName) {
        return ((TextView) phone.get(idName)).getText().toString();
    }

    /** The title on the grid tile at this position of the scene tab. */
    private String tile(int position) {
        RecyclerView grid = (RecyclerView) phone.get("fragment_scene_recyclerView");
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would throw here, so only visible positions such as 0 and 1 are read.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.room_lisitem_title)).getText().toString();
    }


    private static JSONArray scenes() throws Exception {
        // The logged-in account is taken to be the first entry of users in the server state.
        return CloudServer.state().getJSONArray("users").getJSONObject(0).getJSONArray("scenes");
    }

    /** The actions object of a scene action on the server, or null if it is gone. */
    private static JSONObject action(String sceneId, String deviceUdid) throws Exception {
        JSONObject a = byId(byId(scenes(), "id", sceneId).getJSONArray("actions"), "user_device_id", deviceUdid);
        // The actions value is parsed again from its text, so the result is a separate JSONObject
        // whether it is stored as an object or as a JSON string. It is null when the scene has no
        // entry for that user_device_id.
        return a == null ? null : new JSONObject(a.get("actions").toString());
    }

    // ---- 1. scene tab ----

    @Test
    public void sceneTabGreetsTheUserAndShowsTheirScenes() {
        loginDemo();
        phone.top(MenuActivity.class);
        // The greeting is the welcome_hi string, a space and the user's name, here Demo.
        assertEquals(text(R.string.welcome_hi) + " Demo", shown("fragment_scene_username"));
        assertEquals("Arrive Home", tile(0));
        assertEquals("Good Night", tile(1));
        // The create-a-scene prompt is absent when the account has scenes.
        assertNull(phone.find("fragment_scene_add_layout"));
    }

    @Test
    public void withoutScenesTheTabPromptsToCreateOne() {
        // This account has no scenes. The check on /scene/list requests shows that the list was
        // fetched, so the empty tab is not just still loading.
        login("alex@smarthome.example", "alex1234");
        phone.waitFor(1000);
        assertTrue(CloudServer.requests("/scene/list") > 0);
        assertNull(phone.find("fragment_scene_recyclerView"));
        phone.tap("fragment_scene_add_layout");
        phone.top(CreateSceneActivity.class);
    }

    @Test
    public void aRefusedSceneListShowsTheServerError() {
        loginDemo();
        // The server is restarted after login, so the next scene list request is refused.
        CloudServer.start(new File("src/test/resources/data/scenes-no-account.json"));
        // Draining the toasts here means the check below sees only toasts shown after the reload.
        phone.toasts();
        // Switching to the rules tab and back to the scene tab fetches the scene list again.
        phone.tap("content_menu_button5_layout").tap("content_menu_button1_layout").waitFor(1000);
        assertTrue(phone.toasts().contains(text(R.string.camera_server_error)));
        // After the refusal the tiles loaded earlier stay on screen.
        assertEquals("Good Night", tile(1));
    }

    // ---- 2. run a scene ----

    @Test
    public void activateRunsTheSceneOnTheServer() throws Exception {
        loginDemo();
        phone.tap("Good Night").tap("custom_scene_dialog_activate");
        // The confirmation is scene_execute formatted with the scene name, and the dialog closes.
        assertTrue(phone.waitUntil(String.format(text(R.string.scene_execute), "Good Night"), 3000));
        assertNull(phone.find("custom_scene_dialog_activate"));
        JSONObject state = CloudServer.state();
        // Running Good Night sets the plug's L to 0, enables the sensor's local alarm and sets the
        // notice mode of user device 5007 to ALERT.
        assertEquals(0, byId(state.getJSONArray("devices"), "id", "101022200000B01").getJSONArray("plugs").getJSONObject(0).getInt("L"));
        assertEquals("enable", byId(state.getJSONArray("devices"), "id", "101020900000C03").getString("localalarm"));
        JSONArray bindings = state.getJSONArray("users").getJSONObject(0).getJSONArray("devices");
        assertEquals("ALERT", byId(bindings, "user_device_id", "5007").getString("notice_mode"));
    }

    @Test
    public void aSceneWhoseDevicesAreOfflineReportsThatItFailed() throws Exception {
        // The offline data is loaded before login, so the first scene list already includes Leave
        // Home.
        CloudServer.start(new File("src/test/resources/data/scenes-offline.json"));
        login(DEMO, "demo1234");
        assertTrue(phone.waitUntil("Leave Home", 5000));
        phone.tap("Leave Home").tap("custom_scene_dialog_activate");
        assertTrue(phone.waitUntil(String.format(text(R.string.scene_execute_fail), "Leave Home"), 3000));
        assertNull(phone.find("custom_scene_dialog_activate"));
        // After the failure the plug's L is still 1.
        assertEquals(1, byId(CloudServer.state().getJSONArray("devices"), "id", "101021100000A01").getJSONArray("plugs").getJSONObject(0).getInt("L"));
    }

    // ---- 3. create a scene ----

    @Test
    public void aNewSceneGetsItsNameAndIconThenItsDetailOpens() throws Exception {
        loginDemo();
        phone.tap("fragment_scene_addBtn");
        phone.type("activity_create_scene_editText_name", "Movie Night").tap("activity_create_scene_icon");
        pickIcon(4);
        // Picking an icon closes the picker.
        assertNull(phone.find("bubble_select_icon_grid"));
        phone.tap("activity_create_scene_nextBtn");
        assertTrue(phone.waitUntil("Add action", 3000));
        phone.top(SceneDetailActivity.class);
        assertEquals("Movie Night", shown("scene_detail_editText_name"));
        JSONObject created = byId(scenes(), "name", "Movie Night");
        assertEquals("4", created.getString("icon"));
        // Going back from the detail returns to the menu, where the new tile is listed.
        phone.tap("scene_detail_backBtn");
        assertTrue(phone.waitUntil("Movie Night", 3000));
        phone.top(MenuActivity.class);
    }

    @Test
    public void aSceneNameMustHaveOneToTwentyCharacters() {
        loginDemo();
        phone.tap("fragment_scene_addBtn");
        EditText name = (EditText) phone.get("activity_create_scene_editText_name");
        // Tapping next with an empty name sets the error on the field.
        phone.tap("activity_create_scene_nextBtn");
        assertEquals(text(R.string.room_addRoom_name_error_message), String.valueOf(name.getError()));
        // The name "A name of 21 letters." has 21 characters, one over the limit, and neither
        // attempt sends /scene/create.
        phone.type("activity_create_scene_editText_name", "A name of 21 letters.").tap("activity_create_scene_nextBtn").waitFor(500);
        assertEquals(0, CloudServer.requests("/scene/create"));
        phone.top(CreateSceneActivity.class);
    }

    // ---- 4. reorder, delete, edit mode ----

    @Test
    public void draggedScenesKeepTheirNewOrder() throws Exception {
        loginDemo();
        phone.tap("fragment_scene_settingBtn").tap("bottom_sheet_editOrder").waitFor(300);
        RecyclerView grid = (RecyclerView) phone.get("fragment_scene_recyclerView");
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        View second = grid.findViewHolderForAdapterPosition(1).itemView;
        // The second tile's drag handle is moved left by the distance between the tiles plus 10
        // px, so it passes the first tile.
        phone.drag(second.findViewById(R.id.room_listitem_drag), first.getLeft() - second.getLeft() - 10, 0);
        assertEquals("Good Night", tile(0));
        // The text button saves the order, after which the server lists 302 before 301.
        phone.tap("fragment_scene_textBtn").waitFor(1500);
        assertEquals("302", scenes().getJSONObject(0).getString("id"));
        assertEquals("301", scenes().getJSONObject(1).getString("id"));
        assertEquals("Good Night", tile(0));
        assertNotNull(phone.find("fragment_scene_settingBtn"));
    }

    @Test
    public void deleteModeDeletesOnlyTheTickedScenes() throws Exception {
        loginDemo();
        // Confirming delete mode with nothing ticked shows no confirmation dialog.
        phone.tap("fragment_scene_settingBtn").tap("bottom_sheet_deleteDevice").tap("fragment_scene_textBtn");
        assertNull(phone.find("custom_delete_dialog_btn_yes"));
        // With Good Night ticked, one /scene/delete request leaves only scene 301.
        phone.tap("fragment_scene_settingBtn").tap("bottom_sheet_deleteDevice").tap("Good Night").tap("fragment_scene_textBtn");
        phone.tap("custom_delete_dialog_btn_yes").waitFor(1500);
        assertEquals(text(R.string.delete_success), phone.lastToast());
        assertEquals(1, CloudServer.requests("/scene/delete"));
        assertEquals(1, scenes().length());
        assertEquals("301", scenes().getJSONObject(0).getString("id"));
        assertNull(phone.find("Good Night"));
    }

    // ---- 5. scene detail (opened from edit mode) ----

    @Test
    public void editModeOpensTheDetailWhereTheSceneIsRenamedAndGetsAnotherIcon() throws Exception {
        loginDemo();
        // In edit mode a tap on a tile opens the detail directly, without the activate dialog.
        phone.tap("fragment_scene_settingBtn").tap("bottom_sheet_editScene").tap("Good Night");
        phone.top(SceneDetailActivity.class);
        assertTrue(phone.waitUntil("Hallway Motion Sensor", 3000));
        assertNotNull(phone.find("Ceiling Light"));
        assertNotNull(phone.find("Bedside Light"));
        phone.tap("scene_detail_editText_name");
        assertEquals("Good Night", shown("custom_rename_dialog_editText"));
        // Confirming the rename updates both the field and the server, and reopening the dialog
        // shows the new name.
        phone.type("custom_rename_dialog_editText", "Sleep").tap("custom_rename_dialog_btn_yes").waitFor(1000);
        assertEquals("Sleep", shown("scene_detail_editText_name"));
        assertEquals("Sleep", byId(scenes(), "id", "302").getString("name"));
        phone.tap("scene_detail_editText_name");
        assertEquals("Sleep", shown("custom_rename_dialog_editText"));
        // The rename dialog is cancelled before the icon is changed.
        phone.tap("custom_rename_dialog_btn_no").tap("scene_detail_icon");
        pickIcon(5);
        phone.waitFor(1000);
        assertEquals("5", byId(scenes(), "id", "302").getString("icon"));
    }

    // ---- 6. add an action ----

    @Test
    public void anActionIsAddedForADeviceNotYetInTheScene() throws Exception {
        loginDemo();
        openDetail("Arrive Home");
        phone.tap("Add action");
        phone.top(ChooseDeviceToSceneActivity.class);
        assertTrue(phone.waitUntil("Bedside Light", 3000));
        // Only devices not already in scene 301 are offered, so the scene's own four devices are
        // absent.
        for (String offered : new String[] {"Heater Socket", "Kettle Plug", "Living Room Thermometer", "Hallway Motion Sensor"}) {
            assertNotNull(offered, phone.find(offered));
        }
        for (String inScene : new String[] {"Desk Lamp Plug", "Ceiling Light", "Front Door Sensor", "Front Door Camera"}) {
            assertNull(inScene, phone.find(inScene));
        }
        phone.tap("Bedside Light").tap("add_device_to_group_AddBtn");
        phone.top(SceneActionActivity.class);
        assertEquals("Bedside Light", shown("scene_action_device_title"));
        // The power is switched off and the second preset colour is picked. The stored action then
        // holds exactly the POWER and COLOR keys.
        phone.tap("scene_setting_power_switch").tap("Off").tap("scene_setting_color_switch").tap("preset_color_button2");
        phone.tap("scene_action_doneBtn");
        backOnDetailWith("Bedside Light");
        JSONObject added = action("301", "5004");
        assertEquals("00", added.getString("POWER"));
        assertEquals("020CEF40AD420A2B670000", added.getString("COLOR"));
        assertEquals(2, added.length());
    }

    @Test
    public void doneNeedsOneGroupSwitchedOnAndTheColourAloneIsEnough() throws Exception {
        loginDemo();
        openDetail("Arrive Home");
        phone.tap("Add action");
        assertTrue(phone.waitUntil("Bedside Light", 3000));
        phone.tap("Bedside Light").tap("add_device_to_group_AddBtn");
        TextView done = (TextView) phone.get("scene_action_doneBtn");
        // Done with no group switched on shows scene_action_select_one and sends no create
        // request.
        phone.tap(done).waitFor(300);
        assertEquals(text(R.string.scene_action_select_one), phone.lastToast());
        assertEquals(0, CloudServer.requests("/scene-action/create"));
        phone.tap("scene_setting_color_switch");
        // Switching the colour on is enough to turn the done button white, and the stored action
        // holds COLOR alone.
        assertEquals(ContextCompat.getColor(phone.app(), R.color.white), done.getCurrentTextColor());
        phone.tap(done);
        backOnDetailWith("Bedside Light");
        assertEquals("{\"COLOR\":\"020000000000002B670000\"}", action("301", "5004").toString());
    }

    // ---- 7. edit and delete an action ----

    @Test
    public void anActionIsEditedAndAnotherDeletedFromTheList() throws Exception {
        loginDemo();
        openDetail("Good Night");
        assertTrue(phone.waitUntil("Hallway Motion Sensor", 3000));
        phone.tap("Hallway Motion Sensor");
        phone.top(SceneActionActivity.class);
        // The Alert row's tick is visible, which marks it as the sensor's current mode.
        View alert = (View) phone.get("Alert").getParent();
        assertEquals(View.VISIBLE, alert.findViewById(R.id.scene_action_type_listitem_tick).getVisibility());
        // Choosing Silent and toggling the local alert row stores SENSOR_MODE SILENT and
        // LOCAL_ALARM 02.
        phone.tap("Silent").tap("scene_setting_local_alert_ll").tap("scene_action_doneBtn");
        backOnDetailWith("Hallway Motion Sensor");
        JSONObject edited = action("302", "5007");
        assertEquals("SILENT", edited.getString("SENSOR_MODE"));
        assertEquals("02", edited.getString("LOCAL_ALARM"));
        View ceiling = (View) phone.get("Ceiling Light").getParent();
        // Deleting the Ceiling Light row removes device 5003 from scene 302 on the server, while
        // 5004 stays.
        phone.tap(ceiling.findViewById(R.id.scene_action_listitem_delete)).tap("custom_delete_dialog_btn_yes").waitFor(1000);
        assertEquals(text(R.string.delete_success), phone.lastToast());
        assertNull(phone.find("Ceiling Light"));
        assertNull(action("302", "5003"));
        assertNotNull(action("302", "5004"));
    }

    // ---- 8. rules tab ----

    @Test
    public void rulesTabShowsItsRows() {
        loginDemo();
        phone.tap("content_menu_button5_layout");
        assertNotNull(phone.find("fragment_if_then_coming_soon"));
        // The rules tab shows its coming-soon view and a list with five rows.
        assertEquals(5, ((RecyclerView) phone.get("if_then_recyclerView")).getAdapter().getItemCount());
        assertNotNull(phone.find("rules_listitem_title"));
    }
}
