/*
 * Exercises App under Robolectric: its first-launch and later-launch reports, its worker queue,
 * its memory callbacks and the two receivers. Analytics output is read back from the log tag
 * "Analytics", and work that App posts to its worker or to the main looper runs only when a test
 * idles that looper.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Robolectric creates the manifest's application class before each test, so its onCreate has
     * already run once here.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    private List<String> analytics() {
        return ShadowLog.getLogsForTag("Analytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * The worker's looper advances only when idled, so queued reports stay pending until this
     * runs.
     */
    private void idleWorker() {
        shadowOf(App.getWorkerHandler().getLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs onReceive before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchReportsAndLaterLaunchStarts() {
        String pkg = app.getPackageName();
        // Both reports were queued on the worker by the first onCreate; kbd_version is 0 as no
        // keyboard is installed here.
        idleWorker();
        assertEquals(List.of("app_launch " + pkg + " {name=Keyboard Theme, app_version=11, kbd_version=0}",
                "first_launch 0"), analytics());
        // The default true would fail this, so the first launch must have stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_launch", true));
        assertEquals(11, PreferenceManager.getDefaultSharedPreferences(app).getInt("last_version", 0));

        ShadowLog.clear();
        // A second onCreate counts as a later launch and logs only app_start.
        app.onCreate();
        assertEquals(List.of("app_start " + pkg), analytics());
    }

    @Test
    public void postRunsTasksInOrderOnTheWorker() {
        List<String> ran = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            int n = i;
            App.post(() -> ran.add(n + " " + Thread.currentThread().getName()));
        }
        // A null task must not disturb the queue: the list still holds exactly the three tasks.
        App.post(null);
        idleWorker();
        // The order and the thread name "Worker" show the tasks ran one after another on the
        // worker thread.
        assertEquals(List.of("0 Worker", "1 Worker", "2 Worker"), ran);
    }

    @Test
    public void lowMemoryAndTrimClearGlide() {
        BitmapPool pool = Glide.get(app).getBitmapPool();
        // Each put is followed by a callback and a get of the same size, so null means the
        // callback emptied Glide's bitmap pool.
        pool.put(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        app.onLowMemory();
        assertNull(pool.get(10, 10, Bitmap.Config.ARGB_8888));
        pool.put(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        app.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(pool.get(10, 10, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void keyboardInstallOpensTheLauncherScreen() {
        // An unrelated package starts nothing.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The keyboard's install opens MainActivity with source "install".
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Screens.KEYBOARD)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("install", started.getStringExtra("source"));
    }

    @Test
    public void bootReceiverIsEnabledAndReportsBoot() {
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        // Already enabled, which shows the app's start enabled the receiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
        // Addressed to the component explicitly, so the action check in onReceive is what decides.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(boot));
        assertTrue(analytics().contains("boot_completed " + app.getPackageName()));
    }
}
