/*
 * Shows a keyboard theme promotion: a screenshot with a blurred copy of it as background, a logo,
 * a description, a call-to-action label, an install button, and a finger image that slides back
 * and forth and triggers a ripple on the button at each repeat. onFinishInflate binds the child
 * views. The first onLayout then starts the preview once: it positions the preview area, places
 * and animates the finger, and runs the keyboard preview if ensureKeyboardInflated has created it.
 * The attached flag, kept by the attach and detach callbacks, guards blur results, image loads and
 * clicks. Detaching cancels the animator, unhooks its listener and releases the keyboard preview.
 */
package com.bralerix.plugin.view;

import lib.core.analytics.Analytics;
import core.graphics.bitmap.util.BitmapBlur;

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
import android.util.DisplayMetrics;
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

public class PreviewInstallView extends RelativeLayout {
    private ImageView keyboardScreenshot;
    private ImageView blurBackground;
    private ImageView iconImage;
    private ImageView fingerImage;
    private TextView description;
    private RippleTextView installButton;
    private TextView ctaButton;
    private View installContainer;
    private KeyboardPreview keyboardView;
    private ValueAnimator fingerAnimator;
    private RippleAnimatorListener rippleListener;
    private RelativeLayout previewLayout;
    /**
     * Set after the first layout, so startPreview runs only once from onLayout.
     */
    private boolean laidOut;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow; checked by work that finishes
     * later.
     */
    private boolean attached;
    private RippleTextView setAsWallpaperButton;
    private String source;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * At each repeat of the finger animation, starts a ripple on the ripple view at the finger's
     * offset from that view. For example, finger left 600 and button left 100 give an x of 500.
     */
    public static class RippleAnimatorListener extends AnimatorListenerAdapter {
        RippleTextView rippleView;
        ImageView fingerView;

        public RippleAnimatorListener(RippleTextView view, ImageView finger) {
            super();
            rippleView = view;
            fingerView = finger;
        }

        public void setFingerView(ImageView finger) {
            this.fingerView = finger;
        }

        /**
         * Stops the ripple on the old view before switching, so a replaced view does not keep
         * animating.
         */
        public void setRippleView(RippleTextView view) {
            if (rippleView != null) {
                rippleView.stopRipple();
            }
            this.rippleView = view;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            rippleView.startRipple(fingerView.getLeft() - rippleView.getLeft(), fingerView.getTop() - rippleView.getTop());
        }
    }

    /**
     * Only one listener is ever added to the animator; later calls just retarget it. The first
     * call needs fingerAnimator to exist, which showFinger ensures by creating it first.
     */
    private void addRippleListener(RippleTextView view) {
        if (rippleListener != null) {
            rippleListener.setRippleView(view);
        } else {
            rippleListener = new RippleAnimatorListener(view, fingerImage);
            fingerAnimator.addListener(rippleListener);
        }
    }

    /**
     * Blurs with radius 25 on a new single-thread executor, then posts the result to the UI thread
     * with View.post. attached is checked before posting and again when the post runs, because the
     * view can detach in between. Any exception leaves the background as it was.
     */
    private void blurScreenshot(final Bitmap source) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BitmapBlur.blur(source, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception ignore) {
                    // ignore exception
                }
            }
        });
        // The thread ends once the blur has run.
        executor.shutdown();
    }

    /**
     * Each cycle moves the view from its place by distance pixels up and left at once over
     * duration ms. It jumps back and repeats forever, and every repeat fires the ripple listener.
     */
    private ValueAnimator createFingerAnimator(View view, int distance, int duration) {

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -distance),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -distance));
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;

    }

    /**
     * Cancels the finger and stops the keyboard without releasing it, so startPreview or
     * restartFingerAnimation can run them again.
     */
    public void stopPreview() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (keyboardView != null) {
            keyboardView.stop();
        }
    }

    public void resetPreview() {
        if (keyboardView != null) {
            keyboardView.stop();
            keyboardView.reset();
        }
    }

    /**
     * Inflates the stub only once; the null check also avoids looking up the stub again after
     * inflation has replaced it. If this is never called, the keyboard steps in startPreview are
     * skipped.
     */
    public void ensureKeyboardInflated() {
        if (keyboardView == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.theme_preview);
            keyboardView = new KeyboardPreview(stub.inflate());
        }
    }

    /**
     * prepare runs before the margin and finger are set up, and start runs last.
     */
    public void startPreview() {
        if (keyboardView != null) {
            keyboardView.prepare();
        }

        adjustPreviewMargin();
        showFinger();

        if (keyboardView != null) {
            keyboardView.start();
        }
    }

    /**
     * The click is always logged, but the activity opens only while the view is attached and
     * shown. Starting from the application context requires FLAG_ACTIVITY_NEW_TASK, a failed start
     * is ignored, and the finger is shown again afterwards.
     */
    private void onSetWallpaperClick(View view) {
        Analytics.logAction(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (attached && this.isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            } catch (Exception ignored) {
            }
            showFinger();
        }
    }

    /**
     * Puts the finger at three quarters of the view width, e.g. 810 px in a 1080 px wide view. The
     * animator is built and started once, and later calls only point the ripple back at the
     * install button.
     */
    private void showFinger() {
        RelativeLayout.LayoutParams fingerParams = (LayoutParams) fingerImage.getLayoutParams();
        fingerParams.setMargins(getWidth() * 3 / 4, fingerParams.topMargin, 0, 0);
        fingerImage.setLayoutParams(fingerParams);
        this.fingerImage.setVisibility(VISIBLE);
        if (fingerAnimator == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Distance scales with screen height using integer math: a 1920 px tall screen gives 8
            // * 1920 / 1080 = 14 px.
            fingerAnimator = createFingerAnimator(this.fingerImage, 8 * dm.heightPixels / 1080, 1000);
            addRippleListener(installButton);
            fingerAnimator.start();
        } else {
            addRippleListener(installButton);
        }
    }

    public void pauseKeyboard() {
        if (keyboardView != null) {
            keyboardView.pause();
        }
    }

    public void resumeKeyboard() {
        if (keyboardView != null) {
            keyboardView.resume();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * Takes the listener off the animator, drops its view references and stops the animations and
     * keyboard, so nothing keeps running after the view leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (rippleListener != null) {
            // fingerAnimator is not null here, because rippleListener is only created after the
            // animator exists.
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFingerView(null);
            rippleListener.setRippleView(null);
            rippleListener = null;
        }
        if (fingerImage != null) {
            fingerImage.clearAnimation();
        }

        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (keyboardView != null) {
            keyboardView.stop();
            // Unlike stopPreview, this also releases the keyboard preview, since the view is
            // leaving the window.
            keyboardView.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = (ImageView) findViewById(R.id.iv_bg_blur);
        description = (TextView) findViewById(R.id.description);
        keyboardScreenshot = (ImageView) findViewById(R.id.keyboard_screenshot);
        installButton = (RippleTextView) findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = (RelativeLayout) findViewById(R.id.rlPreview);
        iconImage = (ImageView) findViewById(R.id.ic_icon);
        ctaButton = (TextView) findViewById(R.id.ctaBtn);
        fingerImage = (ImageView) findViewById(R.id.finger);
        // An empty listener makes this view clickable, so it takes taps that would otherwise reach
        // the views under it.
        findViewById(R.id.blockView).setOnClickListener(view -> {
        });
        setAsWallpaperButton = (RippleTextView) findViewById(R.id.setAsWallpaperTV);
        setAsWallpaperButton.setOnClickListener(view -> {
            onSetWallpaperClick(view);
        });
    }

    /**
     * Centers the preview area in the space below the install container. Height 1600 with
     * container bottom 1200 gives a top margin of 200. Height 1000 with bottom 1200 gives -100, so
     * the scroll view moves down 200 to bring the container's bottom into view, and the margin
     * becomes 0.
     */
    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        int spaceLeft = getHeight() - installContainer.getBottom();
        int topMargin = spaceLeft / 2;
        if (topMargin < 0) {
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            topMargin = 0;
        }
        params.topMargin = topMargin;
        previewLayout.setLayoutParams(params);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            startPreview();
            laidOut = true;
        }
    }

    /**
     * showFinger may create and start the animator; cancelling and starting it again makes the
     * motion restart from its first frame.
     */
    public void restartFingerAnimation() {
        showFinger();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (keyboardView != null) {
            keyboardView.start();
        }
    }

    public void setCta(int ctaStringId) {
        if (ctaButton != null) {
            ctaButton.setText(ctaStringId);
        }
    }

    /**
     * A null or empty text leaves the description untouched and does not make it visible.
     */
    public void setInstallDescription(CharSequence des) {
        if (description != null && !TextUtils.isEmpty(des)) {
            description.setText(des);
            description.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotImageUrl(String imageUrl) {
        // Returning false lets Glide still put the image into keyboardScreenshot; the blurred
        // background is made only while attached.
        Glide.with(getContext()).load(imageUrl).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurScreenshot(resource);
                }
                return false;
            }
        }).into(keyboardScreenshot);

    }

    public void setKeyboardScreenshotRes(int resId) {
        Glide.with(getContext()).load(resId).asBitmap().listener(new RequestListener<Integer, Bitmap>() {
            @Override
            public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurScreenshot(resource);
                }
                return false;
            }
        }).into(keyboardScreenshot);
    }

    public void setLogo(int resId) {
        iconImage.setImageResource(resId);
    }

    /**
     * A null listener is ignored, so any listener already set stays in place.
     */
    public void setOnInstallListener(View.OnClickListener onInstallListener) {
        if (onInstallListener == null)
            return;
        if (installButton != null) {
            installButton.setOnClickListener(onInstallListener);
        }
    }

    public void setOnPreviewInstallListener(View.OnClickListener onPreviewInstallListener) {
        if (onPreviewInstallListener == null)
            return;
        if (previewLayout != null) {
            previewLayout.setOnClickListener(onPreviewInstallListener);
        }
    }

    /**
     * Sent as the "source" extra when the wallpaper activity is opened.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public void setLogo(String logoUrl) {
        // Unlike the resource version, the URL logo gets padding before Glide loads it.
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconImage.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(logoUrl).into(iconImage);
    }

    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }
}
