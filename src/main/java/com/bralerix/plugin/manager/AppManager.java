/*
 * Holds one process-wide instance whose keyboardId, read from resources by init, names the
 * keyboard package that the other methods check, open the store page for, or launch. init must run
 * before any other method, since keyboardId stays null until then.
 */
package com.bralerix.plugin.manager;

import lib.core.util.AppUtils;
import data.prefs.store.core.PrefStore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Knows the keyboard that this theme is for, and installs it or applies the theme to it.
 */
public class AppManager {
    private static AppManager instance;

    private String keyboardId;

    /**
     * synchronized, so that two threads calling it first can't create two instances.
     */
    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void init() {
        keyboardId = AppUtils.getKeyboardId(App.getAppContext());
    }

    public boolean isKeyboardInstalled(Context context) {
        return AppUtils.getKeyboardVersion(context, keyboardId) > 0;
    }

    /**
     * Opens the keyboard's store page.
     */
    public void installKeyboard(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + keyboardId));
        // setFlags replaces any flags already set; NEW_TASK is required when the context isn't an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the keyboard with this app's package as the "theme" extra and stores "apply_kb". Does
     * nothing when the keyboard has no launch intent.
     */
    public void applyTheme(Context context) {
        // Null when the keyboard isn't installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(keyboardId);
        if (intent == null) {
            return;
        }
        intent.putExtra("theme", context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Stored only after startActivity, never on the early return.
        PrefStore.putBoolean(context, "apply_kb", true);
    }
}
