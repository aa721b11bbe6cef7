package app.alerts.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws a map-type icon onto its enclosing icon.
 */
public final class BitmapComposer {

    private BitmapComposer() {
    }

    /**
     * Returns a new bitmap the size of enclosing with icon drawn centred on top. The sources are
     * left untouched, so the caller may recycle them afterwards.
     */
    public static Bitmap compose(Bitmap enclosing, Bitmap icon) {
        Bitmap result = Bitmap.createBitmap(enclosing.getWidth(), enclosing.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(enclosing, 0f, 0f, null);
        canvas.drawBitmap(icon, (enclosing.getWidth() - icon.getWidth()) / 2f,
                (enclosing.getHeight() - icon.getHeight()) / 2f, null);
        return result;
    }
}
