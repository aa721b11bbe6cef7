/*
 * Draws a row of numbered circles joined by a line, one per page, and enlarges the circle nearest
 * the current position, which may be fractional to follow a swipe. Circles are numbered from 1 and
 * spaced evenly at width/(count+1). A touch picks the nearest circle, draws it fully focused while
 * held, and reports it to the listener on release. Each circle's filled state is kept in a set;
 * unfilled circles are hollowed out with the cut paint, which also draws the numbers.
 */
package ch.admin.babs.alertswiss.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class PagerPositionIndicatorView extends View {
    final Paint foregroundPaint = new Paint();
    /**
     * Paints the hollow inside of unfilled circles and the numbers; its color comes from
     * setCutColor and is only changed briefly while text is drawn.
     */
    final Paint cutPaint;
    private OnElementClickListener elementClickListener;
    private float elementRadius = 1.5f;
    private float elementRadiusFocused = 3f;
    private int elementsCount = 1;
    /**
     * Numbered from 1 and may lie between circles, for example 2.5 midway through a swipe from
     * page 2 to page 3.
     */
    private float position = 1;
    private Set<Integer> filledElements;
    /**
     * The circle under the finger, or -1 when no touch is active.
     */
    private int touchedElement = -1;

    public PagerPositionIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        foregroundPaint.setAntiAlias(true);
        foregroundPaint.setStyle(Paint.Style.FILL);

        cutPaint = new Paint();
        cutPaint.setAntiAlias(true);
        cutPaint.setStyle(Paint.Style.FILL);
        cutPaint.setTextAlign(Paint.Align.CENTER);

        filledElements = new HashSet<>();
    }

    private void dispatchElementClick(int elementClicked) {
        // Indexes outside 1..elementsCount, such as 0 for a touch near the left edge or -1 after a
        // cancel, are not reported.
        if (elementClickListener != null && elementClicked > 0 && elementClicked <= elementsCount) {
            elementClickListener.onElementClick(elementClicked);
        }
    }

    public boolean isElementFilled(int element) {
        return filledElements.contains(element);
    }

    public void setElementFilled(int element, boolean filled) {
        if (filled) {
            filledElements.add(element);
        } else {
            filledElements.remove(element);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = canvas.getHeight();
        final int width = canvas.getWidth();

        // The division is done on ints before conversion, so the spacing is whole pixels; a width
        // of 400 with 3 circles gives 100, placing the circles at 100, 200 and 300 and the line
        // from 100 to 300.
        final float step = width / (1 + elementsCount);
        final float y = height / 2;

        canvas.drawLine(step, y, step * elementsCount, y, this.foregroundPaint);

        for (int i = 1; i <= elementsCount; i++) {
            // A touched circle gets diff 0 and so the full focused radius; any other circle uses
            // its distance from the position.
            final float diff = i == touchedElement ? 0 : Math.abs(position - i);
            float r = elementRadius;

            if (diff < 1) {
                // Linear blend between the two radii: at position 2.25, circle 2 has diff 0.25 and
                // with the default radii gets 3 * 0.75 + 1.5 * 0.25 = 2.625.
                r = elementRadiusFocused * (1 - diff) + elementRadius * diff;
            }
            canvas.drawCircle(i * step, y, r, this.foregroundPaint);

            boolean elementFilled = isElementFilled(i);
            if (!elementFilled) {
                canvas.drawCircle(i * step, y, r - this.foregroundPaint.getStrokeWidth(), this.cutPaint);
            }

            if (diff < 1) {
                final int prevColor = cutPaint.getColor();

                // The number fades with the cube of diff; diff 0.5 gives alpha 255 * (1 - 0.125) =
                // 223.
                final int alpha = (int) (255 * (1 - diff * diff * diff));
                // Filled circles show the number in the cut color and hollow ones in the
                // foreground color, so the number contrasts with the circle's inside.
                final int rgb = (elementFilled ? cutPaint : foregroundPaint).getColor() & 0xFFFFFF;
                cutPaint.setColor(rgb | (alpha << 24));
                cutPaint.setTextSize(r * 1.2f);
                canvas.drawText(Integer.toString(i), step * i, y - (cutPaint.descent() + cutPaint.ascent()) / 2, cutPaint);
                // Restored because cutPaint's color is also the hollow fill for the circles drawn
                // after this one.
                cutPaint.setColor(prevColor);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                final int step = getWidth() / (elementsCount + 1);
                // Adding half a step rounds to the nearest circle: with a step of 100, x = 149
                // gives 199 / 100 = 1 and x = 151 gives 201 / 100 = 2, so the boundary lies midway
                // at 150.
                touchedElement = (int) (event.getX() + (step / 2f)) / step;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // The circle is reported before touchedElement is reset, so the listener gets the
                // circle that was under the finger when it was lifted.
                dispatchElementClick(touchedElement);
                touchedElement = -1;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                touchedElement = -1;
                invalidate();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setCutColor(int cutColor) {
        cutPaint.setColor(cutColor);
    }

    public void setElementRadius(float elementRadius) {
        this.elementRadius = elementRadius;
    }

    public void setElementRadiusFocused(float elementRadiusFocused) {
        this.elementRadiusFocused = elementRadiusFocused;
    }

    public void setElementsCount(int elementsCount) {
        this.elementsCount = elementsCount;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundPaint.setColor(foregroundColor);
    }

    public void setLineWidth(float lineWidth) {
        this.foregroundPaint.setStrokeWidth(lineWidth);
    }

    public void setOnElementClickListener(OnElementClickListener onElementClickListener) {
        this.elementClickListener = onElementClickListener;
    }

    /**
     * Sets the positions of the progress indicator.
     * Begins at 1
     */
    public void setPosition(float position) {
        this.position = position;
        invalidate();
    }

    public interface OnElementClickListener {
        /**
         * The given element was clicked by the user
         *
         * @param element begins with 1
         */
        void onElementClick(int element);
    }
}
