/*
 * Draws a fading white circle over the text: startRipple starts a 600 ms ValueAnimator whose every
 * update invalidates the view, and onDraw reads the animator's fraction to size and fade the
 * circle. Only one ripple exists at a time, and the animator field is all the state onDraw relies
 * on.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A button that can draw one ripple: a circle that grows from a point and fades over the view.
 */
public class RippleTextView extends TextView {
    private static final int RIPPLE_DURATION = 600;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    private float rippleX;
    private float rippleY;

    /**
     * Only the (Context, AttributeSet) constructor exists, so creating the view takes an attribute
     * set, as layout inflation supplies.
     */
    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(Color.WHITE);
    }

    /**
     * Starts a ripple at (x, y) in this view's coordinates, replacing one that is running.
     */
    public void startRipple(int x, int y) {
        stopRipple();
        rippleX = x;
        rippleY = y;
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(RIPPLE_DURATION);
        rippleAnimator.addUpdateListener(animation -> invalidate());
        rippleAnimator.start();
    }

    public void stopRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        // Redraws so that a circle already on screen disappears at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // isRunning makes a finished animator, which stays in the field, draw nothing.
        if (rippleAnimator != null && rippleAnimator.isRunning()) {
            float fraction = rippleAnimator.getAnimatedFraction();
            // Example: at fraction 0.25 on a 200 x 80 view the alpha is 120 and the radius 50; at
            // the end they reach 0 and 200.
            ripplePaint.setAlpha((int) (160 * (1 - fraction)));
            canvas.drawCircle(rippleX, rippleY, fraction * Math.max(getWidth(), getHeight()), ripplePaint);
        }
    }
}
