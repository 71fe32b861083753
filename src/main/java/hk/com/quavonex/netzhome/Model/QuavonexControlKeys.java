/*
 * String keys for device control commands (power, color, local alarm and sensor mode), together
 * with the values accepted for sensor mode, local alarm and power.
 */
package hk.com.quavonex.netzhome.Model;

public class QuavonexControlKeys {
    public static final String KEY_POWER = "POWER";
    public static final String KEY_COLOR = "COLOR";
    public static final String KEY_LOCAL_ALARM = "LOCAL_ALARM";
    public static final String KEY_SENSOR_MODE = "SENSOR_MODE";
    public static final String SENSOR_MODE_OFF = "OFF";
    public static final String SENSOR_MODE_SAFE = "SAFE";
    public static final String SENSOR_MODE_SILENT = "SILENT";
    public static final String SENSOR_MODE_ALERT = "ALERT";
    /**
     * Local alarm and power values are two-digit codes, while sensor modes use words.
     */
    public static final String LOCAL_ALARM_ENABLE = "01";
    public static final String LOCAL_ALARM_DISABLE = "02";
    public static final String POWER_ON = "00";
    public static final String POWER_OFF = "01";
}
