package hk.com.quavonex.netzhome.Fragment;

import android.support.v4.app.Fragment;

/**
 * Base for per-device tabs. isActive tracks whether this tab is shown, and updateView is a
 * refresh hook that does nothing by default.
 */
public abstract class DeviceSubScreenFragment extends Fragment {
    public int position;
    public String deviceId;

    protected boolean isActive;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void becomeActive() {
        isActive = true;
    }

    public void becomeInactive() {
        isActive = false;
    }

    public void updateView() {
    }

    public abstract String getTitle();

    public abstract SubScreenType getType();

    public enum SubScreenType {
        SubScreenSetting,
        SubScreenHistory,
        SubScreenScheduler,
        SubScreenTemperature,
        SubScreenLightColor
    }
}
