/*
 * Blurs a bitmap in two one-dimensional passes that share blurLines: rows go from the pixel array
 * into a scratch array, then columns from the scratch array back into the first, which fills the
 * returned bitmap. Each pass keeps running per-channel sums, so a pixel costs the same work
 * whatever the radius.
 */
package core.graphics.bitmap.util;

import android.graphics.Bitmap;

/**
 * Box blur over the pixels: a horizontal pass, then a vertical one, each averaging a window of
 * 2 * radius + 1 pixels with the edge pixels repeated past the borders.
 */
public final class BitmapBlur {

    private BitmapBlur() {
    }

    /**
     * Returns a new blurred bitmap of the same size. The source is left as it is.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Two full-size int arrays are held at once, eight bytes per pixel, so a 1080 x 1920
        // source needs about 16 MB besides the bitmaps.
        int[] pixels = new int[width * height];
        int[] pass = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows: length is the width, pixels of a row are 1 apart and rows start width apart; the
        // column pass swaps these to length height, step width and line starts 1 apart.
        blurLines(pixels, pass, width, height, 1, width, radius);
        blurLines(pass, pixels, height, width, width, 1, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each of the lines of length pixels, step apart within a line and lineStep apart
     * between lines, with a sliding window of sums per channel.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the sums for output 0 with the window -radius..radius; with radius 2 it adds
            // pixels 0, 0, 0, 1, 2, the edge counted three times by clamp.
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, length) * step];
                // >>> keeps alpha positive, since the sign bit is alpha's top bit.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division floors each channel: red sums of 1000 and 1002 over a window of
                // 5 both give 200.
                out[base + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | b / window;
                // Slides the window for output i + 1: drops the pixel at i - radius and adds the
                // one at i + radius + 1, both clamped to the line.
                int gone = in[base + clamp(i - radius, length) * step];
                int next = in[base + clamp(i + radius + 1, length) * step];
                a += (next >>> 24) - (gone >>> 24);
                r += ((next >> 16) & 0xff) - ((gone >> 16) & 0xff);
                g += ((next >> 8) & 0xff) - ((gone >> 8) & 0xff);
                b += (next & 0xff) - (gone & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return Math.max(0, Math.min(length - 1, i));
    }
}
