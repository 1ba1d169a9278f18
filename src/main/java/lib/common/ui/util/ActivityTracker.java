/*
 * Keeps a static, lock-guarded list of weak references to activities. register adds an activity
 * once, onActivityDestroyed removes it, and onActivityCreated only prunes entries whose activity
 * has been collected, without adding the new one.
 */
package lib.common.ui.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the activities that are alive. The references are weak, so a tracked activity is never
 * leaked.
 */
public final class ActivityTracker {
    private static final List<WeakReference<Activity>> activities = new ArrayList<>();

    private ActivityTracker() {
    }

    public static synchronized void register(Activity activity) {
        for (WeakReference<Activity> ref : activities) {
            if (ref.get() == activity) {
                return;
            }
        }
        activities.add(new WeakReference<>(activity));
    }

    /**
     * Drops the references whose activities have been collected.
     */
    public static synchronized void onActivityCreated(Activity activity) {
        remove(null);
    }

    public static synchronized void onActivityDestroyed(Activity activity) {
        remove(activity);
    }

    /**
     * Not synchronized itself: callers hold the class lock. With null it matches cleared
     * references, whose get returns null.
     */
    private static void remove(Activity activity) {
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext(); ) {
            if (it.next().get() == activity) {
                it.remove();
            }
        }
    }
}
