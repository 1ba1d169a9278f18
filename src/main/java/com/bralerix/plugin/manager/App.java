/*
 * Sets up process-wide state when the application starts. A static reference to the application
 * serves callers that need a Context, and one lazily created "Worker" handler thread runs posted
 * tasks one at a time in post order. onCreate sets that reference, creates the worker, initializes
 * analytics and the other modules, and logs a launch or start event. It then registers the
 * receivers, runs first-launch work when no version is stored, and hooks activity lifecycle
 * callbacks. The memory callbacks forward to Glide's in-memory cache.
 */
package com.bralerix.plugin.manager;

import lib.core.analytics.Analytics;
import lib.core.util.Logger;
import lib.core.util.AppUtils;
import lib.common.tracking.event.EventParams;
import lib.common.ui.util.ActivityTracker;
import lib.module.init.ModuleInitializer;
import data.prefs.store.core.PrefStore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.spooky.skeleton.love.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.FirstLaunchHelper;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.smartcross.app.AppInitializer;

public class App extends MultiDexApplication {
    /**
     * Assigned in onCreate, so getAppContext returns null for any caller running before that.
     */
    private static App instance;

    private static HandlerThread workerThread;
    private static Handler workerHandler;

    /**
     * A null task is dropped; other tasks go to the shared worker thread and run there one after
     * another.
     */
    public static void post(Runnable r) {
        if (r == null) {
            return;
        }
        Handler handler = getWorkerHandler();
        if (handler != null) {
            handler.post(r);
        } else {
            // not post, start a new thread to run
            new Thread(r).start();
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls create a single thread; after that the same thread
     * and handler are reused, and nothing here ever quits the thread.
     */
    public synchronized static Handler getWorkerHandler() {
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    /**
     * Only creation and destruction are forwarded to ActivityTracker; the other callbacks are left
     * empty.
     */
    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTracker.register(activity);
                ActivityTracker.onActivityCreated(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityTracker.onActivityDestroyed(activity);
            }
        });
    }

    /**
     * The "app_launch" flag defaults to true, so the first run logs "app_launch" with the app name
     * and versions, and later runs log "app_start". The flag is only cleared once the posted task
     * commits on the worker thread, keeping the synchronous commit off the main thread.
     */
    public void reportAppLaunch() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_launch", true)) {
            String kbdId = AppUtils.getKeyboardId(this);
            EventParams eventParams = new EventParams();
            eventParams.put("name", getString(R.string.app_name));
            // Concatenating with "" turns the version values into strings for the event
            // parameters.
            eventParams.put("app_version", "" + AppUtils.getAppVersion(this));
            eventParams.put("kbd_version", "" + AppUtils.getKeyboardVersion(this, kbdId));
            Analytics.logEvent(this, "app_launch", this.getPackageName(), eventParams);
            post(new Runnable() {
                @Override
                public void run() {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("app_launch", false).commit();
                }
            });
        } else {
            Analytics.logEvent(this, "app_start", getPackageName(), null);
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any initializer runs, so code calling getAppContext during startup gets this
        // instance.
        instance = this;
        new Logger.Config().setEnabled(false);

        // Creates the worker thread up front, so the post in reportAppLaunch finds a ready
        // handler.
        getWorkerHandler();

        // Analytics init
        Analytics.init(this, "YOUR_APP_KEY", "YOUR_APP_SECRET");

        AppInitializer.init(getApplicationContext());

        ModuleInitializer.getInstance().init(getApplicationContext());

        AppManager.getInstance().init();

        // add app Launch
        reportAppLaunch();

        BootReceiver.register(this);

        //增加monitor pkg
        PackageInstallReceiver.register(this);

        // A stored 0 means no version was saved. With 0, the first-launch helper runs and 11 is
        // stored. With 11, nothing happens. With another value such as 10, the helper is skipped
        // and 11 is stored.
        int lastKbdVersion = PrefStore.getInt(this, "last_version", 0);
        // No stored version means this is the first launch
        if (lastKbdVersion == 0) {
            new FirstLaunchHelper(this).run();
        }
        if (11 != lastKbdVersion) {
            PrefStore.putInt(this, "last_version", 11);
        }

        // It's main thread
        registerActivityCallbacks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops all of Glide's in-memory bitmaps, while onTrimMemory below passes the level so
        // Glide trims only as much as asked.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }
}
