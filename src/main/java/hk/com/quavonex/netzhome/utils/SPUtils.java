package hk.com.quavonex.netzhome.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Static helpers over the app's SharedPreferences file, which holds the logged-in account (USERID,
 * USERNAME, TOKEN, PW_SESSION, APPINTERVAL, NICKNAME) and app flags (FIRSTOPEN,
 * RememberMe, HIDE_PASSWORD, WIFINAME, WIFIPASS).
 */
public class SPUtils {

    private static final String SP_NAME = "netzHomeSP";

    /**
     * Account keys removed on logout. USERNAME and RememberMe stay, so the login screen can fill
     * the e-mail in again. PASSWORD is no longer saved; a copy left by an earlier version goes too.
     */
    private static final String[] ACCOUNT_KEYS = {"USERID", "PASSWORD", "TOKEN", "PW_SESSION", "NICKNAME", "APPINTERVAL"};

    private static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" for a key that was never saved, never null.
     */
    public static String getString(Context context, String key) {
        return getSP(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        getSP(context).edit().putString(key, value).apply();
    }

    /**
     * Returns true for a key that was never saved, so FIRSTOPEN is true on a fresh install and
     * HIDE_PASSWORD starts masked.
     */
    public static boolean getBoolean(Context context, String key) {
        return getSP(context).getBoolean(key, true);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getSP(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Saves every entry in one edit. Boolean values are stored as booleans and the rest as
     * strings, so getBoolean and getString read them back.
     */
    public static void saveSpInfo(Context context, Map<String, Object> map) {
        SharedPreferences.Editor editor = getSP(context).edit();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else {
                editor.putString(entry.getKey(), (String) entry.getValue());
            }
        }
        editor.apply();
    }

    /**
     * Forgets the logged-in account, so the login screens no longer forward to MenuActivity.
     */
    public static void clearAccount(Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        for (String key : ACCOUNT_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }
}
