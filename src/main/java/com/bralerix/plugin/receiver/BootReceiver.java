/*
 * Enables a receiver at runtime and, on the boot broadcast, logs "boot_completed" with the app's
 * package name.
 */
package com.bralerix.plugin.receiver;

import lib.core.analytics.Analytics;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Declared disabled in the manifest; register enables it. The boot broadcast starts the process,
 * and so App's start.
 */
public class BootReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        // DONT_KILL_APP keeps the running process alive while the component's state changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked because an intent addressed to this component explicitly reaches it whatever its
        // action.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Analytics.logAction(context, "boot_completed", context.getPackageName());
        }
    }
}
