/*
 * Drives a typing demo on the main thread: a Runnable on a main-looper Handler reveals one more
 * character of the preview string every 150 ms and reposts itself. running records whether start
 * was asked for and paused whether the screen is hidden, so resume restarts typing only after a
 * start, and stop keeps a later resume from restarting it. release stops the loop and drops the
 * views, and a tick already queued then ends without reposting.
 */
package com.bralerix.plugin.keyboard;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikeyboard.theme.spooky.skeleton.love.R;

/**
 * The theme's keyboard under a line of text that it types letter by letter, over and over.
 */
public class KeyboardPreview {
    private static final long TYPE_DELAY = 150;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String text;
    private ImageView keyboardImage;
    private TextView typedText;
    private int typed;
    private boolean running;
    private boolean paused;

    private final Runnable typeNext = new Runnable() {
        @Override
        public void run() {
            if (typedText == null) {
                return;
            }
            // After the whole line the preview starts again from an empty one.
            typed = typed >= text.length() ? 0 : typed + 1;
            typedText.setText(text.substring(0, typed));
            handler.postDelayed(this, TYPE_DELAY);
        }
    };

    public KeyboardPreview(View view) {
        keyboardImage = (ImageView) view.findViewById(R.id.keyboard_image);
        typedText = (TextView) view.findViewById(R.id.typed_text);
        text = view.getResources().getString(R.string.preview_text);
    }

    /**
     * Shows the keyboard and empties the line.
     */
    public void prepare() {
        if (keyboardImage != null) {
            keyboardImage.setImageResource(R.drawable.keyboard_background);
        }
        reset();
    }

    public void start() {
        running = true;
        // Removing first keeps a second start from queuing a second loop that would type twice as
        // fast.
        handler.removeCallbacks(typeNext);
        // A start while paused only marks running; the following resume posts the first tick.
        if (!paused) {
            handler.post(typeNext);
        }
    }

    public void pause() {
        paused = true;
        handler.removeCallbacks(typeNext);
    }

    public void resume() {
        paused = false;
        if (running) {
            start();
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(typeNext);
    }

    public void reset() {
        // Doesn't stop the loop; the next tick types the first character again.
        typed = 0;
        if (typedText != null) {
            typedText.setText("");
        }
    }

    /**
     * Drops the views, so that nothing runs after the screen is gone.
     */
    public void release() {
        stop();
        keyboardImage = null;
        typedText = null;
    }
}
