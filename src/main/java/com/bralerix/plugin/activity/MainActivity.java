/*
 * Picks one of two layouts in onCreate by asking AppManager whether the keyboard is installed,
 * then wires both the button and the preview of that screen to one action: applying the theme, or
 * opening the keyboard's store page. Exactly one of themeView and installView is set, and onPause
 * and onResume go by which one it is. The choice is made only at creation, so a keyboard installed
 * while the screen is open changes nothing until the activity is created again.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ikeyboard.theme.spooky.skeleton.love.R;
import com.bralerix.plugin.manager.AppManager;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;

/**
 * The launcher screen: the install preview while the keyboard isn't installed, the theme preview
 * once it is.
 */
public class MainActivity extends Activity {
    private PreviewInstallView installView;
    private PreviewThemeView themeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager manager = AppManager.getInstance();
        // Null when the intent has no "source" extra; either branch hands it to its view through
        // setSource.
        String source = getIntent().getStringExtra("source");
        if (manager.isKeyboardInstalled(this)) {
            setContentView(R.layout.activity_theme);
            themeView = (PreviewThemeView) findViewById(R.id.preview);
            // One listener serves both the install button and the preview, so a tap on either
            // applies the theme.
            View.OnClickListener apply = view -> manager.applyTheme(this);
            themeView.setOnInstallListener(apply);
            themeView.setOnPreviewInstallListener(apply);
            ((TextView) findViewById(R.id.install)).setText(R.string.apply);
            // Posted, so that it runs once the view is attached: a bitmap that Glide has in memory
            // arrives at once, and the view blurs only what arrives while it is attached.
            themeView.post(() -> themeView.setKeyboardScreenshotRes(R.drawable.keyboard_background));
            themeView.setLogo(R.drawable.ic_launcher);
            themeView.setCta(R.string.cta);
            themeView.setSource(source);
            themeView.inflateKeyboardPreview();
        } else {
            // Reached when the keyboard's versionCode lookup gives 0, that is, the keyboard isn't
            // installed.
            setContentView(R.layout.activity_install);
            installView = (PreviewInstallView) findViewById(R.id.preview);
            // Here both taps open the store page instead of applying.
            View.OnClickListener install = view -> manager.installKeyboard(this);
            installView.setOnInstallListener(install);
            installView.setOnPreviewInstallListener(install);
            installView.post(() -> installView.setKeyboardScreenshotRes(R.drawable.keyboard_background));
            installView.setLogo(R.drawable.ic_launcher);
            installView.setCta(R.string.cta);
            installView.setSource(source);
            installView.setInstallDescription(getText(R.string.install_description));
            installView.ensureKeyboardInflated();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // themeView is null exactly when onCreate took the install branch, so installView is set
        // whenever this else runs.
        if (themeView != null) {
            themeView.pauseKeyboardPreview();
        } else {
            installView.pauseKeyboard();
        }
    }

    /**
     * The finger is placed again, so that it moves on to the next button after an apply or a
     * wallpaper set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (themeView != null) {
            themeView.resumeKeyboardPreview();
            themeView.restartAnimation();
        } else {
            installView.resumeKeyboard();
            installView.restartFingerAnimation();
        }
    }
}
