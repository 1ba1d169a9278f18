/*
 * Registered at runtime for package-added broadcasts; when the added package is the keyboard it
 * logs the install and opens MainActivity with source "install", whose onCreate then finds the
 * keyboard and shows the theme screen. Other packages are ignored.
 */
package com.bralerix.plugin.receiver;

import lib.core.analytics.Analytics;
import lib.core.util.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralerix.plugin.activity.MainActivity;

/**
 * Opens the theme preview once the keyboard is installed, so that the user can apply the theme.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: URI, and a filter with no scheme matches only
        // intents without data, so without this nothing would arrive.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For "package:com.other.app" this yields "com.other.app"; a missing URI yields null,
        // which equals then rejects.
        String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        if (!AppUtils.getKeyboardId(context).equals(packageName)) {
            return;
        }
        Analytics.logAction(context, "keyboard_installed", packageName);
        Intent launch = new Intent(context, MainActivity.class);
        // Needed because a receiver's context isn't an Activity.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra("source", "install");
        context.startActivity(launch);
    }
}
