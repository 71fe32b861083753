/*
 * Wraps a smart-home HTTP backend for an Android app, together with a few local network checks and
 * one helper for reading its JSON replies. Most methods follow one pattern: build a URL on a fixed
 * host, put the request fields into a HashMap of strings, give the caller's AjaxCallback a
 * 10-second timeout, and pass everything to AQuery.ajax, which runs the request asynchronously and
 * delivers the parsed JSONObject to that callback. No method returns the server's answer directly,
 * so results and failures only reach the caller through the callback. checkSuccess is the
 * reply-side counterpart: it treats the resCode field of the JSON envelope as the success flag.
 * Shared state lives outside the class, in the static fields of Common (user id, app id, API keys)
 * and in AjaxCallback's global timeout, which setTimeout and isOnline change for every later
 * request.
 */
package hk.com.quavonex.netzhome.common;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.PlaceGroup;
import hk.com.quavonex.netzhome.Model.PlaceGroupRoom;
import hk.com.quavonex.netzhome.Model.Scene;
import hk.com.quavonex.netzhome.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state, and every member a caller uses is static, so the public constructor
 * only allows an instance that carries nothing.
 */
public class API_Resources {
    /**
     * Server result codes are kept as strings because checkSuccess compares them with equals
     * against the resCode value. Only CODE_SUCCESS is checked in this class; the error codes are
     * there for callers that inspect resCode themselves.
     */
    public static final String CODE_ERROR_401 = "401";
    public static final String CODE_ERROR_403 = "403";
    public static final String CODE_ERROR_422 = "422";
    public static final String CODE_ERROR_500 = "500";
    public static final String CODE_ERROR_429 = "429";
    public static final String CODE_SUCCESS = "200";
    /**
     * Because this constant is false, each ternary that builds a URL below takes its second path,
     * for example "/smart/place_group/add" rather than "/site/api/place_group/add". Setting it to
     * true changes only those ternary-built URLs. The methods that write out a full URL as a
     * literal ignore it.
     */
    private static final boolean isPWSession = false;
    /**
     * Applied per request through callback.timeout, in milliseconds, so each call that sets it
     * waits up to 10 seconds. This is separate from the global value set by setTimeout.
     */
    private static final int REQUEST_TIMEOUT = 10000;
    /**
     * Keys of the response envelope the server wraps around each reply: the payload, the status
     * code compared by checkSuccess, and the message text that checkSuccess puts into its
     * exception.
     */
    public static final String INDEX_DATA = "resData";
    public static final String INDEX_CODE = "resCode";
    public static final String INDEX_MSG = "resMessage";

    /**
     * Mode names as plain strings. updateUserMode accepts any String for its mode, so nothing here
     * limits callers to these four values.
     */
    public static final String USER_MODE_OFF = "OFF";
    public static final String USER_MODE_SILENT = "SILENT";
    public static final String USER_MODE_SAFE = "SAFE";
    public static final String USER_MODE_ALERT = "ALERT";

    private final String TAG = "response";

    public API_Resources() {
    }

    /**
     * Changes AjaxCallback's static default timeout, so it affects every later request that does
     * not set its own value. Most request methods below override it per callback with
     * REQUEST_TIMEOUT.
     */
    public static void setTimeout(int timeout) {
        AjaxCallback.setTimeout(timeout);
    }

    /**
     * Reports whether the active network is connected or still connecting. It only looks at the
     * device's connection state and does not contact the server.
     */
    public static boolean isOnline(Context context) {
        boolean _isOnline = false;
        // As a side effect, every call lowers the global AjaxCallback timeout to 5000 ms. Requests
        // that do not set their own timeout, such as wpSetControl and BindCameraUDID, then use
        // this value.
        setTimeout(5000);
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            // A null NetworkInfo means there is no active network at all, so the result is false
            // without checking connection state. Because isConnectedOrConnecting is used, a link
            // that is still being set up already counts as online.
            _isOnline = (netInfo != null && netInfo.isConnectedOrConnecting());
        } catch (Exception e) {
            // Any failure while querying the system service is shown to the user as a short toast,
            // and the method still returns false.
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        return _isOnline == true;
    }

    /**
     * Checks the Wi-Fi interface specifically, whatever network is currently active. When Wi-Fi is
     * down it shows the network_not_connected toast before returning false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if(!mWifi.isConnected())
            Toast.makeText(context, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
        // isConnected is read a second time here instead of reusing the earlier check, so in
        // principle the value returned can differ from the one that decided whether to show the
        // toast.
        return mWifi.isConnected();
    }

    /**
     * Returns false only when the reply is null. For a non-null reply it either returns true or
     * throws, so callers must catch JSONException to see a server error. Example:
     * {"resCode":"200",...} gives true, while {"resCode":"422","resMessage":"bad input"} throws a
     * JSONException whose message is "bad input".
     */
    public static boolean checkSuccess(JSONObject jsonObject) throws JSONException {
        boolean isSuccess = false;
        if (jsonObject == null) {
            isSuccess = false;
        } else {
            Log.i("Json return : ", jsonObject.toString());
            // The equals test needs resCode to be exactly the String "200". If the key is missing,
            // JSONObject.get throws a JSONException before any comparison is made, so a reply with
            // no resCode also ends in an exception.
            if (!jsonObject.get(INDEX_CODE).equals(CODE_SUCCESS)) {
                Log.d(API_Resources.class.getSimpleName(), jsonObject.toString());
                // getString throws its own JSONException if resMessage is missing, and in that
                // case the server's code never reaches the caller's message.
                throw new JSONException(jsonObject.getString(INDEX_MSG));
            } else
                isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Creates a place group for the user. name and thumbnail go to the server exactly as passed,
     * with no checks or encoding done here.
     */
    public static void addPlaceGroup(AQuery aq, String userId, String name, String thumbnail, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/place_group/add" : "/smart/place_group/add"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("name", name);
        params.put("thumbnail", thumbnail);

        Log.d("AddPlaceGroup", requestUrl);
        // The logged values come out in HashMap iteration order, not in the order they were put,
        // so the log line cannot be read positionally against the field names.
        Log.d("AddPlaceGroup", Arrays.toString(params.values().toArray()));

        // Must run before aq.ajax, because the timeout is read from the callback when the request
        // is started.
        callback.timeout(REQUEST_TIMEOUT);
        // Returns at once. The reply, or a timeout or failure, comes back later on the callback,
        // which can pass the JSONObject to checkSuccess.
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Deletes one place group, identified by id, on behalf of userId.
     */
    public static void deletePlaceGroup(AQuery aq, String userId, String id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/place_group/delete" : "/smart/place_group/delete"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("id", id);

        Log.d("DeletePlaceGroup", requestUrl);
        Log.d("DeletePlaceGroup", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Asks for all place groups of the user. The list comes back inside the JSON reply given to
     * the callback.
     */
    public static void listPlaceGroup(AQuery aq, String userId, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/place_group/list" : "/smart/place_group/list"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        Log.d("ListPlaceGroup", requestUrl);
        Log.d("ListPlaceGroup", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends the full set of editable fields together with the id. The expand=thumbnail query asks
     * the server to include the thumbnail in its reply.
     */
    public static void updatePlaceGroup(AQuery aq, String userId, String id, String name, String thumbnail, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/place_group/update?expand=thumbnail" : "/smart/place_group/update?expand=thumbnail"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("id", id);
        params.put("name", name);
        params.put("thumbnail", thumbnail);


        Log.d("UpdatePlaceGroup", requestUrl);
        Log.d("UpdatePlaceGroup", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Fetches one place group. The expand=thumbnail query is part of the URL, while userId and id
     * travel as request parameters.
     */
    public static void viewPlaceGroup(AQuery aq, String userId, String id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/place_group/view?expand=thumbnail" : "/smart/place_group/view?expand=thumbnail"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("id", id);

        Log.d("ViewPlaceGroup", requestUrl);
        Log.d("ViewPlaceGroup", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);

    }

    /**
     * Sends the group ids in reverse list order: the last element of items becomes items[0].
     */
    public static void updatePlaceGroupOrder(AQuery aq, String userId, ArrayList<PlaceGroup> items, AjaxCallback<JSONObject> callback){
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/reorder-items?type=PLACEGROUP" : "/user/reorder-items?type=PLACEGROUP"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        // For items [A, B, C] the loop puts items[0]=C, items[1]=B and items[2]=A. An empty list
        // sends only userId.
        for (int i = 0; i < items.size(); i++) {
            params.put("items[" + i + "]", items.get(items.size() - i - 1).getId());
        }

        // The log tag is shared with viewPlaceGroup, so these entries are mixed with view requests
        // when the log is filtered by tag.
        Log.d("ViewPlaceGroup", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Creates a room inside the place group given by place_group_id. type, thumbnail and
     * notification_mode are passed through unchanged.
     */
    public static void addPlaceGroupRoom(AQuery aq, String place_group_id, String userId, String name, String type, String thumbnail, String notification_mode, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/place_group_room/add?expand=thumnbail" : "/smart/place_group_room/add?expand=thumnbail"));

        Map<String, String> params = new HashMap<>();
        params.put("place_group_id", place_group_id);
        params.put("userId", userId);
        params.put("name", name);
        params.put("type", type);
        params.put("thumbnail", thumbnail);
        params.put("notification_mode", notification_mode);

        Log.d("AddPlaceGroupRoom", requestUrl);
        Log.d("AddPlaceGroupRoom", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Deletes several rooms in one request, sending each id as an indexed field in list order.
     */
    public static void deletePlaceGroupRoom(AQuery aq, String place_group_id, String userId, ArrayList<String> id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/place_group_room/delete" : "/smart/place_group_room/delete"));

        Map<String, String> params = new HashMap<>();
        params.put("place_group_id", place_group_id);
        params.put("userId", userId);
        // For id ["r1", "r2"] the map gets id[0]=r1 and id[1]=r2. An empty list still sends the
        // request, with only place_group_id and userId.
        for (int i = 0; i < id.size(); i++) {
            params.put("id[" + i + "]", id.get(i));
        }

        Log.d("DeletePlaceGroupRoom", requestUrl);
        Log.d("DeletePlaceGroupRoom", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);


    }

    /**
     * Lists the rooms of one place group for the user.
     */
    public static void listPlaceGroupRoom(AQuery aq, String place_group_id, String userId, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/place_group_room/list" : "/smart/place_group_room/list"));
        Map<String, String> params = new HashMap<>();
        params.put("place_group_id", place_group_id);
        params.put("userId", userId);

        Log.d("ListPlaceGroupRoom", requestUrl);
        Log.d("ListPlaceGroupRoom", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);


    }

    /**
     * Unlike addPlaceGroupRoom, the user id is the first argument here. Every field is sent, so
     * the caller must pass the current values of fields it does not mean to change.
     */
    public static void updatePlaceGroupRoom(AQuery aq, String userId, String placeGroupId, String id, String name, String type, String thumbnail, String notification_mode, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/place_group_room/update?expand=thumnbail" : "/smart/place_group_room/update?expand=thumnbail"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("id", id);
        params.put("name", name);
        params.put("type", type);
        params.put("thumbnail", thumbnail);
        params.put("notification_mode", notification_mode);
        params.put("place_group_id", placeGroupId);

        Log.d("UpdatePlaceGroupRoom", requestUrl);
        Log.d("UpdatePlaceGroupRoom", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Reorders the rooms of one place group, with ids sent in reverse list order just as in
     * updatePlaceGroupOrder.
     */
    public static void updatePlaceGroupRoomOrder(AQuery aq, String userId, String placeGroupId, ArrayList<PlaceGroupRoom> items, AjaxCallback<JSONObject> callback){
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/reorder-items?type=PLACEGROUPROOM" : "/user/reorder-items?type=PLACEGROUPROOM"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        // Under the key "id" this request carries the place group's id, not a room id.
        params.put("id", placeGroupId);

        for (int i = 0; i < items.size(); i++) {
            // For each i from 0 to size−1, size−i−1 ranges from size−1 down to 0. The test
            // therefore passes for every index, and each room is sent.
            if((items.size() - i - 1) >= 0)
                params.put("items[" + i + "]", items.get(items.size() - i - 1).getId());
        }

        Log.d("UpdateRoomOrder", requestUrl);
        Log.d("UpdateRoomOrder", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Fetches one room of a place group, asking the server to include its thumbnail.
     */
    public static void viewPlaceGroupRoom(AQuery aq, String place_group_id, String userId, String id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/place_group_room/view?expand=thumbnail" : "/smart/place_group_room/view?expand=thumbnail"));

        Map<String, String> params = new HashMap<>();
        params.put("place_group_id", place_group_id);
        params.put("userId", userId);
        params.put("id", id);

        Log.d("ViewPlaceGroupRoom", requestUrl);
        Log.d("ViewPlaceGroupRoom", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends the same URL and fields as viewPlaceGroupRoom and differs only in writing nothing to
     * the log.
     */
    public static void viewPlaceGroupRoomWithoutThumbnail(AQuery aq, String place_group_id, String userId, String id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/place_group_room/view?expand=thumbnail" : "/smart/place_group_room/view?expand=thumbnail"));

        Map<String, String> params = new HashMap<>();
        params.put("place_group_id", place_group_id);
        params.put("userId", userId);
        params.put("id", id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * devices is a single string sent as userdevice_ids, so any joining of several ids has to be
     * done by the caller. The action=POWER query picks the operation, and value carries the
     * setting for it.
     */
    public static void multiControl_Power(AQuery aq, String devices, String userId, String value, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/multi-device-control?action=POWER" : "/smart/device/multi-device-control?action=POWER"));

        Map<String, String> params = new HashMap<>();
        params.put("userdevice_ids", devices);
        params.put("userId", userId);
        params.put("value", value);

        Log.d("multiControl_Power", requestUrl);
        Log.d("multiControl_Power", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Same request shape as multiControl_Power, with action=LIGHT_COLOR. The format of value is
     * whatever the caller and server agree on.
     */
    public static void multiControl_Light_Color(AQuery aq, String devices, String userId, String value, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/multi-device-control?action=LIGHT_COLOR" : "/smart/device/multi-device-control?action=LIGHT_COLOR"));

        Map<String, String> params = new HashMap<>();
        params.put("userdevice_ids", devices);
        params.put("userId", userId);
        params.put("value", value);

        Log.d("multiControl_Light", requestUrl);
        Log.d("multiControl_Light", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Same shape again, with action=NOTIFICATION, so the "mode" here is sent as a notification
     * action.
     */
    public static void multiControl_Mode(AQuery aq, String devices, String userId, String value, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/multi-device-control?action=NOTIFICATION" : "/smart/device/multi-device-control?action=NOTIFICATION"));

        Map<String, String> params = new HashMap<>();
        params.put("userdevice_ids", devices);
        params.put("userId", userId);
        params.put("value", value);

        Log.d("multiControl_Mode", requestUrl);
        Log.d("multiControl_Mode", Arrays.toString(params.values().toArray()));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Asks the server to resend the activation email. The app id comes from Common.AppID, which
     * must be set before this call.
     */
    public static void resendActivationEmail(AQuery aq, String email, AjaxCallback<JSONObject> callback){
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/resendActivation" : "/smart/user/resendActivation"));
        Map<String, String> params = new HashMap<>();
        params.put("appId", Common.AppID);
        params.put("email", email);

        callback.timeout(REQUEST_TIMEOUT);

        // The logged text joins URL, app id and email with no separators between them.
        Log.v("request", requestUrl + Common.AppID + email);

        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }
    /**
     * The platform is fixed to "A". Both the old and the new push token are sent so the server can
     * swap one for the other.
     */
    public static void updateUserToken(AQuery aq, String userId, String newToken, String oldToken, AjaxCallback<JSONObject> callback){

        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/updateToken" : "/smart/user/updateToken"));
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("platform", "A");
        params.put("old_token", oldToken);
        params.put("new_token", newToken);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);

    }

    /**
     * Sends the credentials together with three app-wide values read from Common. The caller
     * supplies the push token and platform here, while updateUserToken fixes the platform itself.
     */
    public static void Login(AQuery aq, String username, String password, String token, String platform, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/login" : "/smart/user/login"));
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("appId", Common.AppID);
        params.put("password", password);
        params.put("token", token);
        params.put("platform", platform);
        params.put("operation_type", Common.operation_type);
        params.put("api_key_index", Common.api_key_index);

        Log.d("path", requestUrl);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * The username argument is sent under the key "email", so the server treats it as an email
     * address.
     */
    public static void Register(AQuery aq, String username, String password, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/regist" : "/smart/user/regist"));
        Map<String, String> params = new HashMap<>();
        params.put("email", username);
        params.put("password", password);
        params.put("appId", Common.AppID);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    public static void updateDeviceThumbnail(AQuery aq, String user_id, String device_id, File thumbnail_data, AjaxCallback<JSONObject> callback) {
    }

    /**
     * Turns the boolean into the words the server expects: true sends "ENABLE" and false sends
     * "DISABLE".
     */
    public static void setLocalAlarm(AQuery aq, String userId, String deviceID, boolean localAlarm, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/setlocalalarm" : "/smart/device/setlocalalarm"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", deviceID);
        params.put("localalarm", localAlarm ? "ENABLE" : "DISABLE");

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Lists every device bound to the user.
     */
    public static void listDevice(AQuery aq, String user_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/deviceList" : "/smart/device/deviceList"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", user_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Fetches one device's details. The expand query asks for the fever-data collections of the
     * device and of its sub-devices in the same reply.
     */
    public static void viewDevice(AQuery aq, String user_id, String device_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/getDeviceDetails?expand=subDevicesFeverData,deviceFeverData" : "/smart/device/getDeviceDetails?expand=subDevicesFeverData,deviceFeverData"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", user_id);
        params.put("deviceId", device_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Posts to the shared deviceCmd endpoint, and the fields present tell the server what to
     * change. Here only "title" is added to the user and device ids.
     */
    public static void updateDeviceTitle(AQuery aq, String userId, String device_id, String title, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/deviceCmd" : "/smart/device/deviceCmd"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", device_id);
        params.put("title", title);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends place_group_room_id as an empty string on the deviceCmd endpoint, which is the only
     * difference from setDeviceRoomId.
     */
    public static void deleteDeviceRoomId(AQuery aq, String userId, String device_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/deviceCmd" : "/smart/device/deviceCmd"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", device_id);
        params.put("place_group_room_id", "");

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Another deviceCmd call, carrying only the dst field besides the ids. The dst string is
     * passed through unchanged.
     */
    public static void setDeviceDST(AQuery aq, String userId, String device_id, String dst, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/deviceCmd" : "/smart/device/deviceCmd"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", device_id);
        params.put("dst", dst);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Assigns a device to a room through deviceCmd. updateDeviceRoomId at the end of the class
     * sends the same URL and fields.
     */
    public static void setDeviceRoomId(AQuery aq, String userId, String device_id, String roomId, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/deviceCmd" : "/smart/device/deviceCmd"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", device_id);
        params.put("place_group_room_id", roomId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Writes one key and value pair through commandCodeValueUpdate. The caller chooses the key,
     * unlike setDeviceTimeZone and SetWLValue, which fix it.
     */
    public static void setDeviceSensitivity(AQuery aq, String userId, String device_id, String key, String value, AjaxCallback<JSONObject> callback) {

        String requestUrl = ("https://app.smarthome.example" + 	(isPWSession ?  "/site/api/device/commandCodeValueUpdate" : "/smart/device/commandCodeValueUpdate"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", device_id);
        params.put("key", key);
        params.put("value", value);


        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Turns the boolean into the command word: true sends cmd=ON and false sends cmd=OFF.
     */
    public static void updateDeviceState(AQuery aq, String userId, String device_id, boolean state, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/deviceCmd" : "/smart/device/deviceCmd"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", device_id);
        params.put("cmd", (state ? "ON" : "OFF"));

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * The only device request here that sends no userId. The device id alone selects the history.
     */
    public static void listDeviceHistory(AQuery aq, String device_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/deviceHist" : "/smart/device/deviceHist"));

        Map<String, String> params = new HashMap<>();
        params.put("deviceId", device_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Joins the ids with commas and no trailing comma into one field. Example: ["7", "9", "12"]
     * gives "7,9,12", a single id gives just that id, and an empty array sends an empty string.
     */
    public static void updateDeviceOrdering(AQuery aq, String userId, String[] device_ids, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/deviceSeq" : "/smart/device/deviceSeq"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        String device_ids_str = "";
        for (int i = 0; i < device_ids.length; i++) {
            // Builds the string by repeated concatenation, which makes a new String on each pass.
            // That only matters for very long id lists.
            device_ids_str += device_ids[i];
            if (i != (device_ids.length - 1))
                device_ids_str += ",";
        }
        params.put("deviceId", device_ids_str);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends only the user id to resetChange. The server decides which device change flags are
     * cleared.
     */
    public static void updateAllDevicesChange(AQuery aq, String userId, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/resetChange" : "/smart/device/resetChange"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Uses the same user/update URL as setUserNickName. With no nickname field present, the
     * request only reads the user's information.
     */
    public static void getUserInformation(AQuery aq, String userId, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/update" : "/smart/user/update"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Adding the nickname field is what turns the user/update request into a change.
     */
    public static void setUserNickName(AQuery aq, String userId, String _nickname, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/update" : "/smart/user/update"));
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("nickname", _nickname);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Unbinds a single device through deviceUnbind. deleteMultiDevice below uses a different
     * endpoint and takes ids as one string.
     */
    public static void deleteDevice(AQuery aq, String userId, String device_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/deviceUnbind" : "/smart/device/deviceUnbind"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", device_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * device_ids is sent as one string under userdevice_ids, so the caller decides how several ids
     * are joined.
     */
    public static void deleteMultiDevice(AQuery aq, String userId, String device_ids, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/delete" : "/smart/device/delete"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("userdevice_ids", device_ids);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Creates a floor with the given title. The new floor's identifier comes back in the reply.
     */
    public static void createFloorPlan(AQuery aq, String userId, String title, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/newFloor" : "/smart/plan/newFloor"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("title", title);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Makes the same getFloorPlan request as listFloorPlanDevices but fixes floor to the string
     * "-1" instead of taking it from the caller.
     */
    public static void listFloorPlanUnusedDevices(AQuery aq, String userId, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/getFloorPlan" : "/smart/plan/getFloorPlan"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("floor", "-1");

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Lists the devices placed on the given floor.
     */
    public static void listFloorPlanDevices(AQuery aq, String userId, String floor, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/getFloorPlan" : "/smart/plan/getFloorPlan"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("floor", floor);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Removes one device from the floor plan, identified by device id alone with no floor field.
     */
    public static void deleteFloorPlanDevice(AQuery aq, String userId, String device_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/removeFloorPlan" : "/smart/plan/removeFloorPlan"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", device_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends only the floor id to setFloorDeviceStatus. Any per-device status data has to be known
     * to the server already.
     */
    public static void updateFloorPlanDevices(AQuery aq, String userId, String floor_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/setFloorDeviceStatus" : "/smart/plan/setFloorDeviceStatus"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("floor", floor_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Renames a floor. Note the key "floor", whereas deleteFloorPlan and deleteFloorPlanIcons send
     * the floor under "floorId".
     */
    public static void updateFloorPlanTitle(AQuery aq, String userId, String floor, String title, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/setFloorplanTitle" : "/smart/plan/setFloorplanTitle"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("floor", floor);
        params.put("title", title);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Lists the floor titles of the user.
     */
    public static void listFloorPlanTitle(AQuery aq, String userId, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/getFloorplanTitle" : "/smart/plan/getFloorplanTitle"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Saves an icon on a floor, encoding the point as "x" + "x" + "y". Example: Point(120, 45) is
     * sent as "120x45". A null position would throw NullPointerException before any request is
     * made.
     */
    public static void createFloorPlanIcon(AQuery aq, String userId, String id, String icon, String floor, Point position, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/saveIcon" : "/smart/plan/saveIcon"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("id", id);
        params.put("icon", icon);
        params.put("floor", floor);
        params.put("position", position.x + "x" + position.y);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Deletes a floor, sending its id under the key "floorId".
     */
    public static void deleteFloorPlan(AQuery aq, String userId, String floor_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/delFloor" : "/smart/plan/delFloor"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("floorId", floor_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Removes one icon by its id, without naming a floor.
     */
    public static void deleteFloorPlanIcon(AQuery aq, String userId, String icon_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/removeIcon" : "/smart/plan/removeIcon"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("id", icon_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Clears all icons of a floor, again using the key "floorId".
     */
    public static void deleteFloorPlanIcons(AQuery aq, String userId, String floor, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/delFloorIcons" : "/smart/plan/delFloorIcons"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("floorId", floor);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);

    }

    /**
     * Lists the icons of one floor, using the key "floor".
     */
    public static void listFloorPlanIcons(AQuery aq, String userId, String floor, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/getIcon" : "/smart/plan/getIcon"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("floor", floor);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * lines_json goes out as one string field named "line". Its JSON is neither built nor checked
     * here.
     */
    public static void createFloorLine(AQuery aq, String userId, String floor, String lines_json, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/saveLine" : "/smart/plan/saveLine"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("floor", floor);
        params.put("line", lines_json);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Fetches the saved lines of one floor.
     */
    public static void listFloorLine(AQuery aq, String userId, String floor, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/getLine" : "/smart/plan/getLine"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("floor", floor);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Removes the lines of the given floor.
     */
    public static void deleteFloorLine(AQuery aq, String userId, String floor, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/plan/removeLine" : "/smart/plan/removeLine"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("floor", floor);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends only user and device ids, so the server chooses the new status itself. No target value
     * is passed.
     */
    public static void updateDeviceToggleStatus(AQuery aq, String userId, String device_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/setDeviceStatus" : "/smart/device/setDeviceStatus"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", device_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends the push token with the logout so the server can tie it to the session being ended.
     */
    public static void Logout(AQuery aq, String userId, String token, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/logout" : "/smart/user/logout"));


        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("token", token);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends mode as given. Callers can use the USER_MODE_* constants, but any string is accepted.
     */
    public static void updateUserMode(AQuery aq, String userId, String mode, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/setAlertMode" : "/smart/user/setAlertMode"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("mode", mode);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Reads the user's current alert mode, which comes back in the reply.
     */
    public static void getUserMode(AQuery aq, String userId, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/getAlertMode" : "/smart/user/getAlertMode"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends is_enabled and notice_mode as strings on deviceCmd, so the caller has to format them
     * as the server expects.
     */
    public static void setDeviceMode(AQuery aq, String userId, String device_id, String is_enabled, String notice_mode, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/deviceCmd" : "/smart/device/deviceCmd"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", device_id);
        params.put("is_enabled", is_enabled);
        params.put("notice_mode", notice_mode);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends the old and new passwords together. Checking the old one is left to the server.
     */
    public static void updateUserPassword(AQuery aq, String userId, String old_password, String new_password, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/setPwd" : "/smart/user/setPwd"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("oldpwd", old_password);
        params.put("newpwd", new_password);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Shares devices with the account behind email. device_ids is one string under "deviceId", and
     * Common.AppID is sent as well.
     */
    public static void shareDevice(AQuery aq, String userId, String device_ids, String email, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/share/shareDevice" : "/smart/share/shareDevice"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("email", email);
        params.put("deviceId", device_ids);
        params.put("appId", Common.AppID);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Lists the devices other users have shared with this user.
     */
    public static void getReceivedDevices(AQuery aq, String userId, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/share/getShare" : "/smart/share/getShare"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Uses the same acceptShare URL as the accept methods, and the "reject" key is what makes it a
     * rejection.
     */
    public static void rejectReceivedDevice(AQuery aq, String userId, String device_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/share/acceptShare" : "/smart/share/acceptShare"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("reject", device_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Accepts one shared device by sending its id under "accept".
     */
    public static void acceptReceivedDevice(AQuery aq, String userId, String device_id, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/share/acceptShare" : "/smart/share/acceptShare"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("accept", device_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Accepts several shares at once by joining their ids with commas into the single "accept"
     * field. Example: ["a", "b"] gives "a,b", and an empty list sends an empty string.
     */
    public static void acceptAllReceivedDevice(AQuery aq, String userId, List<String> device_ids, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/share/acceptShare" : "/smart/share/acceptShare"));

        Map<String, String> params = new HashMap<>();
        String _device_ids = "";
        for (int i = 0; i < device_ids.size(); i++) {
            _device_ids += device_ids.get(i);
            // Adds a comma only when another id follows, so the string never ends with a comma.
            if (i + 1 < device_ids.size())
                _device_ids += ",";
        }

        Log.i("acceptAll", "userId : " + userId + " ; accept : " + _device_ids);
        params.put("userId", userId);
        params.put("accept", _device_ids);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Starts a password reset for the given username. Common.AppID is sent with it.
     */
    public static void resetUserPassword(AQuery aq, String username, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/user/resetpwd" : "/smart/user/resetpwd"));

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("appId", Common.AppID);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Checks for firmware updates. This is the same URL as firmwareUpdate, but without the
     * "upgrade" field.
     */
    public static void checkFirmware(AQuery aq, String userId, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/firmware" : "/smart/device/firmware"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("appId", Common.AppID);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Adding upgrade=Y to the firmware request is what asks the server to start the update rather
     * than only report on it.
     */
    public static void firmwareUpdate(AQuery aq, String userId, AjaxCallback<JSONObject> callback) {
        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/firmware" : "/smart/device/firmware"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("appId", Common.AppID);
        params.put("upgrade", "Y");

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Takes the user id from Common.UserID rather than from an argument, so a user must be logged
     * in and stored there before the call. Since no per-call timeout is set here, the request uses
     * AjaxCallback's global default or any value the callback already holds.
     */
    public static void wpSetControl(AQuery aq, String deviceID, String subID, String control, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/setcontrol";

        Map<String, String> params = new HashMap<>();
        params.put("userId", Common.UserID);
        params.put("deviceId", deviceID);
        params.put("subId", subID);
        params.put("control", control);

        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sets timers for a sub-unit of a device. timers is a preformatted string, and the user id
     * again comes from Common.UserID.
     */
    public static void wpSetTimers(AQuery aq, String deviceID, String subID, String timers, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/settimers";

        Map<String, String> params = new HashMap<>();
        params.put("userId", Common.UserID);
        params.put("deviceId", deviceID);
        params.put("subId", subID);
        params.put("timers", timers);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);

    }

    /**
     * clear_other is "1" when factoryReset is true and "0" otherwise. retry(2) lets AQuery repeat
     * a failed request before the callback sees the failure.
     */
    public static void confirmPairing(AQuery aq, String deviceID, boolean factoryReset, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/user/isPairing";

        Map<String, String> params = new HashMap<>();
        params.put("userId", Common.UserID);
        params.put("deviceId", deviceID);
        params.put("clear_other", factoryReset ? "1" : "0");

        callback.timeout(REQUEST_TIMEOUT);
        callback.retry(2);
        aq.ajax(requestUrl, params, JSONObject.class, callback);

    }

    /**
     * Fetches device details with only deviceFeverData expanded, taking the user from
     * Common.UserID.
     */
    public static void getDeviceTemperature(AQuery aq, String deviceID, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/getDeviceDetails?expand=deviceFeverData";

        Map<String, String> params = new HashMap<>();
        params.put("userId", Common.UserID);
        params.put("deviceId", deviceID);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);

    }



    /**
     * Stores one bound under the caller's key in the F_ALERT_USERS data type. saveonly is fixed to
     * "1" on every call.
     */
    public static void setDeviceTemperatureBound(AQuery aq, String deviceID, String key, String value, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/set_user_dependent_data";
        Map<String, String> params = new HashMap<>();
        params.put("userId", Common.UserID);
        params.put("deviceId", deviceID);
        params.put("saveonly", "1");
        params.put("value", value);
        params.put("key", key);
        params.put("type", "F_ALERT_USERS");

        callback.timeout(REQUEST_TIMEOUT);

        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Reads back the F_ALERT_USERS data that setDeviceTemperatureBound writes, for the user in
     * Common.UserID.
     */
    public static void getDeviceTemperatureBound(AQuery aq, String deviceID, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/get_user_dependent_data";
        Map<String, String> params = new HashMap<>();
        params.put("userId", Common.UserID);
        params.put("deviceId", deviceID);
        params.put("type", "F_ALERT_USERS");

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * schedule is sent unchanged as the not_in_alert field, so its format is set by the caller.
     */
    public static void setDeviceScheduler(AQuery aq, String deviceID, String schedule, AjaxCallback<JSONObject> callback) {
        String requestUrl = "https://app.smarthome.example/smart/device/set_not_in_alert";

        Map<String, String> params = new HashMap<>();
        params.put("userId", Common.UserID);
        params.put("deviceId", deviceID);
        params.put("not_in_alert", schedule);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Uses commandCodeValueUpdate with the key fixed to "timezone" and saveonly=1, unlike
     * setDeviceSensitivity, which leaves the key to its caller.
     */
    public static void setDeviceTimeZone(AQuery aq, String deviceID, String timezone, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/commandCodeValueUpdate";
        Map<String, String> params = new HashMap<>();
        params.put("userId", Common.UserID);
        params.put("deviceId", deviceID);
        params.put("value", timezone);
        params.put("key", "timezone");
        params.put("saveonly", "1");

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Requests the current readings of one sub-unit, identified by device and sub id.
     */
    public static void getWPCurrentHistory(AQuery aq, String deviceID, String subID, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/getcurrentreadings";
        Map<String, String> params = new HashMap<>();
        params.put("userId", Common.UserID);
        params.put("deviceId", deviceID);
        params.put("subId", subID);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends exactly the same URL and fields as getDeviceTemperature. The caller decides what to
     * read from the reply.
     */
    public static void checkTimezoneSetting(AQuery aq, String deviceID, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/getDeviceDetails?expand=deviceFeverData";
        Map<String, String> params = new HashMap<>();
        params.put("userId", Common.UserID);
        params.put("deviceId", deviceID);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);

    }

    /**
     * Writes value under the fixed key "N" through commandCodeValueUpdate, without the saveonly
     * field that setDeviceTimeZone sends.
     */
    public static void SetWLValue(AQuery aq, String deviceID, String value, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/commandCodeValueUpdate";
        Map<String, String> params = new HashMap<>();
        params.put("userId", Common.UserID);
        params.put("deviceId", deviceID);
        params.put("value", value);
        params.put("key", "N");

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Checks a camera on is_activated using the camera API key from Common. No per-call timeout is
     * set, so AjaxCallback's global default applies.
     */
    public static void BindCameraUDID(AQuery aq, String userId, String deviceId, AjaxCallback<JSONObject> callback) {
        String requestUrl = "https://app.smarthome.example/smart/device/is_activated";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", deviceId);
        params.put("api_key", Common.camera_API_key);

        Log.d("BindCameraUDID", requestUrl);

        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Same endpoint as BindCameraUDID, but it also sends sid as mac_address and sets the 10-second
     * timeout.
     */
    public static void checkCameraUDIDValid(AQuery aq, String userId, String udid, String sid, AjaxCallback<JSONObject> callback) {
        String requestUrl = "https://app.smarthome.example/smart/device/is_activated";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", udid);
        params.put("mac_address", sid);
        params.put("api_key", Common.camera_API_key);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends each camera string as an indexed field. For ["m1", "m2"] the map gets
     * mac_addresses[0]=m1 and mac_addresses[1]=m2, and an empty list sends only userId and
     * api_key.
     */
    public static void checkCameraListValid(AQuery aq, String userId, ArrayList<String> cameras, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/check";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        for (int i = 0; i < cameras.size(); i++) {
            params.put("mac_addresses[" + i + "]", cameras.get(i));
        }

        params.put("api_key", Common.camera_API_key);


        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Shares devices with another user, named by targetEmail, with the camera API key attached.
     * user_device_ids is one string built by the caller.
     */
    public static void shareCameraWithTarget(AQuery aq, String userId, String targetEmail, String user_device_ids, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/special-share";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("api_key", Common.camera_API_key);
        params.put("target_username", targetEmail);
        params.put("userdevice_ids", user_device_ids);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * The removal counterpart of shareCameraWithTarget, with the same four fields sent to
     * special-delete.
     */
    public static void deleteCameraWithTarget(AQuery aq, String userId, String targetEmail, String user_device_ids, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/smart/device/special-delete";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("api_key", Common.camera_API_key);
        params.put("target_username", targetEmail);
        params.put("userdevice_ids", user_device_ids);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }


    /**
     * Scene requests use a "/scene" path on the same host and never consult isPWSession.
     */
    public static void createScene(AQuery aq, String userId, String icon, String name, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/scene/create";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("icon", icon);
        params.put("name", name);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends the id of each Scene as ids[i] in list order. An empty list still makes a request that
     * carries only userId.
     */
    public static void deleteScene(AQuery aq, String userId, ArrayList<Scene> _scenes, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/scene/delete";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        for(int i = 0; i < _scenes.size(); i++){
            params.put("ids[" + i + "]", _scenes.get(i).getId());
        }

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Lists all scenes of the user.
     */
    public static void listScene(AQuery aq, String userId, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/scene/list";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * The scene id is put straight into the query string, while userId travels as a request
     * parameter.
     */
    public static void executeScene(AQuery aq, String userId, String sceneId, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/scene/execute?id=" + sceneId;
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Fields left null are not added to the map. Example: name="Night" with icon=null sends only
     * userId, id and name, so the icon is not part of the update.
     */
    public static void updateScene(AQuery aq, String userId, String sceneId, String name, String icon, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/scene/update";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("id", sceneId);

        if(name != null)
            params.put("name", name);
        if(icon != null)
            params.put("icon", icon);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Writes the index keys from the end. Item i goes to items[size−i−1], which gives the same
     * reversed order as the place-group reorder methods.
     */
    public static void updateSceneOrder(AQuery aq, String userId, ArrayList<Scene> _items, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/user/reorder-items?type=SCENE";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        for(int i = 0; i < _items.size(); i++){
            // For [A, B, C] the loop puts items[2]=A, items[1]=B and items[0]=C. Since the map is
            // keyed by name, the order of the puts does not matter.
            params.put("items[" + (_items.size() - i - 1) + "]", _items.get(i).getId());
        }

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Fetches one scene, with expand=sceneActions asking for its actions in the same reply.
     */
    public static void viewScene(AQuery aq, String userId, String sceneId, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/scene/view?expand=sceneActions";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("id", sceneId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Adds an action to a scene for one user device. actions is a preformatted string that is
     * passed through unchanged.
     */
    public static void createSceneAction(AQuery aq, String userId, String scene_id, String user_device_id, String actions, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/scene-action/create";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("scene_id", scene_id);
        params.put("user_device_id", user_device_id);
        params.put("actions", actions);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Deletes one action, sending both the action id and the scene it belongs to.
     */
    public static void deleteSceneAction(AQuery aq, String userId, String actionId, String sceneId, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/scene-action/delete";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("scene_id", sceneId);
        params.put("id", actionId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Replaces the actions string of an existing action in the given scene.
     */
    public static void updateSceneAction(AQuery aq, String userId, String sceneId, String actionId, String actions, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/scene-action/update";
        Map<String, String> params = new HashMap<>();
        params.put("id", actionId);
        params.put("scene_id", sceneId);
        params.put("actions", actions);
        params.put("userId", userId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Fetches one action by its id, without a scene id.
     */
    public static void viewSceneAction(AQuery aq, String userId, String actionId, AjaxCallback<JSONObject> callback){
        String requestUrl = "https://app.smarthome.example/scene-action/view";
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("id", actionId);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }

    /**
     * Sends the same deviceCmd URL and fields as setDeviceRoomId, so either method can be used to
     * assign a room.
     */
    public static void updateDeviceRoomId(AQuery aq, String userId, String deviceId, String room_id, AjaxCallback<JSONObject> callback){

        String requestUrl = ("https://app.smarthome.example" + (isPWSession ? "/site/api/device/deviceCmd" : "/smart/device/deviceCmd"));

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", deviceId);
        params.put("place_group_room_id", room_id);

        callback.timeout(REQUEST_TIMEOUT);
        aq.ajax(requestUrl, params, JSONObject.class, callback);
    }
}
