/*
 * Shows a wallpaper preview. During inflation it writes a wallpaper drawable to a JPEG in
 * app-specific external storage, loads that file through Glide into the screenshot view, and blurs
 * a copy for the backdrop. The first layout pass centers the preview and places a bobbing finger
 * below the description, pointing at the install button, with a listener that ripples the button
 * on each animation cycle. The attached flag set by the window callbacks drops late Glide and blur
 * results, and detaching removes the listener and cancels the animator.
 */
package com.bralerix.plugin.view;

import core.graphics.bitmap.util.BitmapBlur;
import core.graphics.bitmap.util.BitmapSaver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.spooky.skeleton.love.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {

    /**
     * True between onAttachedToWindow and onDetachedFromWindow; read by the Glide listener, the
     * blur worker and its posted runnable.
     */
    private boolean attached;
    private ImageView backgroundBlurView;
    private TextView descriptionView;
    private ImageView screenshotView;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    private ImageView fingerView;
    /**
     * Created by the first updateFingerPosition and null before that, so stopAnimation and
     * restartAnimation check it.
     */
    private ValueAnimator animator;
    private WallpaperRippleListener rippleListener;
    /**
     * Makes onLayout call showPreview only on the first pass, when the view sizes are known.
     */
    private boolean laidOut;

    public static class WallpaperRippleListener extends AnimatorListenerAdapter {

        RippleTextView ripple;
        ImageView finger;

        public WallpaperRippleListener(RippleTextView ripple, ImageView finger) {
            this.ripple = ripple;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Calls stopRipple on the previous button before replacing it; null, as passed on detach,
         * only stops the current one.
         */
        public void setRipple(RippleTextView ripple) {
            if (this.ripple != null) {
                this.ripple.stopRipple();
            }
            this.ripple = ripple;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The origin is the finger's position minus the button's, e.g. finger top 300 and
            // button top 260 give y 40.
            ripple.startRipple(finger.getLeft() - ripple.getLeft(), finger.getTop() - ripple.getTop());
        }
    }

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the listener only when none exists yet; the animator must already be created, which
     * updateFingerPosition makes sure of.
     */
    private void attachRipple(RippleTextView ripple) {
        if (rippleListener != null) {
            rippleListener.setRipple(ripple);
        } else {
            rippleListener = new WallpaperRippleListener(ripple, fingerView);
            animator.addListener(rippleListener);
        }
    }

    /**
     * Blurs with the argument 25 on a new single-thread executor each time; attached is checked
     * both before and after posting, because detaching can happen in between. Exceptions are
     * swallowed and leave the backdrop unchanged.
     */
    private void blurScreenshot(final Bitmap screenshot) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BitmapBlur.blur(screenshot, 25);
                    if (!attached) {
                        return;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!attached) {
                                return;
                            }
                            backgroundBlurView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception ignore) {

                }
            }
        });
        // The thread ends once the blur has run.
        executor.shutdown();
    }

    /**
     * Translates the view from 0 to -bobHeight on both axes each cycle, jumps back and repeats
     * without end.
     */
    private ValueAnimator createBobAnimator(View view, int bobHeight, int duration) {
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(TRANSLATION_X, 0, -bobHeight);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(TRANSLATION_Y, 0, -bobHeight);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, translationX, translationY);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);

        return animator;
    }

    /**
     * getIdentifier returns 0 when the package has no drawable named "wallpaper", and in that case
     * the bundled keyboard background is used.
     */
    private int findWallpaperResource(Resources resources, String packageName) {
        int id = 0;

        try {
            id = resources.getIdentifier("wallpaper", "drawable", packageName);
        } catch (Exception ignore) {
        }

        // Falls back to the bundled keyboard background
        if (id == 0) {
            id = R.drawable.keyboard_background;
        }
        return id;
    }

    /**
     * Decodes the chosen drawable and writes it to wallpaper.jpg in the external files directory,
     * replacing it on each call. Returns null when there is no such directory, when
     * BitmapSaver.save returns false, or when anything throws.
     */
    private File saveWallpaperFile(Context context) {
        File saved = null;

        try {
            File dir = context.getExternalFilesDir(null);

            if (dir == null) {
                return null;
            }

            Resources resources = context.getResources();
            int id = findWallpaperResource(resources, context.getPackageName());

            Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
            File target = new File(dir, "wallpaper.jpg");

            if (BitmapSaver.save(bitmap, target)) {
                saved = target;
            }
        } catch (Exception ignore) {

        }
        return saved;
    }

    /**
     * The finger always sits below the description and aims at the install button, whether or not
     * the description is visible. The margins follow the three-quarter width rule, e.g. width 720
     * gives left 540.
     */
    private void updateFingerPosition() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();

        params.addRule(RelativeLayout.BELOW, R.id.description);
        ViewGroup.MarginLayoutParams installButtonParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();

        params.setMargins(getWidth() * 3 / 4, installButtonParams.height / 2 + installButtonParams.topMargin, 0, 0);

        fingerView.setLayoutParams(params);
        fingerView.setVisibility(VISIBLE);

        if (animator == null) {
            // 8 px of bob per 1080 pixels of screen height, e.g. 2160 gives 16.
            int bobHeight = getResources().getDisplayMetrics().heightPixels * 8 / 1080;
            animator = createBobAnimator(fingerView, bobHeight, 1000);
            attachRipple(installButton);
            animator.start();
        } else {
            attachRipple(installButton);
        }
    }

    /**
     * Centers previewLayout in the space below the install button; if the content overflows, the
     * margin becomes 0 and the scroll view scrolls by the overflow.
     */
    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();

        int diff = getHeight() - installButton.getBottom();
        int margin = diff / 2;

        if (margin < 0) {
            margin = 0;
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installButton.getBottom() - getHeight());
        }

        params.topMargin = margin;
        previewLayout.setLayoutParams(params);
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Sets the margin before placing the finger, so the finger uses the final layout.
     */
    public void showPreview() {
        adjustPreviewMargin();
        updateFingerPosition();
    }


    /**
     * Pausing only cancels the animator; resuming places the finger again and restarts it from its
     * first frame.
     */
    public void pauseAnimation() {
        stopAnimation();
    }

    public void resumeAnimation() {
        restartAnimation();
    }

    /**
     * Decoding and saving the file run on the calling thread, which is the UI thread during
     * inflation. The listener returns false, so Glide still shows the image while the same bitmap
     * goes to the blur.
     */
    public void loadWallpaperScreenshot() {
        File wallpaperFile = saveWallpaperFile(getContext());
        Glide.with(getContext()).load(wallpaperFile)
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        if (!attached) {
                            return false;
                        }
                        blurScreenshot(resource);
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(screenshotView);
    }

    /**
     * On a first call updateFingerPosition creates and starts the animator, and the cancel and
     * start then just reset it.
     */
    public void restartAnimation() {
        updateFingerPosition();
        if (animator != null) {
            animator.cancel();
            animator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Removing the listener keeps a later restart from calling it with its fields set to null.
        if (rippleListener != null) {
            animator.removeListener(rippleListener);
            rippleListener.setFinger(null);
            rippleListener.setRipple(null);
            rippleListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }

        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundBlurView = (ImageView) findViewById(R.id.iv_bg_blur);
        descriptionView = (TextView) findViewById(R.id.description);
        screenshotView = (ImageView) findViewById(R.id.keyboard_screenshot);
        installButton = (RippleTextView) findViewById(R.id.install);
        previewLayout = (RelativeLayout) findViewById(R.id.rlPreview);
        fingerView = (ImageView) findViewById(R.id.finger);

        // Runs before the view is attached; the listener's attached check, made when the bitmap
        // arrives, decides whether the blur runs.
        loadWallpaperScreenshot();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!laidOut) {
            showPreview();
            laidOut = true;
        }
    }

    /**
     * Null or empty text leaves the description unchanged; nothing here hides it again.
     */
    public void setInstallDescription(CharSequence text) {
        if (descriptionView != null && !TextUtils.isEmpty(text)) {
            descriptionView.setText(text);
            descriptionView.setVisibility(VISIBLE);
        }
    }

    /**
     * A null listener is ignored, so any listener already set stays in place.
     */
    public void setOnInstallListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }

        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

}
