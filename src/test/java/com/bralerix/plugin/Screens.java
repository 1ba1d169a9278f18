/*
 * Test helpers that start activities through Robolectric the way the launcher would, install the
 * keyboard package into the shadow package manager, and idle the main looper until background
 * image work has landed. installKeyboard must run before launch to get the theme screen, because
 * MainActivity picks its layout in onCreate.
 */
package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;

import com.ikeyboard.theme.spooky.skeleton.love.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Opens screens as the phone does and waits for what other threads (Glide, the blur) deliver.
 */
public final class Screens {

    /**
     * Must equal the keyboard id in the app's resources: the tests match store links, launched
     * packages and install broadcasts against it.
     */
    public static final String KEYBOARD = "com.bralerix.keyboard";

    private Screens() {
    }

    /**
     * Starts the activity that the package's launcher intent names, with the "source" extra.
     */
    public static ActivityController<? extends Activity> launch(String source) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null source still puts a "source" extra, and getStringExtra then reads null.
        intent.putExtra("source", source);
        return start(intent);
    }

    /**
     * Starts the activity and waits until its screen is loaded, its blurred background included, so
     * that no image load is left running into the next test.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, resume and becoming visible, so views
        // are attached and posted tasks queued.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Every screen started here must contain iv_bg_blur, or this is null and the wait fails.
        ImageView blurred = controller.get().findViewById(R.id.iv_bg_blur);
        idleUntil(() -> blurred.getDrawable() != null);
        return controller;
    }

    /**
     * Installs the keyboard, the other program, with a launcher activity.
     */
    public static void installKeyboard() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = KEYBOARD;
        // Any value above 0 makes isKeyboardInstalled true.
        info.versionCode = 7;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(KEYBOARD, KEYBOARD + ".Main");
        // Without a MAIN/LAUNCHER activity getLaunchIntentForPackage returns null and applyTheme
        // does nothing.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /**
     * Idles the main looper until done holds; fails after ten seconds.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idled repeatedly because image loading and the blur finish on other threads and post
            // back to the main looper; the 20 ms sleep gives them time.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not load");
            }
            Thread.sleep(20);
        }
    }
}
