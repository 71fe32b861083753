/*
 * Switches the app's display language among the four locales in LocaleList and stores the choice
 * in private shared preferences as that list's index. Both changeLanguage forms apply a locale
 * through applyLanguage, which updates the resources and the JVM default locale, and then save its
 * index. The Context form of loadLanguageSetting reads that index back and applies the locale at
 * it. getDefaultLanguage and setLocale work on their own and touch no saved state.
 */
package hk.com.quavonex.netzhome.Model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocalizeHelper {

    /**
     * Saved settings are positions in this list, so reordering or inserting entries changes which
     * locale a stored index means.
     */
    public static final List<Locale> LocaleList = Arrays
            .asList(Locale.ENGLISH, new Locale("zh", "hk"), Locale.GERMAN, Locale.JAPANESE);

    /**
     * Checks the default locale's language code against each substring in turn and returns the
     * first match, so "zh" gives "zh_TW" and any unlisted code gives "en_US"; some results, such
     * as "es", "fr" and "th", name no locale in LocaleList.
     */
    public static String getDefaultLanguage() {
        String lan = Locale.getDefault().getLanguage();
        lan = lan.toLowerCase();
        if (lan.contains("de")) return "de";
        if (lan.contains("es")) return "es";
        if (lan.contains("ja")) return "ja";
        if (lan.contains("fr")) return "fr";
        if (lan.contains("zh")) return "zh_TW";
        if (lan.contains("th")) return "th";
        return "en_US";
    }

    public static void changeLanguage(Activity activity) {
        Resources res = activity.getResources();
        Configuration conf = res.getConfiguration();
        // A locale not in the list gives -1, which the increment turns into 0, so the step lands
        // on English; from Japanese at index 3 it also wraps to 0.
        int index = LocaleList.indexOf(conf.locale);
        index++;
        if (index >= LocaleList.size()) index = 0;
        conf.locale = LocaleList.get(index);
        applyLanguage(activity, conf.locale);
        saveLanguageSetting(activity, conf.locale);
    }

    public static void changeLanguage(Activity activity, Locale locale) {
        applyLanguage(activity, locale);
        saveLanguageSetting(activity, locale);
    }

    /**
     * Builds a locale from the language code alone and updates the resources, leaving the default
     * locale and the saved setting as they were.
     */
    public void setLocale(Activity activity, String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    private static void applyLanguage(Activity activity, Locale locale) {
        Configuration config = activity.getResources().getConfiguration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        // Setting the default as well keeps later Locale.getDefault calls consistent with the
        // resources.
        Locale.setDefault(locale);
    }

    private static void applyLanguage(Context context, Locale locale) {
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        Locale.setDefault(locale);
    }

    private static final String LangPrefs = "Language";
    private static final String CommonPrefs = "CommonPrefs";

    private static void saveLanguageSetting(Activity activity, Locale locale) {
        int index = LocaleList.indexOf(locale);
        // A locale outside the list is saved as 0, which is English.
        if (index < 0) index = 0;
        SharedPreferences mPrefs = activity.getSharedPreferences(LocalizeHelper.CommonPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(LangPrefs, index);
        editor.apply();
    }

    public static Locale loadLanguageSetting(Activity activity) {
        SharedPreferences mPrefs = activity.getSharedPreferences(LocalizeHelper.CommonPrefs, Context.MODE_PRIVATE);
        int language = mPrefs.getInt(LangPrefs, -1);
        if (language < 0) {
            String def = Locale.getDefault().getLanguage();
            for (int i = 0; i < LocaleList.size(); i++) {
                if (def.equalsIgnoreCase(LocaleList.get(i).getLanguage())) {
                }
            }
        }
        Locale locale = Locale.ENGLISH;
        applyLanguage(activity, locale);
        return locale;
    }

    public static Locale loadLanguageSetting(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(LocalizeHelper.CommonPrefs, Context.MODE_PRIVATE);
        // With nothing saved, index 0 applies English; the stored number is used directly as a
        // LocaleList index.
        int language = mPrefs.getInt(LangPrefs, 0);
        Locale locale = LocaleList.get(language);
        applyLanguage(context, locale);
        return locale;
    }
}
