/*
 * Stand-in for the LocalizationActivity library (com.akexorcist), which no registry serves:
 * written from its callers in this app (18 activities extend it; ProfileFragment and
 * BubbleLanguageFragment cast their host to it).
 *
 * The app language the user picks is kept in SharedPreferences ("localization_activity",
 * key "language", a BCP 47 language tag). With no stored choice the device language is used.
 * The language is applied (Locale.setDefault plus the resources' configuration) when the
 * activity's base context is attached, in onCreate and in onResume. setLanguage stores a new
 * choice, applies it and recreates the screen so it is redrawn in that language; a call made while
 * the activity is still inside onCreate only applies it (no recreate). A screen that was built
 * with another language than the stored one (changed on another screen meanwhile) recreates
 * itself when it resumes.
 *
 * getApplicationContext() is not overridden: it stays the Application object.
 */
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

public abstract class LocalizationActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "localization_activity";
    private static final String KEY_LANGUAGE = "language";

    /** The language this screen was built with. */
    private Locale appliedLocale;
    /** True from onCreate until onStart: a language change then needs no recreate. */
    private boolean creating;

    @Override
    protected void attachBaseContext(Context newBase) {
        applyLocale(newBase, readLanguage(newBase));
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        creating = true;
        Locale locale = getCurrentLanguage();
        applyLocale(getBaseContext(), locale);
        appliedLocale = locale;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        creating = false;
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Locale locale = getCurrentLanguage();
        applyLocale(getBaseContext(), locale);
        if (appliedLocale != null && !locale.equals(appliedLocale)) {
            // Changed on another screen while this one was in the background. Recreating from
            // inside onResume is deferred to the next main-loop turn.
            appliedLocale = locale;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !isDestroyed()) {
                        recreate();
                    }
                }
            });
        }
    }

    /** The app language: the stored choice, else the device language. Never null. */
    public Locale getCurrentLanguage() {
        return readLanguage(this);
    }

    /** A language code such as "en", "zh_HK" or "zh-HK". */
    public void setLanguage(String language) {
        if (language == null || language.trim().isEmpty()) {
            return;
        }
        setLanguage(parseLocale(language.trim()));
    }

    public void setLanguage(Locale locale) {
        if (locale == null) {
            return;
        }
        Locale stored = getCurrentLanguage();
        if (locale.equals(stored) && locale.equals(appliedLocale)) {
            return;
        }
        getPrefs(this).edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply();
        applyLocale(getBaseContext(), locale);
        if (creating || appliedLocale == null) {
            // Still inside onCreate: the locale is applied, the screen is not recreated.
            appliedLocale = locale;
            return;
        }
        if (locale.equals(appliedLocale)) {
            return;
        }
        appliedLocale = locale;
        if (!isFinishing()) {
            recreate();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static Locale readLanguage(Context context) {
        String tag = getPrefs(context).getString(KEY_LANGUAGE, null);
        if (tag != null && !tag.isEmpty()) {
            Locale locale = Locale.forLanguageTag(tag);
            if (!locale.getLanguage().isEmpty()) {
                return locale;
            }
        }
        return deviceLocale();
    }

    @SuppressWarnings("deprecation")
    private static Locale deviceLocale() {
        Locale locale = null;
        try {
            Configuration system = Resources.getSystem().getConfiguration();
            if (Build.VERSION.SDK_INT >= 24) {
                if (!system.getLocales().isEmpty()) {
                    locale = system.getLocales().get(0);
                }
            } else {
                locale = system.locale;
            }
        } catch (RuntimeException ignored) {
            // fall back to the JVM default below
        }
        return locale != null ? locale : Locale.getDefault();
    }

    private static Locale parseLocale(String language) {
        if (language.indexOf('-') >= 0) {
            return Locale.forLanguageTag(language);
        }
        String[] parts = language.split("_", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Context context, Locale locale) {
        if (context == null) {
            return;
        }
        Locale.setDefault(locale);
        updateResources(context.getResources(), locale);
        Context app = context.getApplicationContext();
        if (app != null && app != context && app.getResources() != context.getResources()) {
            updateResources(app.getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        if (resources == null) {
            return;
        }
        Configuration config = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= 17) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
