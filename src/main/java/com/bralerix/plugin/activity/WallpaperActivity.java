/*
 * Shows the wallpaper screen and, when its button or preview is tapped, streams the JPEG from the
 * app's external files directory into the system wallpaper. Success is remembered under
 * "apply_wallpaper" and reported with the launching intent's "source" extra; the screen closes
 * either way.
 */
package com.bralerix.plugin.activity;

import lib.core.analytics.Analytics;
import data.prefs.store.core.PrefStore;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.spooky.skeleton.love.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the theme's wallpaper and sets it as the phone's wallpaper.
 */
public class WallpaperActivity extends Activity {
    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        wallpaperView = (WallpaperInstallView) findViewById(R.id.wallpaper);
        View.OnClickListener setWallpaper = view -> setWallpaper();
        wallpaperView.setOnInstallListener(setWallpaper);
        wallpaperView.setOnPreviewInstallListener(setWallpaper);
    }

    /**
     * Sets the wallpaper from the file that the view saved, stores "apply_wallpaper" and finishes.
     * When the file can't be read or set, nothing is stored.
     */
    private void setWallpaper() {
        // A missing file makes FileInputStream throw FileNotFoundException, an IOException, so it
        // lands in the empty catch.
        File file = new File(getExternalFilesDir(null), "wallpaper.jpg");
        try (InputStream in = new FileInputStream(file)) {
            WallpaperManager.getInstance(this).setStream(in);
            // Stored only after setStream has returned, so a failed set leaves the flag as it was.
            PrefStore.putBoolean(this, "apply_wallpaper", true);
            Analytics.logAction(this, "set_wallpaper", getIntent().getStringExtra("source"));
        } catch (IOException ignore) {
        }
        // Runs on success and failure alike, so every tap closes the screen.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the view's animation while the screen is hidden; onResume starts it again.
        wallpaperView.pauseAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperView.resumeAnimation();
    }
}
