package hk.com.quavonex.netzhome.bean;

/**
 * One camera of the camera SDK account, an element of SolrinorBean's deviceList.
 */
public class DeviceBean {

    /**
     * Camera serial id used by the camera SDK; the server keeps it as the device's mac_address.
     */
    private String sid;

    /**
     * 0 = offline; any other value = online.
     */
    private int status;

    /**
     * Remark the user gave the camera in the camera SDK (changeDeviceRemarkForSid).
     */
    private String remark;

    public DeviceBean() {
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
