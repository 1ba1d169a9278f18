/*
 * Looks up the keyboard's installed versionCode and logs it as "first_launch", for example
 * "first_launch 0" when the keyboard is missing.
 */
package com.bralerix.plugin.receiver;

import lib.core.analytics.Analytics;
import lib.core.util.AppUtils;

import android.content.Context;

/**
 * Run by App on the first launch: reports the keyboard's version (0 when it isn't installed).
 */
public class FirstLaunchHelper {
    private final Context context;

    public FirstLaunchHelper(Context context) {
        this.context = context;
    }

    public void run() {
        int keyboardVersion = AppUtils.getKeyboardVersion(context, AppUtils.getKeyboardId(context));
        Analytics.logAction(context, "first_launch", "" + keyboardVersion);
    }
}
