/*
 * Text span that switches the paint to a bundled Open Sans font whenever the text is measured or
 * drawn. The font is chosen once, from the TextView's typeface at construction: bold gives the
 * bold face and anything else the semibold face. If the font cannot be loaded the paint keeps its
 * typeface.
 */
package app.alerts.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.widget.TextView;

import ch.admin.babs.alertswiss.R;

import androidx.core.content.res.ResourcesCompat;

final class OpenSansSpan extends TypefaceSpan {
    private final Typeface typeface;

    public OpenSansSpan(TextView textView) {
        super("");
        Context context = textView.getContext();
        typeface = ResourcesCompat.getFont(context, textView.getTypeface().isBold() ? R.font.open_sans_bold : R.font.open_sans_semibold);
    }

    private final void applyTypeface(Paint paint) {
        Typeface typeface = this.typeface;
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }
}
