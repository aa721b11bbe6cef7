package app.alerts.ui;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur for preview images: each pixel becomes the mean of the square of side 2r+1 around it,
 * with r = radius rounded up (at least 1); edges repeat the border pixels.
 */
public class ImageBlur {

    public Bitmap blur(Context context, Bitmap source, float radius) {
        int r = Math.max(1, (int) Math.ceil(radius));
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] pass = new int[pixels.length];
        boxBlur(pixels, pass, width, height, r, 1, width);
        boxBlur(pass, pixels, height, width, r, width, 1);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Blurs along one axis: lines of length steps, `step` apart within a line and `lineStep` apart
     * between lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int r, int step, int lineStep) {
        int count = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int alpha = 0, red = 0, green = 0, blue = 0;
                for (int k = -r; k <= r; k++) {
                    int p = in[start + Math.min(length - 1, Math.max(0, i + k)) * step];
                    alpha += p >>> 24;
                    red += (p >> 16) & 0xff;
                    green += (p >> 8) & 0xff;
                    blue += p & 0xff;
                }
                out[start + i * step] = (alpha / count) << 24 | (red / count) << 16 | (green / count) << 8 | (blue / count);
            }
        }
    }
}
