// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.camera.control;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Camera requests of the logged-in account. Every request answers later on the main thread
 * through its listener (read when the answer is delivered, so it may be set after the call).
 * Status 1 means no account is logged in, unless noted otherwise.
 */
public class ITHKDeviceManager {

    /** Seconds the Wi-Fi setup waits for a camera in pairing mode. */
    public static final int WIFI_CONFIG_TIMEOUT = 60;
    private static final long WIFI_CONFIG_STEP = 3000;

    /** After getDeviceListPage answers 0: {"deviceList":[{"sid":"…","status":1,"remark":"…"}, …]}, status 0 = offline. */
    public String deviceListJsonChar;
    /** After getSubAccountListForSid answers 0: ["account", …]. */
    public String subAccountListJsonChar;
    /** After getAlarmMessageListPage answers 0: [{"sid":"…","time":millis,"message":"…"}, …], newest first. */
    public String alarmMessageJsonChar;
    /** After startWifiConfig answers 0: the camera that joined (its sid and 15-character device id). */
    public String configDeviceSid;
    public String configDeviceId;

    private ITHKStatusListener deviceListListener;
    private ITHKStatusListener deleteDeviceListener;
    private ITHKStatusListener changeDevRemarkListener;
    private ITHKStatusListener addSubAccountListener;
    private ITHKStatusListener deleteSubAccountListener;
    private ITHKStatusListener sdCardFormatListener;
    private ITHKStatusListener subAccountListListener;
    private ITHKStatusListener alarmMessageListListener;
    private ITHKStatusListener wifiConfigListener;

    private Runnable wifiConfigTask;

    public ITHKDeviceManager(Context context) {
    }

    private static void answer(ITHKStatusListener listener, int status) {
        if (listener != null)
            listener.ithkStatus(status);
    }

    // ---- camera list ----

    public void setGetDeivceListListener(ITHKStatusListener listener) {
        deviceListListener = listener;
    }

    /** Page (from 1) of the account's cameras into deviceListJsonChar; 0 ok. */
    public void getDeviceListPage(final int page, final int pageSize) {
        CameraCloud.post(new Runnable() {
            @Override
            public void run() {
                int status = 1;
                synchronized (CameraCloud.class) {
                    if (CameraCloud.currentAccount != null) {
                        JSONArray list = new JSONArray();
                        for (CameraCloud.Camera camera : page(CameraCloud.currentCameras(), page, pageSize)) {
                            JSONObject item = new JSONObject(true);
                            item.put("sid", camera.sid);
                            item.put("status", camera.online ? 1 : 0);
                            item.put("remark", camera.remark);
                            list.add(item);
                        }
                        JSONObject result = new JSONObject(true);
                        result.put("deviceList", list);
                        deviceListJsonChar = result.toJSONString();
                        status = 0;
                    }
                }
                answer(deviceListListener, status);
            }
        });
    }

    public void setDeleteDeviceListener(ITHKStatusListener listener) {
        deleteDeviceListener = listener;
    }

    /**
     * Removes the camera from the account: the owner unbinds it (and its shares and alarms), a
     * sub-account only drops the share. 0 ok, 5 not on the account.
     */
    public void deleteDeviceForSid(final String sid) {
        CameraCloud.post(new Runnable() {
            @Override
            public void run() {
                int status;
                synchronized (CameraCloud.class) {
                    CameraCloud.Camera camera = CameraCloud.find(sid);
                    if (CameraCloud.currentAccount == null) {
                        status = 1;
                    } else if (camera == null) {
                        status = 5;
                    } else {
                        if (CameraCloud.currentAccount.equals(camera.owner)) {
                            CameraCloud.cameras.remove(sid);
                            Iterator<CameraCloud.Alarm> it = CameraCloud.alarms.iterator();
                            while (it.hasNext()) {
                                if (it.next().sid.equals(sid))
                                    it.remove();
                            }
                        } else {
                            camera.subAccounts.remove(CameraCloud.currentAccount);
                        }
                        status = 0;
                    }
                }
                answer(deleteDeviceListener, status);
            }
        });
    }

    // ---- camera details ----

    public void setChangeDevRemarkListener(ITHKStatusListener listener) {
        changeDevRemarkListener = listener;
    }

    /** 0 ok, 5 not on the account. */
    public void changeDeviceRemarkForSid(final String sid, final String remark) {
        CameraCloud.post(new Runnable() {
            @Override
            public void run() {
                int status;
                synchronized (CameraCloud.class) {
                    CameraCloud.Camera camera = CameraCloud.find(sid);
                    if (CameraCloud.currentAccount == null) {
                        status = 1;
                    } else if (camera == null) {
                        status = 5;
                    } else {
                        camera.remark = remark == null ? "" : remark;
                        status = 0;
                    }
                }
                answer(changeDevRemarkListener, status);
            }
        });
    }

    public void setSetSdCardFormatListener(ITHKStatusListener listener) {
        sdCardFormatListener = listener;
    }

    /** 0 formatted; 5 not on the account; 3 the camera is offline. */
    public void setSdCardFormat(final String sid) {
        CameraCloud.post(new Runnable() {
            @Override
            public void run() {
                int status;
                synchronized (CameraCloud.class) {
                    CameraCloud.Camera camera = CameraCloud.find(sid);
                    if (CameraCloud.currentAccount == null) {
                        status = 1;
                    } else if (camera == null) {
                        status = 5;
                    } else {
                        status = camera.online ? 0 : 3;
                    }
                }
                answer(sdCardFormatListener, status);
            }
        });
    }

    // ---- sub-accounts (shares) ----

    public void setAddSubAccountListListener(ITHKStatusListener listener) {
        addSubAccountListener = listener;
    }

    /**
     * Shares the logged-in owner's camera with account. 0 ok; 6 account unknown to the camera
     * cloud; 9 already has the camera (or is the owner); 5 camera not on the account or not owned.
     */
    public void addSubAccountForSid(final String account, final String sid) {
        CameraCloud.post(new Runnable() {
            @Override
            public void run() {
                int status;
                synchronized (CameraCloud.class) {
                    CameraCloud.Camera camera = CameraCloud.find(sid);
                    String target = CameraCloud.norm(account);
                    if (CameraCloud.currentAccount == null) {
                        status = 1;
                    } else if (camera == null || !CameraCloud.currentAccount.equals(camera.owner)) {
                        status = 5;
                    } else if (!CameraCloud.accounts.contains(target)) {
                        status = 6;
                    } else if (CameraCloud.canSee(camera, target)) {
                        status = 9;
                    } else {
                        camera.subAccounts.add(target);
                        status = 0;
                    }
                }
                answer(addSubAccountListener, status);
            }
        });
    }

    public void setdeleteSubAccountListListener(ITHKStatusListener listener) {
        deleteSubAccountListener = listener;
    }

    /** Ends a share of the owner's camera. 0 ok; 2 account is not a sub-account; 5 camera not owned. */
    public void deleteSubAccountForSid(final String account, final String sid) {
        CameraCloud.post(new Runnable() {
            @Override
            public void run() {
                int status;
                synchronized (CameraCloud.class) {
                    CameraCloud.Camera camera = CameraCloud.find(sid);
                    if (CameraCloud.currentAccount == null) {
                        status = 1;
                    } else if (camera == null || !CameraCloud.currentAccount.equals(camera.owner)) {
                        status = 5;
                    } else if (!camera.subAccounts.remove(CameraCloud.norm(account))) {
                        status = 2;
                    } else {
                        status = 0;
                    }
                }
                answer(deleteSubAccountListener, status);
            }
        });
    }

    public void setGetSubAccountListListener(ITHKStatusListener listener) {
        subAccountListListener = listener;
    }

    /** The accounts the camera is shared with, into subAccountListJsonChar. 0 ok, 5 not on the account. */
    public void getSubAccountListForSid(final String sid) {
        CameraCloud.post(new Runnable() {
            @Override
            public void run() {
                int status;
                synchronized (CameraCloud.class) {
                    CameraCloud.Camera camera = CameraCloud.find(sid);
                    if (CameraCloud.currentAccount == null) {
                        status = 1;
                    } else if (camera == null) {
                        status = 5;
                    } else {
                        subAccountListJsonChar = new JSONArray(new ArrayList<Object>(camera.subAccounts)).toJSONString();
                        status = 0;
                    }
                }
                answer(subAccountListListener, status);
            }
        });
    }

    // ---- alarm messages ----

    public void setGetAlarmMessageListListener(ITHKStatusListener listener) {
        alarmMessageListListener = listener;
    }

    /** Page (from 1) of the alarms of the account's cameras, newest first, into alarmMessageJsonChar; 0 ok. */
    public void getAlarmMessageListPage(final int page, final int pageSize) {
        CameraCloud.post(new Runnable() {
            @Override
            public void run() {
                int status = 1;
                synchronized (CameraCloud.class) {
                    if (CameraCloud.currentAccount != null) {
                        List<CameraCloud.Alarm> mine = new ArrayList<>();
                        for (CameraCloud.Alarm alarm : CameraCloud.alarms) {
                            if (CameraCloud.find(alarm.sid) != null)
                                mine.add(alarm);
                        }
                        Collections.sort(mine, new Comparator<CameraCloud.Alarm>() {
                            @Override
                            public int compare(CameraCloud.Alarm a, CameraCloud.Alarm b) {
                                return Long.compare(b.time, a.time);
                            }
                        });
                        JSONArray list = new JSONArray();
                        for (CameraCloud.Alarm alarm : page(mine, page, pageSize)) {
                            JSONObject item = new JSONObject(true);
                            item.put("sid", alarm.sid);
                            item.put("time", alarm.time);
                            item.put("message", alarm.message);
                            list.add(item);
                        }
                        alarmMessageJsonChar = list.toJSONString();
                        status = 0;
                    }
                }
                answer(alarmMessageListListener, status);
            }
        });
    }

    // ---- Wi-Fi setup of a new camera ----

    public void setWifiConfigListener(ITHKStatusListener listener) {
        wifiConfigListener = listener;
    }

    /**
     * Sends the Wi-Fi details to a camera in pairing mode (one whose device id has productCode at
     * characters 5-6 is preferred) and binds it, online, to the logged-in account. A camera joins
     * only the network of CameraCloud.setWifi (any named one if none is set): with other details
     * none answers. Looks every 3 s for up to WIFI_CONFIG_TIMEOUT s. 0 = a camera joined
     * (configDeviceSid / configDeviceId are set); -1 = no camera answered; 1 = not logged in.
     */
    public void startWifiConfig(final String ssid, final String password, final String productCode) {
        stopWifiConfig();
        wifiConfigTask = new Runnable() {
            long waited = 0;

            @Override
            public void run() {
                int status;
                synchronized (CameraCloud.class) {
                    if (CameraCloud.currentAccount == null) {
                        status = 1;
                    } else {
                        CameraCloud.Camera camera = CameraCloud.canJoin(ssid, password) ? takePairingCamera(productCode) : null;
                        if (camera != null) {
                            camera.owner = CameraCloud.currentAccount;
                            camera.online = true;
                            CameraCloud.cameras.put(camera.sid, camera);
                            configDeviceSid = camera.sid;
                            configDeviceId = camera.deviceId;
                            status = 0;
                        } else {
                            waited += WIFI_CONFIG_STEP;
                            if (waited < WIFI_CONFIG_TIMEOUT * 1000L) {
                                CameraCloud.postDelayed(this, WIFI_CONFIG_STEP);
                                return;
                            }
                            status = -1;
                        }
                    }
                }
                wifiConfigTask = null;
                answer(wifiConfigListener, status);
            }
        };
        CameraCloud.postDelayed(wifiConfigTask, WIFI_CONFIG_STEP);
    }

    /** Stops a running Wi-Fi setup; no answer. */
    public void stopWifiConfig() {
        if (wifiConfigTask != null) {
            CameraCloud.removePost(wifiConfigTask);
            wifiConfigTask = null;
        }
    }

    private static CameraCloud.Camera takePairingCamera(String productCode) {
        if (CameraCloud.pairingCameras.isEmpty())
            return null;
        CameraCloud.Camera chosen = CameraCloud.pairingCameras.get(0);
        for (CameraCloud.Camera camera : CameraCloud.pairingCameras) {
            if (productCode != null && camera.deviceId != null && camera.deviceId.length() >= 7
                    && camera.deviceId.substring(5, 7).equals(productCode)) {
                chosen = camera;
                break;
            }
        }
        CameraCloud.pairingCameras.remove(chosen);
        return chosen;
    }

    private static <T> List<T> page(List<T> all, int page, int pageSize) {
        int from = Math.max(0, (page - 1) * pageSize);
        int to = Math.min(all.size(), from + Math.max(0, pageSize));
        if (from >= to)
            return new ArrayList<>();
        return all.subList(from, to);
    }
}
