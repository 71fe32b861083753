/*
 * Sends the app's place-group, room, device-control and scene requests and turns the JSON replies
 * into model objects and events for one listener. Each request method reads the user id saved
 * under "USERID", hands the call to API_Resources with an AQuery reply callback, and reports the
 * outcome through the Callback given at construction. Replies carry a resCode and a resData
 * payload. The list calls replace the static lists placeGroups, placeGroupRooms and scenes, which
 * every instance shares and which the lookup helpers read. So listPlaceGroup must succeed before
 * getPlaceByID or viewPlaceGroup's cache write, and listPlaceGroupRoom before getRoomById,
 * viewPlaceGroupRoom or clearPlaceGroupRoomFlag.
 */
package hk.com.quavonex.netzhome.Api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.NexusWLDevice;
import hk.com.quavonex.netzhome.Model.NexusWPDevice;
import hk.com.quavonex.netzhome.Model.PlaceGroup;
import hk.com.quavonex.netzhome.Model.PlaceGroupRoom;
import hk.com.quavonex.netzhome.Model.Scene;
import hk.com.quavonex.netzhome.Model.SceneAction;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuavonexAPI {

    /**
     * Rooms of the group last loaded by listPlaceGroupRoom. The field is static, so every instance
     * sees the same list, and it stays null until the first successful listing.
     */
    public static ArrayList<PlaceGroupRoom> placeGroupRooms;
    /**
     * Place groups last loaded by listPlaceGroup, shared by every instance. getPlaceByID and the
     * thumbnail cache write in viewPlaceGroup read it.
     */
    public static ArrayList<PlaceGroup> placeGroups;
    /**
     * Scenes last loaded by listScene. getSceneList can also set it to an empty list, and
     * listScene later swaps in a new list object.
     */
    public static ArrayList<Scene> scenes;
    /**
     * Filled only through setSceneActions; no request in this class writes it.
     */
    public static ArrayList<SceneAction> sceneActions;
    private static final String mTag = "API";
    private AQuery mAQuery;
    /**
     * Used on every request to read the saved user id, and by createScene to build its loading
     * dialog.
     */
    private Context mContext;
    /**
     * Hears every reported outcome. It is called from inside the reply callbacks, so it fires
     * after the method that started the request has already returned.
     */
    private Callback mCallback;


    /**
     * Keeps the collaborators only. The user id is read fresh at each request, so a newly saved
     * "USERID" applies to the next call without building a new instance.
     */
    public QuavonexAPI (AQuery _aQuery, Context _context, Callback _callback){
        mAQuery = _aQuery;
        mContext = _context;
        mCallback = _callback;
    }

    /**
     * Tags each event passed to the listener, so one Callback can serve every request. The
     * onFail... values are the ones passed to onFail; the rest go to onSuccess or
     * onSuccessWithJson.
     */
    public enum QuavonexAPICallback{
        onAddRoom,
        onDeleteRoom,
        onListRoom,
        onUpdateRoom,
        onViewRoom,
        onFailViewRoom,
        onUpdateRoomOrder,

        onAddPlace,
        onDeletePlace,
        onListPlace,
        onUpdatePlace,
        onViewPlace,
        onUpdatePlaceOrder,

        onMultiPowerControl,
        onMultiLightColorControl,
        onAddDeviceToRoom,

        onCreateScene,
        onDeleteScene,
        onUpdateScene,
        onListScene,
        onFailListScene,
        onExecuteScene,
        onViewScene,
        onUpdateSceneOrder,

        onCreateAction,
        onDeleteAction,
        onUpdateAction,
        onViewAction

    }

    /**
     * Only "200" answers reach onSuccess or onSuccessWithJson. onFail is used only by
     * viewPlaceGroupRoom, listScene and addDeviceToRoom. Most other error codes are just logged,
     * so a listener must not wait for a reply that may never come.
     */
    public interface Callback{
        void onSuccess(QuavonexAPICallback event);
        void onSuccessWithJson(QuavonexAPICallback event,JSONObject resData);
        void onFail(QuavonexAPICallback event);
    }

    /**
     * Logs the named field of the reply's resData and returns nothing. A missing resData or field
     * throws, and the exception is only printed.
     */
    public void getJsonObject(JSONObject json,String object){
        try {
            JSONObject resData = json.getJSONObject("resData");
            Log.v(mTag,resData.getString(object));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    //********************** Place Group Device API **********************//

    public void addDeviceToRoom(ArrayList<String> devices, String roomId){

        // Sends one request per device and reports each answer on its own: onSuccess for "200",
        // onFail for another code or no reply. An empty list sends and reports nothing.
        for (String device : devices){
            API_Resources.setDeviceRoomId(mAQuery, SPUtils.getString(mContext, "USERID"), device, roomId, new AjaxCallback<JSONObject>(){
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    boolean success = false;
                    try {
                        success = json.getString("resCode").equals("200");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    if (success)
                        mCallback.onSuccess(QuavonexAPICallback.onAddDeviceToRoom);
                    else
                        mCallback.onFail(QuavonexAPICallback.onAddDeviceToRoom);
                }

            });
        }
    }

    //********************** Multi Control API **********************//

    public void multiPowerControl(final ArrayList<NexusDevice> devices,final String command){

        // Ids of the devices actually sent. It is kept so the reply can update only those devices.
        final ArrayList<String> tempDevices = new ArrayList<>();

        for (NexusDevice device : devices){
            // Lost devices are left out of the request, and so their status is never changed
            // below.
            if (!device.isLost) {
                tempDevices.add(device.user_device_id);
            }
        }

        // Builds a comma list from the list's text form. For example, ids "12" and "15" give "[12,
        // 15]", which becomes "12,15"; an empty list gives "".
        String tempString = tempDevices.toString().replace("[","").replace("]","").replace(" ","");
        Log.v("devices",tempString);

        API_Resources.multiControl_Power(mAQuery, tempString, SPUtils.getString(mContext, "USERID"), command, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);

                try {
                    // Only "200" is handled. Any other code, or a null reply, which throws here,
                    // leaves the devices untouched and reports nothing.
                    switch (json.getString("resCode")){
                        case "200":
                            for (NexusDevice device : devices){

                                // Checks both conditions so that devices skipped as lost, or
                                // without a type, keep their old status.
                                if (device.deviceType != null && tempDevices.contains(device.user_device_id)) {

                                    switch (device.deviceType) {
                                        case DeviceSocket:
                                            ((NexusWPDevice)device).plugs.get(0).status = command.equals("00") ? NexusDevice.DeviceStatus.DEVICE_STATUS_OFF : NexusDevice.DeviceStatus.DEVICE_STATUS_ON;
                                            break;

                                        case DeviceLight:
                                            ((NexusWLDevice)device).plugs.get(0).status = command.equals("00") ? NexusDevice.DeviceStatus.DEVICE_STATUS_OFF : NexusDevice.DeviceStatus.DEVICE_STATUS_ON;
                                            break;

                                        default:
                                            break;
                                    }

                                }
                            }

                            // Fires only after the statuses are updated, so a listener that
                            // redraws sees the new states.
                            mCallback.onSuccess(QuavonexAPICallback.onMultiPowerControl);
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Joins every device id, including lost ones (multiPowerControl drops those), into the same
     * comma form. For example, ids "3" and "7" give "3,7".
     */
    public String getMultiDeviceIdString(ArrayList<NexusDevice> devices){
        ArrayList<String> tempDevices = new ArrayList<>();

        for (NexusDevice device : devices){
            tempDevices.add(device.user_device_id);
        }

        return tempDevices.toString().replace("[","").replace("]","").replace(" ","");
    }


    /**
     * Sends deviceId exactly as given. No lost-device filtering is done here, and no local device
     * status is changed; only a "200" reply is reported.
     */
    public void multiLightControl(String deviceId, String colorHex){
        API_Resources.multiControl_Light_Color(mAQuery, deviceId, SPUtils.getString(mContext, "USERID"), colorHex, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);

                try {
                    switch (json.getString("resCode")){
                        case "200":
                            mCallback.onSuccess(QuavonexAPICallback.onMultiLightColorControl);
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    //********************** Place Group Room API **********************//

    public void addPlaceGroupRoom(String placeGroupId , String _roomName, String _roomType , String _thumbnail , String _notificationMode){
        API_Resources.addPlaceGroupRoom(mAQuery, placeGroupId, SPUtils.getString(mContext, "USERID"), _roomName, _roomType, _thumbnail, _notificationMode, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    // The same pattern runs through most methods below. 401, 403 and 500 are only
                    // logged, any other code falls through silently, and a null reply throws into
                    // the catch. In each of these cases the listener hears nothing.
                    switch (json.getString("resCode")) {
                        case "200":
                            // Only the event is reported. The shared room list is not changed, so
                            // a listener must call listPlaceGroupRoom to see the new room.
                            mCallback.onSuccess(QuavonexAPICallback.onAddRoom);
                            break;
                        case "401" :
                            Log.v(mTag,"401");
                            break;
                        case "403" :
                            Log.v(mTag,"403");
                            break;
                        case "500" :
                            Log.v(mTag,"500");
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the ids in one request. On success the cached placeGroupRooms still holds the deleted
     * rooms until listPlaceGroupRoom runs again.
     */
    public void deletePlaceGroupRoom(String placeGroupId , ArrayList<String> placeGroupRooms){
        API_Resources.deletePlaceGroupRoom(mAQuery, placeGroupId , SPUtils.getString(mContext, "USERID"), placeGroupRooms, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    switch (json.getString("resCode")){
                        case "200" :
                            mCallback.onSuccess(QuavonexAPICallback.onDeleteRoom);
                            Log.v(mTag,json.getString("resData"));
                            break;
                        case "401" :
                            Log.v(mTag,"401");
                            break;
                        case "403" :
                            Log.v(mTag,"403");
                            break;
                        case "500" :
                            Log.v(mTag,"500");
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the rooms of one group and replaces the shared placeGroupRooms as a whole.
     */
    public void listPlaceGroupRoom(final String placeGroupId){

        API_Resources.listPlaceGroupRoom(mAQuery, placeGroupId, SPUtils.getString(mContext, "USERID"), new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {

                    // Runs before json is touched, so the status is logged even when the reply is
                    // null.
                    Log.v("status",status.getMessage());
                    Log.v("status",status.getCode()+"");

                    switch (json.getString("resCode")){
                        case "200" :
                            Log.v("listplacegrouproom", json.toString());

                            // resData is read as text and parsed again as an array. Any row
                            // missing a key makes getString throw, the loop stops, the old list is
                            // kept and no event fires.
                            JSONArray rooms = new JSONArray(json.getString("resData"));
                            ArrayList <PlaceGroupRoom> tempPlaceGroupRoom = new ArrayList<>();

                            for (int i = 0 ; i < rooms.length() ; i++ ) {
                                JSONObject room = rooms.getJSONObject(i);

                                // The fourth argument is null, so rooms are built without their
                                // picture data, which only viewPlaceGroupRoom brings. The group id
                                // comes from the call, because the rows do not carry it.
                                PlaceGroupRoom tempRoom = new PlaceGroupRoom(
                                        room.getString("id"),
                                        room.getString("name"),
                                        room.getString("type"),
                                        null,
                                        room.getString("thumbnail_modify_time"),
                                        room.getString("notification_mode"),
                                        placeGroupId
                                );

                                tempPlaceGroupRoom.add(tempRoom);
                            }

                            // Assigned only after every row has parsed, so readers never see a
                            // half-built list.
                            placeGroupRooms = tempPlaceGroupRoom;
                            mCallback.onSuccess(QuavonexAPICallback.onListRoom);
                            break;

                        case "401" :
                            Log.v(mTag,"401");
                            break;
                        case "403" :
                            Log.v(mTag,"403");
                            break;
                        case "500" :
                            Log.v(mTag,"500");
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Arguments are passed in API_Resources' order, with the user id before the group id, which
     * differs from this method's own order.
     */
    public void updatePlaceGroupRoom(String placeGroupId , String roomId , String _roomName, String _roomType , String _thumbnail , String _notificationMode){
        API_Resources.updatePlaceGroupRoom(mAQuery, SPUtils.getString(mContext, "USERID"), placeGroupId, roomId, _roomName, _roomType, _thumbnail, _notificationMode, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                try {
                    switch (json.getString("resCode")) {
                        case "200":
                            // The reply holds the saved room. A new picture has a new modify
                            // time, which names its cache file, so the room's screens find no
                            // file there and fetch the picture with viewPlaceGroupRoom.
                            PlaceGroupRoom room = getRoomById(roomId);
                            // getRoomById needs placeGroupRooms loaded. A room that is not in the
                            // list is skipped, and the event still fires.
                            if (room != null)
                                room.setThumbnail_modify_time(json.getJSONObject("resData").getString("thumbnail_modify_time"));
                            mCallback.onSuccess(QuavonexAPICallback.onUpdateRoom);
                            break;
                        case "401":
                            Log.v(mTag, "401");
                            break;
                        case "403":
                            Log.v(mTag, "403");
                            break;
                        case "500":
                            Log.v(mTag, "500");
                            break;
                    }
                }catch (Exception e){e.printStackTrace();}

            }
        });
    }

    /**
     * The parameter hides the static field of the same name. The given list is what gets sent, and
     * the cached placeGroupRooms is not reordered here.
     */
    public void updatePlaceGroupRoomOrder(String placeGroupId,ArrayList<PlaceGroupRoom> placeGroupRooms){
        API_Resources.updatePlaceGroupRoomOrder(mAQuery, SPUtils.getString(mContext, "USERID"), placeGroupId, placeGroupRooms, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                try {
                    switch (json.getString("resCode")){
                        case "200":
                            mCallback.onSuccess(QuavonexAPICallback.onUpdateRoomOrder);
                            break;
                        case "401" :
                            Log.v(mTag, "401");
                            break;
                        case "403":
                            Log.v(mTag, "403");
                            break;
                        case "500" :
                            Log.v(mTag,"500");
                            break;
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        });
    }

    /**
     * Fetches one room with its picture. The lookup in the background task needs the room to be in
     * placeGroupRooms, or nothing is written.
     */
    public void viewPlaceGroupRoom(final String placeGroupId , final String roomId ){
        API_Resources.viewPlaceGroupRoom(mAQuery, placeGroupId, SPUtils.getString(mContext, "USERID") , roomId, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, final JSONObject json, AjaxStatus status) {
                try {
                    switch (json.getString("resCode")){
                        case "200" :

                            // Decode the base64 thumbnail and cache it on disk in the background
                            new AsyncTask<String, String, String>() {
                                @Override
                                protected String doInBackground(String... params) {
                                    try {

                                        // Creates the cache folder on first use, because
                                        // FileOutputStream cannot create missing parent folders.
                                        File f = new File(PlaceGroupRoom.CACHE_PATH);
                                        if (!f.exists()) {
                                            f.mkdirs();
                                            Log.v("make dir","make dir");
                                            Log.v("imagePath",f.getAbsolutePath());
                                        }

                                        OutputStream output = null;
                                        try {
                                            // The task reads the final json captured from the
                                            // reply, so the reply must stay unchanged until the
                                            // task runs.
                                            String data = json.getJSONObject("resData").getString("thumbnail");

                                            if (data!=null){

                                                try {

                                                    Log.v("base64", data);
                                                    // Base64.DEFAULT accepts the line breaks a server
                                                    // may insert into long base64 text. The decoded
                                                    // bytes are written out exactly as received.
                                                    byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
                                                    String bufferedString = new String(decodedString);
                                                    Log.v("decode",bufferedString);

                                                    // The file path comes from the room model. If the
                                                    // room is not in the list, this throws, the catch
                                                    // prints it and no file is made.
                                                    output = new FileOutputStream(getRoomById(roomId).getImagePath());
                                                    output.write(decodedString);
                                                    output.flush();

                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                } finally {
                                                    // Closing happens whether the write worked or not.
                                                    // An error from close itself reaches the outer
                                                    // catch.
                                                    if (output != null)
                                                        output.close();
                                                }
                                            }
                                        }catch (Exception e){e.printStackTrace();}
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            }.execute();

                            // Fires as soon as the task starts, before the file is written. A
                            // listener that reads the image at once may not find it yet.
                            mCallback.onSuccess(QuavonexAPICallback.onViewRoom);
                            break;
                        case "401" :
                            Log.v(mTag, "401");
                            mCallback.onFail(QuavonexAPICallback.onFailViewRoom);
                            break;
                        case "403":
                            Log.v(mTag, "403");
                            mCallback.onFail(QuavonexAPICallback.onFailViewRoom);
                            break;
                        case "500" :
                            Log.v(mTag,"500");
                            mCallback.onFail(QuavonexAPICallback.onFailViewRoom);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //********************** Place Group API **********************//

    public void addPlaceGroup(String officeName, String thumbnail){
        // Success is only announced. The cached placeGroups is not updated until listPlaceGroup
        // runs again.
        API_Resources.addPlaceGroup(mAQuery, SPUtils.getString(mContext, "USERID"), officeName, thumbnail, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    switch (json.getString("resCode")) {
                        case "200":
                            mCallback.onSuccess(QuavonexAPICallback.onAddPlace);
                            break;
                        case "401" :
                            Log.v(mTag,"401");
                            break;
                        case "403" :
                            Log.v(mTag,"403");
                            break;
                        case "500" :
                            Log.v(mTag,"500");
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * On success the deleted group stays in placeGroups until the next listPlaceGroup.
     */
    public void deletePlaceGroup(String placeGroupid){
        API_Resources.deletePlaceGroup(mAQuery, SPUtils.getString(mContext, "USERID"), placeGroupid, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    switch (json.getString("resCode")){
                        case "200" :
                            mCallback.onSuccess(QuavonexAPICallback.onDeletePlace);
                            Log.v(mTag,json.getString("resData"));
                            break;
                        case "401" :
                            Log.v(mTag,"401");
                            break;
                        case "403" :
                            Log.v(mTag,"403");
                            break;
                        case "500" :
                            Log.v(mTag,"500");
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Loads every place group, replaces the shared list, and then fetches any thumbnail that is
     * not cached yet.
     */
    public void listPlaceGroup(){
        API_Resources.listPlaceGroup(mAQuery, SPUtils.getString(mContext, "USERID"), new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {

                    Log.v("status",status.getMessage());

                    switch (json.getString("resCode")){
                        case "200" :

                            Log.v(mTag, json.getString("resData"));

                            // A missing key in any row throws, aborting the whole reply. The old
                            // list is then kept, and no event or download happens.
                            JSONArray places = new JSONArray(json.getString("resData"));
                            ArrayList<PlaceGroup> tempPlaceGroup = new ArrayList<>();

                            for (int i = 0; i < places.length(); i++) {
                                JSONObject object = places.getJSONObject(i);

                                String id = object.getString("id");
                                String name = object.getString("name");
                                String modify_time = object.getString("thumbnail_modify_time");

                                PlaceGroup tempPlace = new PlaceGroup(id, name, modify_time);

                                tempPlaceGroup.add(tempPlace);
                            }

                            // The new list replaces whatever was there, so the object created for
                            // the null case is dropped straight away.
                            if(placeGroups==null)
                                placeGroups = new ArrayList<>();
                            placeGroups = tempPlaceGroup;
                            // Reported before the thumbnail downloads begin. Each group picture
                            // arrives later through its own onViewPlace event.
                            mCallback.onSuccess(QuavonexAPICallback.onListPlace);

                            // downloadImage
                            for (PlaceGroup place:placeGroups) {
                                // Groups with no thumbnail time, either absent or the text "null",
                                // have no picture to fetch and are skipped.
                                if (place!=null&&place.getId()!=null&&place.getThumbnail_modify_time()!=null&& !place.getThumbnail_modify_time().equals("null")){
                                    File f = new File(place.getImagePath());

                                    if (!f.exists()){
                                        // One request per group whose cache file is absent. A file
                                        // already on disk under the current path is reused without
                                        // a download.
                                        viewPlaceGroup(place.getId());
                                    }
                                }
                            }
                            break;
                        case "401" :
                            Log.v(mTag,"401");
                            break;
                        case "403" :
                            Log.v(mTag,"403");
                            break;
                        case "500" :
                            Log.v(mTag,"500");
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Only the event is reported. The cached group keeps its old name and thumbnail time until
     * listPlaceGroup runs again.
     */
    public void updatePlaceGroup(String placeGroupId, String _name, String _thumbnail){
        API_Resources.updatePlaceGroup(mAQuery, SPUtils.getString(mContext, "USERID"), placeGroupId, _name, _thumbnail, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                try {
                    switch (json.getString("resCode")) {
                        case "200":
                            mCallback.onSuccess(QuavonexAPICallback.onUpdatePlace);
                            break;
                        case "401" :
                            Log.v(mTag,"401");
                            break;
                        case "403" :
                            Log.v(mTag,"403");
                            break;
                        case "500" :
                            Log.v(mTag,"500");
                            break;
                    }
                }catch (Exception e){e.printStackTrace();}

            }
        });
    }

    /**
     * The parameter hides the static placeGroups. Only the given list is sent, and the cached
     * list's order is not changed here.
     */
    public void updatePlaceGroupOrder(ArrayList<PlaceGroup> placeGroups){
        API_Resources.updatePlaceGroupOrder(mAQuery, SPUtils.getString(mContext, "USERID"), placeGroups, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                try {
                    switch (json.getString("resCode")){
                        case "200":
                            mCallback.onSuccess(QuavonexAPICallback.onUpdatePlaceOrder);
                            break;
                        case "401" :
                            Log.v(mTag, "401");
                            break;
                        case "403":
                            Log.v(mTag, "403");
                            break;
                        case "500" :
                            Log.v(mTag,"500");
                            break;
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        });
    }


    /**
     * Fetches one group and caches its picture in the background. The return value is null in
     * every case; the outcome arrives only as onViewPlace.
     */
    public String viewPlaceGroup( final String placeGroupid){

        API_Resources.viewPlaceGroup(mAQuery, SPUtils.getString(mContext, "USERID") , placeGroupid, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, final JSONObject json, AjaxStatus status) {
                try {
                    switch (json.getString("resCode")){
                        case "200" :

                            // Decode the base64 thumbnail and cache it on disk in the background
                            new AsyncTask<String, String, String>() {
                                @Override
                                protected String doInBackground(String... params) {
                                    try {

                                        // Creates the cache folder on first use, so that the file
                                        // can be opened inside it.
                                        File f = new File(PlaceGroup.CACHE_PATH);
                                        if (!f.exists()) {
                                            f.mkdirs();
                                            Log.v("make dir", "make dir");
                                            Log.v("imagePath", f.getAbsolutePath());
                                        }

                                        OutputStream output = null;
                                        try {
                                            String data = json.getJSONObject("resData").getString("thumbnail");

                                            if (data!=null){

                                                try {

                                                    Log.v("base64", data);
                                                    byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
                                                    String bufferedString = new String(decodedString);
                                                    Log.v("decode",bufferedString);

                                                    // The path comes from the cached group, so
                                                    // placeGroups must already hold this id. Otherwise
                                                    // the lookup throws into the catch, and nothing is
                                                    // written.
                                                    output = new FileOutputStream(getPlaceByID(placeGroupid).getImagePath());
                                                    output.write(decodedString);
                                                    output.flush();

                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                } finally {
                                                    if (output != null)
                                                        output.close();
                                                }
                                            }
                                        }catch (Exception e){e.printStackTrace();}
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            }.execute();

                            // Sent right after the task starts, so the image file may not exist
                            // yet when the listener runs. Error codes are only logged, with no
                            // onFail.
                            mCallback.onSuccess(QuavonexAPICallback.onViewPlace);
                            break;
                        case "401" :
                            Log.v(mTag, "401");
                            break;
                        case "403":
                            Log.v(mTag, "403");
                            break;
                        case "500" :
                            Log.v(mTag,"500");
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return null;
    }

    /**
     * Linear search of the shared placeGroups that returns the first id match, or null. It throws
     * if listPlaceGroup has never filled the list.
     */
    public PlaceGroup getPlaceByID (String groupID) {
        Iterator<PlaceGroup> iterator = placeGroups.iterator();

        while (iterator.hasNext()) {
            PlaceGroup group = iterator.next();
            if (group.getId().equals(groupID))
                return group;
        }

        return null;
    }

    /**
     * Never returns null. When nothing is loaded, it returns a fresh empty list that is not
     * stored, so items added to it are lost.
     */
    public ArrayList<PlaceGroup> getPlaceGroups(){
        if (placeGroups!=null)
            return placeGroups;
        return new ArrayList<>();
    }

    /**
     * Linear search of the shared placeGroupRooms. It returns null when no room matches, and it
     * throws if the list was never loaded.
     */
    public PlaceGroupRoom getRoomById(String roomId){
        Iterator<PlaceGroupRoom> iterator = placeGroupRooms.iterator();

        while (iterator.hasNext()) {
            PlaceGroupRoom room = iterator.next();
            if (room.getId().equals(roomId))
                return room;
        }

        return null;
    }

    /**
     * Never returns null. The empty list returned before any load is not kept, so changes made to
     * it go nowhere.
     */
    public ArrayList<PlaceGroupRoom> getRooms(){
        if (placeGroupRooms!=null)
            return placeGroupRooms;
        return new ArrayList<>();
    }

    //********************** Scene API **********************//

    public void createScene(String name,String icon){
        // Passes icon before name to API_Resources, the reverse of this method's own parameter
        // order. The attached progress dialog comes from LoadingDialog and is tied to this
        // request.
        API_Resources.createScene(mAQuery, SPUtils.getString(mContext, "USERID"), icon, name, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);

                Log.v("createScene","" + json);

                try {
                    switch (json.getString("resCode")){
                        case "200":
                            // Hands the new scene's resData to the listener. The shared scenes
                            // list is not updated here.
                            mCallback.onSuccessWithJson(QuavonexAPICallback.onCreateScene,json.getJSONObject("resData"));
                            break;
                        case "403":
                            Log.v("createScene", "403");
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.progress(LoadingDialog.Create(mContext)));

    }

    /**
     * Unlike most calls here, every non-"200" code reaches onFail. Only a reply that cannot be
     * read, or a parse error, stays silent.
     */
    public void listScene(){
        API_Resources.listScene(mAQuery, SPUtils.getString(mContext, "USERID"), new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);

                try {

                    switch (json.getString("resCode")){
                        case "200":
                            Log.v("object","" + json.toString());
                            // Each scene needs id, name and icon. A row missing one aborts the
                            // parse and keeps the old scenes list.
                            JSONArray scenesObj = new JSONArray(json.getString("resData"));
                            ArrayList <Scene> tempScene = new ArrayList<>();

                            for (int i = 0 ; i < scenesObj.length() ; i++ ) {
                                JSONObject sceneObj = scenesObj.getJSONObject(i);

                                Scene temp = new Scene(
                                        sceneObj.getString("id"),
                                        sceneObj.getString("name"),
                                        sceneObj.getString("icon")
                                );

                                tempScene.add(temp);
                            }

                            // Replaces the list object. A reference taken earlier from
                            // getSceneList keeps pointing to the old list.
                            scenes = tempScene;
                            Log.v("scenes size","" + scenes.size());
                            mCallback.onSuccess(QuavonexAPICallback.onListScene);
                            break;
                        case "403":
                            Log.v("listScene", "403");
                            mCallback.onFail(QuavonexAPICallback.onFailListScene);
                            break;
                        default:
                            mCallback.onFail(QuavonexAPICallback.onFailListScene);
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    public void viewScene(String scene_id ){
        API_Resources.viewScene(mAQuery, SPUtils.getString(mContext, "USERID"), scene_id, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);

                try {
                    switch (json.getString("resCode")) {
                        case "200":

                            Log.v("viewScene", json.toString());
                            // A JSON null resData sends no event, so a listener waiting for
                            // onViewScene will not hear back for that scene.
                            if (!json.isNull("resData"))
                                mCallback.onSuccessWithJson(QuavonexAPICallback.onViewScene, json.getJSONObject("resData"));
                            break;
                        // A 403 reply is dropped without a log or an event.
                        case "403":

                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports the server's resData for the updated scene. The cached scenes list is left as it
     * was.
     */
    public void updateScene(String scene_id, String _name, String _icon){
        API_Resources.updateScene(mAQuery, SPUtils.getString(mContext, "USERID"), scene_id , _name, _icon, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);

                try{
                    Log.v("object", json.toString());

                    switch (json.getString("resCode")){
                        case "200":
                            mCallback.onSuccessWithJson(QuavonexAPICallback.onUpdateScene, json.getJSONObject("resData"));
                            break;
                        case "403":
                            Log.v("updateScene", "403");
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the given order. The shared scenes list is not reordered, so it keeps its old order
     * until listScene runs again.
     */
    public void updateSceneOrder(ArrayList<Scene> _scenes){
        API_Resources.updateSceneOrder(mAQuery, SPUtils.getString(mContext, "USERID"), _scenes, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                try{

                    Log.v("updateSceneOrder", json.toString());

                    switch (json.getString("resCode")){
                        case "200":
                            mCallback.onSuccess(QuavonexAPICallback.onUpdateSceneOrder);
                            break;
                        case "403":
                            Log.v("updateSceneOrder", "403");
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the event is reported. Neither the new action nor the reply data is stored here.
     */
    public void createSceneAction(String scene_id, String device_id , String action){
        API_Resources.createSceneAction(mAQuery, SPUtils.getString(mContext, "USERID"), scene_id, device_id,action, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);

                try {
                    Log.v("createAction",json.toString());
                    switch (json.getString("resCode")){
                        case "200":
                            mCallback.onSuccess(QuavonexAPICallback.onCreateAction);
                            break;
                        case "403":
                            Log.v("createAction","403");
                            break;
                    }
                } catch (Exception e ){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The reply is logged for both "200" and "403", but only "200" reaches the listener.
     */
    public void updateSceneAction(String scene_id,String  action_id, String action ){
        API_Resources.updateSceneAction(mAQuery, SPUtils.getString(mContext, "USERID"), scene_id, action_id, action, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);

                try {
                    switch (json.getString("resCode")) {
                        case "200":
                            Log.v("updateSceneAction", json.toString());
                            mCallback.onSuccess(QuavonexAPICallback.onUpdateAction);
                            break;
                        case "403":
                            Log.v("updateSceneAction", json.toString());
                            break;
                    }
                }  catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates and stores an empty list on first use, so callers always get the shared object.
     * listScene later swaps in a new one.
     */
    public static ArrayList<Scene> getSceneList (){

        if (scenes==null){
            scenes = new ArrayList<>();
        }

        return scenes;
    }

    /**
     * Returns null both when no scenes are loaded and when no id matches.
     */
    public Scene getSceneById(String Id){

        if (scenes!=null){
            for (Scene scene:scenes) {
                if (scene.getId().equals(Id))
                    return scene;
            }
        }
        return null;
    }

    /**
     * Stores the given list itself, so later edits made by the caller show through
     * getSceneActions.
     */
    public void setSceneActions (ArrayList<SceneAction> actions) {
        sceneActions = actions;
    }

    /**
     * May return null, because nothing sets the list except setSceneActions.
     */
    public ArrayList<SceneAction> getSceneActions () {
        return sceneActions;
    }

    /**
     * Clears the selection mark on every cached room. It needs placeGroupRooms loaded, or the loop
     * throws.
     */
    public void clearPlaceGroupRoomFlag(){
        for (PlaceGroupRoom room : placeGroupRooms)
            room.setSelected(false);
    }

    /**
     * Clears every cached scene's selection mark. It needs scenes set by listScene or getSceneList
     * first.
     */
    public void clearSceneFlag(){
        for (Scene scene: scenes)
            scene.setSelected(false);
    }
}
