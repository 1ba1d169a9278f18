/*
 * Drives the three screens end to end at a phone's size with native graphics: the install screen,
 * the theme screen once Screens.installKeyboard has run, and the wallpaper screen. Taps are made
 * with performClick and their effects read from the shadow application's started intents, the
 * shadow wallpaper manager and PrefStore. Where the pointing finger sits is read from the BELOW
 * rule of its RelativeLayout parameters, which names the view it is placed under.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;
import com.bralerix.plugin.view.WallpaperInstallView;
import com.ikeyboard.theme.spooky.skeleton.love.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.function.Consumer;

import data.prefs.store.core.PrefStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {

    private static Bitmap bitmap(ImageView view) {
        // Assumes a BitmapDrawable; any other drawable makes the cast throw.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int fingerAnchor(Activity activity) {
        View finger = activity.findViewById(R.id.finger);
        // The id of the view the finger sits below, or 0 when no such rule is set.
        return ((RelativeLayout.LayoutParams) finger.getLayoutParams()).getRule(RelativeLayout.BELOW);
    }

    private static void assertSetAsWallpaperOpensItWith(Activity activity, String source) {
        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        // getNextStartedActivity takes the oldest started intent not yet read, so intents of
        // earlier clicks must have been read first.
        Intent wallpaper = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), wallpaper.getComponent().getClassName());
        assertEquals(source, wallpaper.getStringExtra("source"));
    }

    /**
     * Takes the screen's view out of the window and back, moves the finger again and lets it bob
     * twice, so that each listener that the view left on its animator is called.
     */
    private static void reattachAndBob(Activity activity, int id, Consumer<View> restart) {
        View view = activity.findViewById(id);
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and re-adding fires the view's detach and attach callbacks, as the screen going
        // away and coming back does.
        parent.removeView(view);
        parent.addView(view);
        restart.accept(view);
        // Advances the main looper's clock 2100 ms, running every animation frame and listener due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void fingerBobsOnAfterEachScreenComesBack() throws Exception {
        // Launched before the keyboard is installed, so this is the install screen.
        Activity install = Screens.launch(null).get();
        reattachAndBob(install, R.id.preview, view -> ((PreviewInstallView) view).restartFingerAnimation());
        Activity wallpaper = Screens.start(new Intent(install, WallpaperActivity.class)).get();
        reattachAndBob(wallpaper, R.id.wallpaper, view -> ((WallpaperInstallView) view).resumeAnimation());
        // Installed only now, so the next launch gets the theme screen.
        Screens.installKeyboard();
        Activity theme = Screens.launch(null).get();
        reattachAndBob(theme, R.id.preview, view -> ((PreviewThemeView) view).restartAnimation());
    }

    @Test
    public void installScreenInstallsTheKeyboard() throws Exception {
        Activity activity = Screens.launch("notification").get();
        assertTrue(activity.findViewById(R.id.preview) instanceof PreviewInstallView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finger).getVisibility());
        // Non-empty typed text shows the preview was already typing when setup returned.
        assertFalse(((TextView) activity.findViewById(R.id.typed_text)).getText().toString().isEmpty());

        activity.findViewById(R.id.install).performClick();
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the keyboard package.
        assertEquals("market://details?id=" + Screens.KEYBOARD, store.getDataString());

        // The "notification" source reaches the wallpaper screen unchanged.
        assertSetAsWallpaperOpensItWith(activity, "notification");
    }

    @Test
    public void themeScreenAppliesThenPointsAtTheWallpaper() throws Exception {
        Screens.installKeyboard();
        ActivityController<? extends Activity> controller = Screens.launch("install");
        Activity activity = controller.get();
        assertTrue(activity.findViewById(R.id.preview) instanceof PreviewThemeView);
        Bitmap screenshot = bitmap(activity.findViewById(R.id.keyboard_screenshot));
        // Just outside the circle of keyboard_background: the blur brings in some of its colour.
        int x = screenshot.getWidth() * 100 / 360, y = screenshot.getHeight() / 2;
        Bitmap blurred = bitmap(activity.findViewById(R.id.iv_bg_blur));
        assertEquals(screenshot.getWidth(), blurred.getWidth());
        // Equal widths but a different pixel show the background is a blurred copy, not the
        // screenshot itself.
        assertNotEquals(screenshot.getPixel(x, y), blurred.getPixel(x, y));

        activity.findViewById(R.id.install).performClick();
        Intent keyboard = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Screens.KEYBOARD, keyboard.getComponent().getPackageName());
        assertEquals(activity.getPackageName(), keyboard.getStringExtra("theme"));
        assertTrue(PrefStore.getBoolean(activity, "apply_kb"));
        // pause then resume runs onResume, whose restartAnimation moves the finger under the
        // install container now that apply_kb is stored.
        controller.pause().resume();
        assertEquals(R.id.install_container, fingerAnchor(activity));

        assertSetAsWallpaperOpensItWith(activity, "install");
    }

    @Test
    public void fingerPicksItsButton() throws Exception {
        Screens.installKeyboard();
        Activity activity = Screens.launch(null).get();
        PreviewThemeView view = activity.findViewById(R.id.preview);
        // With no flags stored the finger points at the icon.
        assertEquals(R.id.ic_icon, fingerAnchor(activity));

        PrefStore.putBoolean(activity, "apply_kb", true);
        // The finger's target is chosen again on every restartAnimation, from the stored flags and
        // the view's source and description.
        view.restartAnimation();
        assertEquals(R.id.install_container, fingerAnchor(activity));

        PrefStore.putBoolean(activity, "apply_wallpaper", true);
        // apply_wallpaper sends it back to the icon and is cleared by the view, so the next choice
        // starts afresh.
        view.restartAnimation();
        assertEquals(R.id.ic_icon, fingerAnchor(activity));
        assertFalse(PrefStore.getBoolean(activity, "apply_wallpaper"));

        // A "splash" source keeps it on the icon.
        view.setSource("splash");
        view.restartAnimation();
        assertEquals(R.id.ic_icon, fingerAnchor(activity));

        // An empty install description keeps it on the icon; a non-empty one moves it under the
        // description.
        view.setInstallDescription("");
        view.restartAnimation();
        assertEquals(R.id.ic_icon, fingerAnchor(activity));
        view.setInstallDescription("Install");
        view.restartAnimation();
        assertEquals(R.id.description, fingerAnchor(activity));
    }

    @Test
    public void wallpaperScreenSetsTheWallpaper() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperActivity.class).putExtra("source", "splash");
        Activity activity = Screens.start(intent).get();
        // The screen has saved the wallpaper file by the time setup returns, and setWallpaper
        // reads that file on the tap.
        assertTrue(new File(activity.getExternalFilesDir(null), "wallpaper.jpg").length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finger).getVisibility());

        // The tap sets the shadow's system wallpaper, stores apply_wallpaper and finishes the
        // activity.
        activity.findViewById(R.id.install).performClick();
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(PrefStore.getBoolean(activity, "apply_wallpaper"));
        assertTrue(activity.isFinishing());
    }
}
