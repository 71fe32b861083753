package hk.com.quavonex.netzhome.bean;

import java.util.List;

/**
 * The camera list JSON from the camera SDK (ITHKDeviceManager.deviceListJsonChar), read with
 * fastjson: {"deviceList": [ {...}, ... ]}.
 */
public class SolrinorBean {

    private List<DeviceBean> deviceList;

    public SolrinorBean() {
    }

    public List<DeviceBean> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<DeviceBean> deviceList) {
        this.deviceList = deviceList;
    }
}
