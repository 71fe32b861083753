package hk.com.quavonex.netzhome.Model;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * App-wide settings. AppID picks the brand the screens are built for; the login values are copied
 * in at runtime from the stored account. Constants sent to the server are plain app values.
 */
public class Common {

    /**
     * Brand id sent as appId. "102" reaches LoginActivity2, UserGuideActivity, the rules tab, the
     * camera page and the camera SDK login.
     */
    public static String AppID = "102";

    /**
     * Copies of the stored USERID and PW_SESSION, set when MenuActivity starts.
     */
    public static String UserID = "";
    public static String PW_Session = "";

    /**
     * Alert mode returned by the last login.
     */
    public static String Mode = "";

    /**
     * Sender id for the push token request.
     */
    public static String SENDER_ID = "102030405060";

    /**
     * Device codes must share the first character and characters 2-4 ("102", the AppID) with
     * this, or have "888" at 2-4 (PairActivity).
     */
    public static String CustomerID = "10102";

    /**
     * Vendor code for the camera SDK login.
     */
    public static String pCode = "netzhome102";

    public static String camera_API_key = "netzhome-camera-102";
    public static String operation_type = "app";
    public static String api_key_index = "1";

    /**
     * Camera snapshots are saved here as thumbnail_<sid>.png. Ends with a separator, because the
     * file name is appended directly.
     */
    public static final String CAM_CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/.netzHome/camera/";

    /**
     * The language code (for example "en") is appended to this.
     */
    public static final String USERINSTRUCTIONS_URL = "https://app.smarthome.example/site/user-instruction?lang=";
    public static final String TERMSCONDITIONS_URL = "https://app.smarthome.example/site/terms";
    public static final String ABOUTUS_URL = "https://app.smarthome.example/site/about";

    /**
     * Languages offered in the language list, in display order. Same list as
     * LocalizeHelper.LocaleList.
     */
    public static Locale[] localeList = LocalizeHelper.LocaleList.toArray(new Locale[0]);

    /**
     * Name of the language written in that language, for example "English", "Deutsch" or
     * "中文 (香港)".
     */
    public static String getDisplayNameForLocale(Locale locale) {
        return locale.getDisplayName(locale);
    }

    /**
     * Reads an app setting from the default preferences as text. A setting that was never saved
     * gives "".
     */
    public static String loadSetting(Context context, String key) {
        Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
        if (value == null)
            return "";
        return String.valueOf(value);
    }
}
