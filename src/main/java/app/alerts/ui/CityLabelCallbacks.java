/*
 * Draws city name labels for a map overlay as bitmap textures. Both callbacks use the one Paint
 * set up in the constructor (black, anti-aliased, centered, 15dp text), so the size measureLabel
 * gives for a name is computed with the same font and size that drawLabel uses to draw it.
 */
package app.alerts.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

import ch.admin.babs.alertswiss.shared.map.CityOverlayCallbacks;
import ch.admin.babs.alertswiss.shared.map.TextureSize;

import io.openmobilemaps.mapscore.graphics.BitmapTextureHolder;
import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface;

public final class CityLabelCallbacks extends CityOverlayCallbacks {
    private Paint paint;

    public CityLabelCallbacks(Context context) {
        super();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        // Converts 15dp to pixels for the current screen density, so a density of 2 gives 30px
        // text.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, context.getResources().getDisplayMetrics()));
        this.paint = paint;
    }

    @Override
    public TextureHolderInterface drawLabel(int width, int height, String name) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Moves the origin to the bitmap's center; with CENTER alignment x 0 centers the text
        // horizontally, and y 0 puts the baseline on the middle line, so the glyphs sit mostly
        // above the center.
        canvas.translate(width / 2, height / 2);
        canvas.drawText(name, 0, 0, paint);
        return new BitmapTextureHolder(bitmap);
    }

    @Override
    public TextureSize measureLabel(String name) {
        Rect rect = new Rect();
        paint.getTextBounds(name, 0, name.length(), rect);
        // Adds room around the text bounds: a 40 by 12 bound gives 60 by 24, and the int cast
        // truncates, so a width of 41 gives 61.
        return new TextureSize((int) ((rect.right - rect.left) * 1.5), 2 * (rect.bottom - rect.top));
    }
}
