/*
 * Keeps one app-wide list of the signed-in user's devices and rebuilds it from the JSON device
 * list the server returns. The rebuild runs through onResult from a DBConnectionManager or through
 * the updateDeviceList requests. Each entry either reuses the held NexusDevice with the same id,
 * calling update on it, or becomes a new NexusWPDevice, NexusWLDevice or NexusDevice, chosen by
 * checkDeviceType on the id's two characters at index 5 and 6. The finished list replaces the
 * contents of the static devices list, and a DeviceListUpdated broadcast follows; the alarm reset,
 * reorder and delete calls trigger this refresh when they succeed. The remaining helpers filter
 * the held devices by type, room, camera id or the shared flag. getSharedManager(Application) must
 * run before the no-argument getSharedManager, which only returns the stored instance.
 */
package hk.com.quavonex.netzhome.Model;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Model.Network.DBConnectionManager;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.JsonCallback;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager implements DBConnectionManager.DBConnectionListener {

    /**
     * Used both as the Intent action and as the key and value of its one extra, so receivers
     * register for this string to hear that devices was replaced.
     */
    public static final String BroadcastFilterDeviceListUpdated = "DeviceListUpdated";
    /**
     * Every refresh clears and refills this same list object rather than assigning a new one, so a
     * reference taken from it sees each refresh.
     */
    public static ArrayList<NexusDevice> devices;

    /**
     * Replaced on every getSharedManager(Application) call, so requests are bound to the
     * Application passed most recently.
     */
    private static AQuery aq;
    public boolean isInitCamera;

    /**
     * Creates the instance only on the first call, but every call still rebinds application and
     * builds a new AQuery, so the last Application passed wins.
     */
    public static DeviceManager getSharedManager(Application app) {
        if (manager == null) {
            manager = new DeviceManager(app);
        }

        manager.application = app;
        aq = new AQuery(app);

        return manager;
    }

    public static Application application;
    public static Bitmap photo_default;
    public static Bitmap DefaultImage;
    public static Bitmap AddDeviceImage;
    /**
     * Cleared by the first successful response of either updateDeviceList method; a failed
     * response leaves it true.
     */
    public boolean firstLoad = true;

    public boolean isInitCamera() {
        return isInitCamera;
    }

    public void setIsInitCamera(boolean _isInitCamera) {
        this.isInitCamera = _isInitCamera;
    }

    /**
     * Decodes the three default bitmaps into static fields, so each construction replaces the
     * images shared by all code that reads them.
     */
    private DeviceManager(Application application) {
        DeviceManager.application = application;
        // devices is static, so a new manager made after destroySharedManager starts from an empty
        // list.
        this.devices = new ArrayList<>();

        aq = new AQuery(application);
        Log.v("aq", aq.toString());
        DefaultImage = BitmapFactory.decodeResource(application.getResources(), R.drawable.wt04_grid);
        AddDeviceImage = BitmapFactory.decodeResource(this.application.getResources(), R.drawable.add);
        initImage();
    }

    private void initImage() {
        photo_default = BitmapFactory.decodeResource(application.getResources(), R.drawable.photo_default_wt06);
    }

    /**
     * DBConnectionListener callback; path is not used. If checkSuccess fails it returns before
     * touching devices, so the list stays as it was and no broadcast goes out. A JSONException
     * partway through the array still replaces the list with the entries parsed so far and still
     * broadcasts.
     */
    @Override
    public void onResult(String path, JSONObject jsonObject) {
        Log.d("DeviceManager", "" + jsonObject);
        // Building into a separate list means devices the server no longer returns drop out when
        // tmp replaces the contents below.
        ArrayList<NexusDevice> tmp = new ArrayList<NexusDevice>();
        try
        {
            if (!API_Resources.checkSuccess(jsonObject))
            {
                return;
            }
            String receivedDATA = jsonObject.getString("resData");
            Log.d("JSON: ", receivedDATA);

            JSONArray json = new JSONArray(receivedDATA);

            for (int i = 0; i < json.length(); i++)
            {
                JSONObject deviceJson = json.getJSONObject(i);
                // The lookup ignores case, so a held device keeps its object and subclass across
                // refreshes and only its fields change through update.
                NexusDevice device = getDeviceByID(deviceJson.getString("id"));
                if (device == null)
                {
                    String id = deviceJson.getString("id");
                    // substring(5, 7) needs at least 7 characters, and this check asks for 8 or
                    // more. For example, an id "ABCDE11X" gives productCode "11", checkDeviceType
                    // returns "Socket" and a NexusWPDevice is built.
                    if (id.length() <= 7)
                        continue;
                    String productCode = id.substring(5, 7);
                    if (checkDeviceType(productCode).equalsIgnoreCase("Socket"))
                    {
                        device = new NexusWPDevice(deviceJson);
                    }
                    else if (checkDeviceType(productCode).equalsIgnoreCase("Light"))
                    {
                        device = new NexusWLDevice(deviceJson);
                    }
                    else
                    {
                        // Reached by camera codes 30 to 38 and by every code checkDeviceType
                        // reports as "Sensor", including unlisted ones, which its default case
                        // maps to "Sensor".
                        device = new NexusDevice(deviceJson);
                    }
                }
                else
                {
                    device.update(deviceJson);
                    // "11" is a Socket code, so this device was built as NexusWPDevice and the
                    // cast holds. The IP comes from DiscoveryManager.ipStore, which exists only
                    // after DiscoveryManager.getSharedManager has run once.
                    if (device.productCode.equals("11"))
                    {
                        ((NexusWPDevice)device).ip = DiscoveryManager.ipStore.get(device.id);
                    }
                }
                tmp.add(device);
            }
        } catch (JSONException e)
        {
            Log.e("JSON", e.getMessage());
        }

        // Replacing the contents only after parsing keeps the shared list unchanged while the loop
        // runs.
        this.devices.clear();
        this.devices.addAll(tmp);
        Intent i = new Intent(DeviceManager.BroadcastFilterDeviceListUpdated);
        i.putExtra(DeviceManager.BroadcastFilterDeviceListUpdated, DeviceManager.BroadcastFilterDeviceListUpdated);
        // Sent through the Application context, so any registered receiver in the app gets it.
        application.sendBroadcast(i);
    }

    public interface DeviceManagerInterface {
        void onUpdateDeviceList();
    }

    /**
     * Requests the list for the user id stored under "USERID" by SPUtils, shows a LoadingDialog
     * and sets a 3000 ms timeout. On success it rebuilds devices the same way onResult does,
     * broadcasts, and only then calls the listener. A failed check or a network failure returns
     * early, so the listener is not called.
     */
    public void updateDeviceList(final DeviceManagerInterface deviceManagerInterface) {
        String user_id = SPUtils.getString(application, "USERID");
        API_Resources.listDevice(aq, user_id, new AjaxCallback<JSONObject>() {

            // Only delegates, so the timeout set at the end of the request behaves as in
            // AjaxCallback.
            @Override
            public AjaxCallback<JSONObject> timeout(int millis) {
                return super.timeout(millis);
            }

            @Override
            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                ArrayList<NexusDevice> tmp = new ArrayList<NexusDevice>();
                try {
                    if (!API_Resources.checkSuccess(jsonObject))
                    {
                        return;
                    } else {
                        // The menu's progress dialog is cancelled only on a successful response;
                        // on failure it stays up.
                        if (MenuActivity.progressDialog != null) MenuActivity.progressDialog.cancel();
                        if (firstLoad) {
                            firstLoad = false;
                        }
                    }
                    String receivedDATA = jsonObject.getString("resData");
                    Log.d("JSON: ", receivedDATA);

                    JSONArray json = new JSONArray(receivedDATA);

                    for (int i = 0; i < json.length(); i++)
                    {
                        JSONObject deviceJson = json.getJSONObject(i);
                        NexusDevice device = getDeviceByID(deviceJson.getString("id"));
                        if (device == null)
                        {
                            String id = deviceJson.getString("id");
                            if (id.length() <= 7)
                                continue;
                            String productCode = id.substring(5, 7);
                            if (checkDeviceType(productCode).equalsIgnoreCase("Socket"))
                            {
                                device = new NexusWPDevice(deviceJson);
                            }
                            else if (checkDeviceType(productCode).equalsIgnoreCase("Light"))
                            {
                                device = new NexusWLDevice(deviceJson);
                            }
                            else
                            {
                                device = new NexusDevice(deviceJson);
                            }
                        }
                        else
                        {
                            // Unlike onResult, this path does not refresh the ip of "11" devices
                            // from DiscoveryManager.ipStore.
                            device.update(deviceJson);
                        }
                        tmp.add(device);
                    }

                } catch (JSONException e) {
                    Log.e("JSON", e.getMessage());
                }

                devices.clear();
                devices.addAll(tmp);
                Intent i = new Intent(DeviceManager.BroadcastFilterDeviceListUpdated);
                i.putExtra(DeviceManager.BroadcastFilterDeviceListUpdated, DeviceManager.BroadcastFilterDeviceListUpdated);
                application.sendBroadcast(i);

                // A null listener is allowed; the broadcast above is then the only notice.
                if (deviceManagerInterface != null)
                    deviceManagerInterface.onUpdateDeviceList();
            }

            // Only logs, so devices keeps its previous contents when the request fails or times
            // out.
            @Override
            public void failure(int code, String message) {
                super.failure(code, message);
                Log.e("DeviceManager", message);
            }
        }.progress(LoadingDialog.Create(application)).timeout(3000));
    }

    /**
     * Same rebuild as the method above, but the user id comes from Common.UserID instead of
     * SPUtils and no listener is called. The reset, reorder and delete callbacks below use this
     * variant.
     */
    public void updateDeviceList() {
        API_Resources.listDevice(aq, Common.UserID, new AjaxCallback<JSONObject>() {

            @Override
            public AjaxCallback<JSONObject> timeout(int millis) {
                return super.timeout(millis);
            }

            @Override
            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                ArrayList<NexusDevice> tmp = new ArrayList<NexusDevice>();
                try {
                    if (!API_Resources.checkSuccess(jsonObject))
                    {
                        return;
                    } else {
                        if (MenuActivity.progressDialog != null) MenuActivity.progressDialog.cancel();
                        if (firstLoad) {
                            firstLoad = false;
                        }
                    }
                    String receivedDATA = jsonObject.getString("resData");
                    Log.d("JSON: ", receivedDATA);

                    JSONArray json = new JSONArray(receivedDATA);

                    for (int i = 0; i < json.length(); i++)
                    {
                        JSONObject deviceJson = json.getJSONObject(i);
                        NexusDevice device = getDeviceByID(deviceJson.getString("id"));
                        if (device == null)
                        {
                            String id = deviceJson.getString("id");
                            if (id.length() <= 7)
                                continue;
                            String productCode = id.substring(5, 7);
                            if (checkDeviceType(productCode).equalsIgnoreCase("Socket"))
                            {
                                device = new NexusWPDevice(deviceJson);
                            }
                            else if (checkDeviceType(productCode).equalsIgnoreCase("Light"))
                            {
                                device = new NexusWLDevice(deviceJson);
                            }
                            else
                            {
                                device = new NexusDevice(deviceJson);
                            }
                        }
                        else
                        {
                            device.update(deviceJson);
                        }
                        tmp.add(device);
                    }

                } catch (JSONException e) {
                    Log.e("JSON", e.getMessage());
                }

                devices.clear();
                devices.addAll(tmp);
                Intent i = new Intent(DeviceManager.BroadcastFilterDeviceListUpdated);
                i.putExtra(DeviceManager.BroadcastFilterDeviceListUpdated, DeviceManager.BroadcastFilterDeviceListUpdated);
                application.sendBroadcast(i);
            }

            @Override
            public void failure(int code, String message) {
                super.failure(code, message);
                Log.e("DeviceManager", message);
            }
        }.progress(LoadingDialog.Create(application)).timeout(3000));
    }

    /**
     * Calls updateAllDevicesChange for Common.UserID with the caller's dialog as progress, and
     * refreshes the list only when checkSuccess passes. A JSONException from checkSuccess is
     * caught and ignored, so no refresh follows.
     */
    public void resetDeviceAlarm(AlertDialog loading) {
        API_Resources.updateAllDevicesChange(aq, Common.UserID, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                try
                {
                    if (API_Resources.checkSuccess(jsonObject))
                    {
                        updateDeviceList();
                    }
                } catch (JSONException e) {
                }
            }
        }.progress(loading));
    }

    /**
     * Sends the ids in the array's order, logging them first, and refreshes the list on success so
     * the held order follows the server's.
     */
    public void updateListOrder(String[] lists, AlertDialog loading) {
        Log.d("order", Arrays.toString(lists));
        API_Resources.updateDeviceOrdering(aq, Common.UserID, lists, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                Log.d("order", "" + jsonObject);
                try
                {
                    if (API_Resources.checkSuccess(jsonObject))
                    {
                        updateDeviceList();
                    }
                } catch (JSONException e) {
                }
            }
        }.progress(loading));
    }

    /**
     * Removes one device by id on the server; the list is refreshed only in afterSuccess, so the
     * device stays in devices until that refresh completes.
     */
    public void deleteDevice(String id) {
        API_Resources.deleteDevice(aq, Common.UserID, id, new JsonCallback(application, true) {
            @Override
            protected void afterSuccess(String url, JSONObject jsonObject, AjaxStatus status) {
                super.afterSuccess(url, jsonObject, status);
                updateDeviceList();
            }
        });
    }

    /**
     * Linear scan that compares ids ignoring case and returns the first match, or null when none
     * matches or the list is empty. Each held device's id must be non-null for equalsIgnoreCase to
     * run.
     */
    public NexusDevice getDeviceByID(String id) {
        NexusDevice d = null;
        for (int i = 0; i < devices.size(); i++)
        {
            if (devices.get(i).id.equalsIgnoreCase(id))
            {
                d = devices.get(i);
                break;
            }
        }

        return d;
    }

    /**
     * Set by getSharedManager(Application) and cleared by destroySharedManager.
     */
    public static DeviceManager manager;

    /**
     * Returns null before the first getSharedManager(Application) call and after
     * destroySharedManager.
     */
    public static DeviceManager getSharedManager() {
        return manager;
    }

    /**
     * Drops only the instance; the static devices list and bitmaps stay until the next
     * construction replaces them.
     */
    public static void destroySharedManager() {
        manager = null;
    }

    /**
     * Reads devices through getSharedManager() rather than this instance. Devices with a null
     * productCode or roomId are skipped; the room id match ignores case. Because unlisted codes
     * map to "Sensor", they show up here too.
     */
    public ArrayList<NexusDevice> wtRoomDefined(String _roomId) {
        ArrayList<NexusDevice> list = new ArrayList<>();
        if (DeviceManager.getSharedManager().devices != null) {
            for (NexusDevice d : DeviceManager.getSharedManager().devices) {
                if (d.productCode != null && d.roomId != null) {
                    if (DeviceManager.checkDeviceType(d.productCode).equals("Sensor") && d.roomId.equalsIgnoreCase(_roomId))
                        list.add(d);
                }
            }
        }

        return list;
    }

    /**
     * Same filter as wtRoomDefined but for devices whose code maps to "Socket".
     */
    public ArrayList<NexusDevice> wpRoomDefined(String _roomId) {
        ArrayList<NexusDevice> list = new ArrayList<>();
        if (DeviceManager.getSharedManager().devices != null) {
            for (NexusDevice d : DeviceManager.getSharedManager().devices) {
                if (d.productCode != null && d.roomId != null) {
                    if (DeviceManager.checkDeviceType(d.productCode).equals("Socket") && d.roomId.equalsIgnoreCase(_roomId))
                        list.add(d);
                }
            }
        }

        return list;
    }

    /**
     * Same filter for "Light", which covers codes 21, 22 and 24 to 29.
     */
    public ArrayList<NexusDevice> wlRoomDefined(String _roomId) {
        ArrayList<NexusDevice> list = new ArrayList<>();
        if (DeviceManager.getSharedManager().devices != null) {
            for (NexusDevice d : DeviceManager.getSharedManager().devices) {
                if (d.productCode != null && d.roomId != null) {
                    if (DeviceManager.checkDeviceType(d.productCode).equals("Light") && d.roomId.equalsIgnoreCase(_roomId))
                        list.add(d);
                }
            }
        }

        return list;
    }

    /**
     * A device counts as having no room when roomId is null, the text "null" in any case, or
     * empty. Unlike the room filters there is no productCode null check, and a switch on a null
     * string throws NullPointerException, so every held device needs a code here.
     */
    public ArrayList<NexusDevice> wtUndefined() {
        ArrayList<NexusDevice> list = new ArrayList<>();
        if (DeviceManager.getSharedManager().devices != null) {
            for (NexusDevice d : DeviceManager.getSharedManager().devices) {
                if (DeviceManager.checkDeviceType(d.productCode).equals("Sensor") && (d.roomId == null || d.roomId.equalsIgnoreCase("null") || d.roomId.isEmpty()))
                    list.add(d);
            }
        }

        return list;
    }

    /**
     * Same rule for sockets; this method and wlUndefined do not check devices for null before
     * iterating.
     */
    public ArrayList<NexusDevice> wpUndefined() {
        ArrayList<NexusDevice> list = new ArrayList<>();
        for (NexusDevice d : DeviceManager.getSharedManager().devices) {
            if (DeviceManager.checkDeviceType(d.productCode).equals("Socket") && (d.roomId == null || d.roomId.equalsIgnoreCase("null") || d.roomId.isEmpty()))
                list.add(d);
        }
        Log.v("wpUndefined", "" + list.size());
        return list;
    }

    public ArrayList<NexusDevice> wlUndefined() {
        ArrayList<NexusDevice> list = new ArrayList<>();
        for (NexusDevice d : DeviceManager.getSharedManager().devices) {
            if (DeviceManager.checkDeviceType(d.productCode).equals("Light") && (d.roomId == null || d.roomId.equalsIgnoreCase("null") || d.roomId.isEmpty()))
                list.add(d);
        }
        Log.v("wlUndefined", "" + list.size());
        return list;
    }

    /**
     * Returns devices of the given type that no entry in sceneActions already uses, comparing ids
     * exactly (case matters here). type must be one of the strings checkDeviceType returns. When
     * sceneActions is null the result is empty, not every device of that type. contains stops the
     * same object from being added twice.
     */
    public ArrayList<NexusDevice> SceneUndefined(String type, ArrayList<SceneAction> sceneActions) {
        ArrayList<NexusDevice> list = new ArrayList<>();
        if (DeviceManager.getSharedManager().devices != null) {
            for (NexusDevice d : DeviceManager.getSharedManager().devices) {
                if (DeviceManager.checkDeviceType(d.productCode).equals(type)) {
                    if (sceneActions != null) {
                        boolean add = true;
                        for (SceneAction sceneAction : sceneActions) {
                            if (sceneAction.getNexusDevice().id.equals(d.id)) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            if (!list.contains(d))
                                list.add(d);
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Includes every device whose code is 20, 23 or unlisted, since all of these map to "Sensor".
     */
    public ArrayList<NexusDevice> wtDevices() {
        ArrayList<NexusDevice> list = new ArrayList<>();
        for (NexusDevice d : DeviceManager.getSharedManager().devices) {
            if (DeviceManager.checkDeviceType(d.productCode).equals("Sensor"))
                list.add(d);
        }

        Log.v("wtUndefined", "" + list.size());
        return list;
    }

    /**
     * The cast holds for devices built by the rebuild paths, which always create a NexusWPDevice
     * for a "Socket" code and keep that object on later updates.
     */
    public ArrayList<NexusWPDevice> wpDevices() {
        ArrayList<NexusWPDevice> list = new ArrayList<>();
        for (NexusDevice d : DeviceManager.getSharedManager().devices) {
            if (DeviceManager.checkDeviceType(d.productCode).equals("Socket"))
                list.add((NexusWPDevice) d);
        }
        return list;
    }

    /**
     * Same reasoning as wpDevices: "Light" codes are built as NexusWLDevice.
     */
    public ArrayList<NexusWLDevice> wlDevices() {
        ArrayList<NexusWLDevice> list = new ArrayList<>();
        for (NexusDevice d : DeviceManager.getSharedManager().devices) {
            if (DeviceManager.checkDeviceType(d.productCode).equals("Light"))
                list.add((NexusWLDevice) d);
        }
        return list;
    }

    /**
     * Codes 30 to 38; these are built as plain NexusDevice.
     */
    public ArrayList<NexusDevice> solrinorCameras() {
        ArrayList<NexusDevice> list = new ArrayList<>();
        for (NexusDevice d : DeviceManager.getSharedManager().devices) {
            if (DeviceManager.checkDeviceType(d.productCode).equals("SolrinorCamera"))
                list.add(d);
        }
        return list;
    }

    /**
     * list holds camera sids, compared with each camera's mac_address. If list is empty, every
     * camera is deleted through deleteDevice. The loop below then sends deleteCameraWithTarget for
     * the first camera missing from list and returns false at once, without looking at the rest.
     * Otherwise it returns true only when the counts match: 2 cameras both found in a 3-item list
     * give false, and no cameras with an empty list give 0 == 0, true.
     */
    public boolean checkCameraSid(ArrayList<String> list, Context context) {
        boolean returnBoolean = false;
        Log.v("checkCameraSid", list.toString());
        ArrayList<NexusDevice> devices = solrinorCameras();
        if (list.isEmpty()) {
            try {
                for (NexusDevice device : devices) {
                    DeviceManager.getSharedManager().deleteDevice(device.id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (NexusDevice device : devices) {
            Log.v("deviceMac", device.mac_address);
            if (!list.contains(device.mac_address)) {
                String user_id = SPUtils.getString(context, "USERID");
                String user_name = SPUtils.getString(context, "USERNAME");
                // Uses the stored "USERID" and "USERNAME" from the given context and the camera's
                // user_device_id; the response is passed to the base callback only.
                API_Resources.deleteCameraWithTarget(aq, user_id, user_name, device.user_device_id, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        super.callback(url, object, status);
                    }
                });
                return returnBoolean;
            }
        }
        if (list.size() == devices.size()) {
            Log.v("checkCameraSid", "return true");
            returnBoolean = true;
        } else {
            Log.v("checkCameraSid", "return false" + "count:" + devices.size() + "count:" + list.size());
            Log.v("checkCameraSid", "return false" + devices.toString());
        }
        return returnBoolean;
    }

    /**
     * First camera whose mac_address equals sid exactly; returns an empty string when none
     * matches.
     */
    public String getDeviceNameByCameraSid(String sid) {
        ArrayList<NexusDevice> devices = solrinorCameras();
        for (NexusDevice device : devices) {
            if (device.mac_address.equals(sid)) {
                return device.title;
            }
        }
        return "";
    }

    /**
     * Same match as getDeviceNameByCameraSid, returning the device id, or an empty string when
     * nothing matches.
     */
    public String getDeviceIdByCameraSid(String sid) {
        ArrayList<NexusDevice> devices = solrinorCameras();
        for (NexusDevice device : devices) {
            if (device.mac_address.equals(sid)) {
                return device.id;
            }
        }
        return "";
    }

    /**
     * Unlike the two lookups above, a miss returns null, so callers must check for null rather
     * than an empty string.
     */
    public String getUserDeviceIdByCameraSid(String sid) {
        ArrayList<NexusDevice> devices = solrinorCameras();
        if (devices.size() > 0) {
            for (NexusDevice device : devices) {
                if (device.mac_address.equals(sid)) {
                    return device.user_device_id;
                }
            }
        }
        return null;
    }

    /**
     * Searches every held device, not only cameras, comparing user_device_id exactly; each
     * device's user_device_id must be non-null.
     */
    public String getDeviceNameByUserDeviceId(String _user_device_id) {
        ArrayList<NexusDevice> devices = DeviceManager.getSharedManager().devices;
        if (devices.size() > 0) {
            for (NexusDevice device : devices) {
                if (device.user_device_id.equals(_user_device_id)) {
                    return device.title;
                }
            }
        }
        return "";
    }

    /**
     * The shared flag marks the current selection; clearing it resets getSharedCount to 0 and
     * empties getSelectedDevice.
     */
    public void clearAllSharedFlag() {
        for (NexusDevice d : DeviceManager.getSharedManager().devices) {
            d.shared = false;
        }
    }

    public int getSharedCount() {
        int count = 0;
        for (NexusDevice d : DeviceManager.getSharedManager().devices) {
            if (d.shared)
                count++;
        }
        return count;
    }

    /**
     * Ids come back in the list's order, one for each device whose shared flag is set.
     */
    public ArrayList<String> getSelectedDevice() {
        ArrayList<String> selected = new ArrayList<String>();
        for (NexusDevice d : DeviceManager.getSharedManager().devices) {
            if (d.shared) {
                selected.add(d.id);
            }
        }
        return selected;
    }

    /**
     * Returns the first flagged device in list order, or null when none is flagged.
     */
    public NexusDevice getSelectedOneDevice() {
        for (NexusDevice d : DeviceManager.getSharedManager().devices) {
            if (d.shared) {
                return d;
            }
        }
        return null;
    }

    /**
     * Maps a two-character product code to a type name by exact string match, so "5" does not
     * match "05". For example "24" gives "Light", "35" gives "SolrinorCamera" and "40" falls to
     * the default "Sensor". A null code makes the switch throw NullPointerException.
     */
    public static String checkDeviceType(String productCode) {
        switch (productCode) {
            // WT
            case "20":
            case "23":
            {
                return "Sensor";
            }
            case "11":
            case "90":
            case "91":
            case "92":
            case "93":
            case "94":
            case "95":
            case "96":
            case "97":
            case "98":
            case "99": {
                return "Socket";
            }
            case "21":
            case "22": {
                return "Light";
            }
            case "24":
            case "25":
            case "26":
            case "27":
            case "28":
            case "29": {
                return "Light";
            }
            case "30":
            case "31":
            case "32":
            case "33":
            case "34":
            case "35":
            case "36":
            case "37":
            case "38": {
                return "SolrinorCamera";
            }
            default: {
                return "Sensor";
            }
        }
    }

}
