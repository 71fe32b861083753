// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.camera.control;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * In-memory stand-in for the camera maker's cloud: the accounts, the cameras bound to them, the
 * cameras waiting for Wi-Fi setup and the Wi-Fi network they can join. The SDK classes read and
 * change it; the public static methods seed it (the cloud-server stand-in calls them from its data
 * file). Accounts are user names, compared in lower case.
 */
public final class CameraCloud {

    /** One camera on an account. */
    static class Camera {
        String sid;
        String deviceId;
        String owner;
        String remark = "";
        boolean online;
        final List<String> subAccounts = new ArrayList<>();
    }

    static class Alarm {
        String sid;
        long time;
        String message;
    }

    /** Every bound camera by sid, in the order they were added. */
    static final Map<String, Camera> cameras = new LinkedHashMap<>();
    /** Cameras switched on in pairing mode, waiting for Wi-Fi setup. */
    static final List<Camera> pairingCameras = new ArrayList<>();
    static final Set<String> accounts = new LinkedHashSet<>();
    static final List<Alarm> alarms = new ArrayList<>();
    /** Account of the current SDK session, null when logged out. */
    static String currentAccount;
    /** The only Wi-Fi network that cameras in pairing mode join; null: any network with a name. */
    static String wifiSsid;
    static String wifiPassword;

    private CameraCloud() {
    }

    // ---- seeding (public) ----

    /** Makes an account known, so that cameras can be shared with it. */
    public static synchronized void addAccount(String account) {
        if (account != null && !account.trim().isEmpty())
            accounts.add(norm(account));
    }

    /** Binds a camera to owner's account (replacing any camera with the same sid). */
    public static synchronized void addCamera(String owner, String sid, String remark, boolean online) {
        addAccount(owner);
        Camera camera = new Camera();
        camera.sid = sid;
        camera.owner = norm(owner);
        camera.remark = remark == null ? "" : remark;
        camera.online = online;
        cameras.put(sid, camera);
    }

    /** Shares a bound camera with another account (a sub-account sees it in its own list). */
    public static synchronized void addSubAccount(String sid, String account) {
        Camera camera = cameras.get(sid);
        if (camera == null)
            return;
        addAccount(account);
        if (!camera.subAccounts.contains(norm(account)))
            camera.subAccounts.add(norm(account));
    }

    /**
     * A camera switched on in pairing mode (deviceId = the 15-character id of its QR code, sid = the
     * 16-character sid). ITHKDeviceManager.startWifiConfig puts it on the logged-in account.
     */
    public static synchronized void addPairingCamera(String deviceId, String sid) {
        Camera camera = new Camera();
        camera.deviceId = deviceId;
        camera.sid = sid;
        pairingCameras.add(camera);
    }

    /** The Wi-Fi network (name and password) that cameras in pairing mode can join. */
    public static synchronized void setWifi(String ssid, String password) {
        wifiSsid = ssid;
        wifiPassword = password;
    }

    /** An alarm raised by a camera; time in milliseconds since 1970. */
    public static synchronized void addAlarmMessage(String sid, long time, String message) {
        Alarm alarm = new Alarm();
        alarm.sid = sid;
        alarm.time = time;
        alarm.message = message;
        alarms.add(alarm);
    }

    /** Forgets everything, including the session. */
    public static synchronized void clear() {
        cameras.clear();
        pairingCameras.clear();
        accounts.clear();
        alarms.clear();
        currentAccount = null;
        wifiSsid = null;
        wifiPassword = null;
    }

    /** True when the logged-in account sees this camera and it is online (the live stream runs). */
    public static synchronized boolean isStreaming(String sid) {
        Camera camera = find(sid);
        return camera != null && camera.online;
    }

    // ---- used by the SDK classes ----

    static String norm(String account) {
        return account == null ? "" : account.trim().toLowerCase(Locale.US);
    }

    static boolean canSee(Camera camera, String account) {
        return account.equals(camera.owner) || camera.subAccounts.contains(account);
    }

    /** True when a camera can join the network: the one set by setWifi, else any with a name. */
    static boolean canJoin(String ssid, String password) {
        if (wifiSsid == null)
            return ssid != null && !ssid.isEmpty();
        return wifiSsid.equals(ssid) && wifiPassword.equals(password);
    }

    /** The logged-in account's cameras (own and shared), in order. */
    static List<Camera> currentCameras() {
        List<Camera> list = new ArrayList<>();
        if (currentAccount == null)
            return list;
        for (Camera camera : cameras.values()) {
            if (canSee(camera, currentAccount))
                list.add(camera);
        }
        return list;
    }

    /** The camera with this sid if the logged-in account sees it, else null. */
    static Camera find(String sid) {
        Camera camera = cameras.get(sid);
        if (camera == null || currentAccount == null || !canSee(camera, currentAccount))
            return null;
        return camera;
    }

    private static Handler handler;

    /** One handler on the main looper, so that removePost finds what postDelayed queued. */
    private static synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper())
            handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    /** Results are always delivered later on the main thread, as the real SDK does. */
    static void post(Runnable runnable) {
        handler().post(runnable);
    }

    static void postDelayed(Runnable runnable, long delayMillis) {
        handler().postDelayed(runnable, delayMillis);
    }

    static void removePost(Runnable runnable) {
        handler().removeCallbacks(runnable);
    }
}
