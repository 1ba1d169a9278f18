/*
 * Builds a theme preview screen inside a RelativeLayout. On the first layout pass it centers the
 * preview block, places a bobbing finger image beside whichever button the user should tap next,
 * and starts the keyboard preview if it has been inflated. One repeating animator moves the
 * finger, and on each repeat a listener fires a ripple on the chosen button, starting from the
 * finger's position. Glide screenshot loads hand the bitmap to a background blur, whose result is
 * posted back to the UI thread for the backdrop. The attached flag, kept by the window callbacks,
 * gates the blur, the Glide results and the wallpaper click, and detaching tears down the
 * listener, the animator and the keyboard preview.
 */
package com.bralerix.plugin.view;

import lib.core.analytics.Analytics;
import core.graphics.bitmap.util.BitmapBlur;
import data.prefs.store.core.PrefStore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.spooky.skeleton.love.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewThemeView extends RelativeLayout {

    /**
     * True between onAttachedToWindow and onDetachedFromWindow; the blur worker, the posted
     * runnable and the Glide listeners read it so they drop results once the view has left the
     * window.
     */
    private boolean attached;
    private ImageView backgroundBlurView;
    private TextView descriptionView;
    /**
     * Set by setSource; the value "splash" changes where the finger points, and the value is
     * passed as the "source" extra to the wallpaper activity.
     */
    private String source;
    private ImageView screenshotView;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    private View installContainer;
    private ImageView iconView;
    private TextView ctaView;
    private ImageView fingerView;
    /**
     * Created lazily by the first updateFingerPosition and reused after that; it is null until
     * then, so every other user checks it first.
     */
    private ValueAnimator animator;
    /**
     * Added to the animator at most once; after that attachRipple only changes which button it
     * targets.
     */
    private PreviewRippleListener rippleListener;
    private RippleTextView setAsWallpaperButton;
    private KeyboardPreview keyboardPreview;
    /**
     * Makes onLayout call refresh only on the first pass, when getWidth and getHeight hold real
     * sizes.
     */
    private boolean laidOut;

    /**
     * Runs a ripple on a button each time the bob animation starts a new cycle, so the tap effect
     * lines up with the finger's motion.
     */
    public static class PreviewRippleListener extends AnimatorListenerAdapter {

        RippleTextView ripple;
        ImageView finger;

        public PreviewRippleListener(RippleTextView ripple, ImageView finger) {
            this.ripple = ripple;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Calls stopRipple on the previous button before replacing it; passing null, as detaching
         * does, only stops the current one.
         */
        public void setRipple(RippleTextView ripple) {
            if (this.ripple != null) {
                this.ripple.stopRipple();
            }
            this.ripple = ripple;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The ripple origin is the finger's left and top minus the button's, e.g. finger left
            // 600 and button left 40 give x 560.
            ripple.startRipple(finger.getLeft() - ripple.getLeft(), finger.getTop() - ripple.getTop());
        }
    }

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers the listener on the first call only, so repeated finger updates never stack
     * listeners. The animator must already exist here, which is why updateFingerPosition creates
     * it before calling this.
     */
    private void attachRipple(RippleTextView ripple) {
        if (rippleListener != null) {
            rippleListener.setRipple(ripple);
        } else {
            rippleListener = new PreviewRippleListener(ripple, fingerView);
            animator.addListener(rippleListener);
        }
    }

    /**
     * Runs BitmapBlur.blur with the argument 25 on a new single-thread executor for each call.
     * attached is checked again inside the posted runnable because the view can detach between the
     * end of the blur and the moment the UI thread runs it. Any exception is swallowed, which
     * leaves the backdrop unchanged.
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
     * Moves the view up and to the left together, from 0 to -bobHeight on both axes, over each
     * cycle. It then jumps back to the start (RESTART) and repeats without end; each restart calls
     * onAnimationRepeat on the ripple listener.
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

    private void onSetWallpaperClick(View v) {
        // Logged before the checks, so the click is counted even when nothing opens.
        Analytics.logAction(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (!attached) {
            return;
        }

        // isShown is false when this view or any ancestor is not visible, so clicks on a hidden
        // screen do nothing.
        if (!isShown()) {
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), WallpaperActivity.class);
            intent.putExtra("source", source);
            // Needed because the activity is started from the application context rather than from
            // an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().getApplicationContext().startActivity(intent);
        } catch (Exception ignore) {
        }

        // Places the finger again, reading again the prefs that choose its target button.
        updateFingerPosition();
    }

    /**
     * Chooses the finger's target, checking in this order: a visible description, the "splash"
     * source, "apply_kb" read as false, then "apply_wallpaper" read as false. Only that last case
     * points at the wallpaper button; every other case points at the install button.
     */
    private void updateFingerPosition() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();

        RippleTextView ripple = installButton;

        ViewGroup.MarginLayoutParams buttonParams;
        if(descriptionView.getVisibility() == VISIBLE) {
            // addRule replaces any earlier BELOW anchor, so calling this again moves the finger
            // instead of piling up rules.
            params.addRule(RelativeLayout.BELOW, R.id.description);
            buttonParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        } else if("splash".equals(source)) {
            params.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            buttonParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        } else if(!PrefStore.getBoolean(App.getAppContext(), "apply_kb")){
            params.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            buttonParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        } else if(!PrefStore.getBoolean(App.getAppContext(), "apply_wallpaper")){
            ripple = setAsWallpaperButton;
            buttonParams = (ViewGroup.MarginLayoutParams) ripple.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.install_container);
        } else {
            // Clearing the pref here means that the next call, if "apply_kb" is still true, takes
            // the wallpaper branch.
            PrefStore.putBoolean(App.getAppContext(), "apply_wallpaper", false);
            params.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            buttonParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        }

        // The left margin is three quarters of this view's width, and the top margin is half the
        // target's height plus its top margin, e.g. width 1080, height 120 and margin 24 give left
        // 810 and top 84.
        params.setMargins(getWidth() * 3 / 4, buttonParams.height / 2 + buttonParams.topMargin, 0, 0);

        fingerView.setLayoutParams(params);
        fingerView.setVisibility(VISIBLE);

        if (animator == null) {
            // The bob distance scales with screen height at 8 px per 1080, e.g. 1920 pixels gives
            // 15360 / 1080 = 14 after integer division.
            int bobHeight = getResources().getDisplayMetrics().heightPixels * 8 / 1080;
            animator = createBobAnimator(fingerView, bobHeight, 1000);
            attachRipple(ripple);
            animator.start();
        } else {
            attachRipple(ripple);
        }
    }

    /**
     * Splits the space below installContainer to set previewLayout's top margin, e.g. height 1800
     * and bottom 1400 give 200. When the content overflows, the margin becomes 0 and the scroll
     * view scrolls by the overflow.
     */
    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();

        int diff = getHeight() - installContainer.getBottom();
        int margin = diff / 2;

        if (margin < 0) {
            margin = 0;
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
        }

        params.topMargin = margin;
        previewLayout.setLayoutParams(params);
    }

    /**
     * Cancels without removing the listener, so restartAnimation can start the same animator
     * again.
     */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        if(keyboardPreview != null) {
            keyboardPreview.stop();
        }
    }

    /**
     * Inflates the stub once only; until this runs, keyboardPreview is null and every keyboard
     * call here does nothing.
     */
    public void inflateKeyboardPreview() {
        if(keyboardPreview == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.theme_preview);
            keyboardPreview = new KeyboardPreview(stub.inflate());
        }
    }

    /**
     * Prepares the keyboard preview, sizes and places the views, then starts the preview. It runs
     * once from the first onLayout and can be called again later.
     */
    public void refresh() {
        if(keyboardPreview != null) {
            keyboardPreview.prepare();
        }
        adjustPreviewMargin();
        updateFingerPosition();
        if(keyboardPreview != null) {
            keyboardPreview.start();
        }
    }

    public void pauseKeyboardPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.pause();
        }
    }

    public void resumeKeyboardPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.resume();
        }
    }

    /**
     * updateFingerPosition runs first, so on a first call it creates and starts the animator;
     * cancel then start makes the bob begin again from its first frame.
     */
    public void restartAnimation() {
        updateFingerPosition();
        if(animator != null) {
            animator.cancel();
            animator.start();
        }
        if(keyboardPreview != null) {
            keyboardPreview.start();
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
        // The listener is taken off the animator, so a later restart never calls it with its
        // nulled fields.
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
        if(keyboardPreview != null) {
            keyboardPreview.stop();
            keyboardPreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundBlurView = (ImageView) findViewById(R.id.iv_bg_blur);
        descriptionView = (TextView) findViewById(R.id.description);
        screenshotView = (ImageView) findViewById(R.id.keyboard_screenshot);
        installButton = (RippleTextView) findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = (RelativeLayout) findViewById(R.id.rlPreview);
        iconView = (ImageView) findViewById(R.id.ic_icon);
        ctaView = (TextView) findViewById(R.id.ctaBtn);
        fingerView = (ImageView) findViewById(R.id.finger);
        View blockView = findViewById(R.id.blockView);
        blockView.setOnClickListener(v-> {
            // Consumes clicks so they do not reach the views below
        });
        setAsWallpaperButton = (RippleTextView) findViewById(R.id.setAsWallpaperTV);
        setAsWallpaperButton.setOnClickListener(this::onSetWallpaperClick);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!laidOut) {
            refresh();
            laidOut = true;
        }
    }

    /**
     * Takes a string resource id; setCta(String) takes literal text.
     */
    public void setCta(int resId) {
        if (ctaView != null) {
            ctaView.setText(resId);
        }
    }

    /**
     * Null or empty text leaves the description as it was. Nothing here hides it again, and
     * whether it is visible decides which button the finger targets.
     */
    public void setInstallDescription(CharSequence text) {
        if (descriptionView != null && !TextUtils.isEmpty(text)) {
            descriptionView.setText(text);
            descriptionView.setVisibility(VISIBLE);
        }
    }

    /**
     * The listener returns false, so Glide still puts the bitmap into screenshotView while the
     * same bitmap is sent to the blur for the backdrop. A failed load leaves both views unchanged.
     */
    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext()).load(url).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache,
                    boolean isFirstResource) {
                if (!attached) {
                    return false;
                }
                blurScreenshot(resource);
                return false;
            }
        }).into(screenshotView);
    }

    /**
     * Same as the URL version, but the image comes from a resource id.
     */
    public void setKeyboardScreenshotRes(int resId) {
        Glide.with(getContext()).load(resId)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target,
                            boolean isFromMemoryCache, boolean isFirstResource) {
                        if (!attached) {
                            return false;
                        }
                        blurScreenshot(resource);
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(screenshotView);
    }

    public void setLogo(int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * A null listener is ignored, so any listener already set is kept and not cleared.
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

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Adds the push_icon_padding inset around a remote icon; setLogo(int) leaves the padding as it
     * is.
     */
    public void setLogo(String imageUrl) {
        int offset = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconView.setPadding(offset, offset, offset, offset);
        Glide.with(getContext()).load(imageUrl)
                .into(iconView);
    }

    public void setCta(String text) {
        if (ctaView != null) {
            ctaView.setText(text);
        }
    }
}
