/*
 * Stand-in for the analytics service's SDK, which can't be had here: each event is written as one
 * line to Logcat under the tag "Analytics" instead of being sent.
 */
package lib.core.analytics;

import android.content.Context;
import android.util.Log;

import lib.common.tracking.event.EventParams;

public final class Analytics {
    private static final String TAG = "Analytics";
    private static String appKey;

    private Analytics() {
    }

    public static void init(Context context, String key, String secret) {
        appKey = key;
    }

    /**
     * Writes the event's name, package and parameters (none when params is null).
     */
    public static void logEvent(Context context, String event, String packageName, EventParams params) {
        Log.i(TAG, event + " " + packageName + (params == null ? "" : " " + params));
    }

    public static void logAction(Context context, String action, String label) {
        Log.i(TAG, action + " " + label);
    }
}
