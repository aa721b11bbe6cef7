/*
 * Edit text that, once it holds any text, keeps showing its hint as a small label above the input.
 * A text change switches the gravity so typed text sits at the bottom and leaves room above it,
 * and each draw paints the hint into that top-left area. When the field is empty, the normal hint
 * drawn by the superclass is left alone.
 */
package ch.admin.babs.alertswiss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

import ch.admin.babs.alertswiss.R;

public class FloatingHintEditText extends AppCompatEditText {
    private final Paint hintPaint = new Paint();

    public FloatingHintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingHintEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        hintPaint.setColor(getResources().getColor(R.color.main_color_info));
        hintPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (getText().length() == 0) {
            return;
        }
        hintPaint.setTypeface(getTypeface());
        float baseTextSize = getTextSize();
        // The label is two thirds of the text size; for example, 18px text gives a hint of about
        // 12px.
        float smallTextSize = baseTextSize * 0.666f;
        hintPaint.setTextSize(smallTextSize);
        // The y argument is the text baseline, so adding the label size to the top padding keeps
        // the label's glyphs just below the padding edge.
        canvas.drawText(getHint().toString(), getPaddingLeft(), smallTextSize + getPaddingTop(), hintPaint);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (text.length() == 0) {
            setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else {
            setGravity(Gravity.LEFT | Gravity.BOTTOM);
        }
    }
}
