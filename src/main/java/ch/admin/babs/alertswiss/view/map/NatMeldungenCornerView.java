/*
 * Shows, in one corner, a stacked badge per alert colour with a non-zero count, plus a fixed icon,
 * and builds a matching spoken description. setMeldungen rebuilds all child views from a
 * NationalMapContent each time it is called. onTouchEvent claims a down touch only inside the
 * lower-right triangle of the view, so touches elsewhere pass to views behind it.
 */
package ch.admin.babs.alertswiss.view.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.shared.cap.NationalMapContent;

/**
 * View, das die Anzahl nationaler Meldungen je Farbe als Badges darstellt.
 */
public class NatMeldungenCornerView extends FrameLayout {
    public NatMeldungenCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetTextI18n")
    private int addCountBadge(int iconResId, int count, int offset) {
        // Colours with no messages get no badge and do not use up a stacking slot.
        if (count <= 0) {
            return offset;
        }

        // Count badges are stacked vertically with an offset of 5dp each
        int dpOffsetToTopOfCard = offset * 5 + 42;

        Context context = getContext();

        TextView badge = new TextView(context);
        badge.setBackgroundResource(iconResId);
        badge.setGravity(Gravity.CENTER);
        badge.setText(Integer.toString(count));
        badge.setTextColor(ContextCompat.getColor(context, R.color.white));
        badge.setTypeface(null, Typeface.BOLD);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(60), dpToPx(dpOffsetToTopOfCard), 0, 0);
        addView(badge, lp);

        // Decremented only when a badge was added, so the next colour takes the slot 5 dp higher.
        return offset - 1;
    }

    private void appendCountText(StringBuilder builder, int count, int singularResId, int pluralResId) {
        if (count <= 0) {
            return;
        }

        // The caller has already put the heading in the builder, so each count follows a comma.
        builder.append(", ");
        builder.append(count);
        builder.append(" ");
        // Example: red 1 and orange 3 give the heading, then ", 1 " with the singular alarm text,
        // then ", 3 " with the plural warning text.
        if (count == 1) {
            builder.append(getResources().getString(singularResId));
        } else {
            builder.append(getResources().getString(pluralResId));
        }
    }

    private int dpToPx(int dp) {
        // The cast truncates; at density 2.75, 5 dp gives 13.75 and so 13 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down touch is only consumed in the lower-right triangle below the diagonal from the
        // bottom-left to the top-right corner, so other touches reach the views behind this one.

        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        }

        Point touch = new Point((int)event.getX(), (int)event.getY());
        Point bl = new Point(0, getHeight());
        Point tr = new Point(getWidth(), 0);
        // Sign of the cross product of the diagonal and the touch vector. For a 100 by 100 view
        // this is 100 * (x + y - 100), so (80, 80) gives 6000 and is inside, while (10, 10) gives
        // -8000 and is not.
        boolean inside = ((tr.x - bl.x)*(touch.y - bl.y) - (tr.y - bl.y)*(touch.x - bl.x) > 0);
        if (inside) {
            super.onTouchEvent(event);
        }
        // Returning false for a down touch means this view gets none of the rest of that gesture.
        return inside;
    }

    public void setMeldungen(NationalMapContent content) {
        // Clears the badges and icon from any earlier call so they do not pile up.
        removeAllViews();

        if (!content.getShow()) {
            // INVISIBLE keeps the view's layout space while hiding it.
            setVisibility(View.INVISIBLE);
            return;
        } else {
            setVisibility(View.VISIBLE);
        }

        // Accessibility
        {
            StringBuilder accessibilityDescription = new StringBuilder();
            accessibilityDescription.append(getResources().getString(R.string.meldungen_national));
            appendCountText(accessibilityDescription, content.getRed(), R.string.alarm_singular, R.string.alarm_plural);
            appendCountText(accessibilityDescription, content.getOrange(), R.string.warnung_singular, R.string.warnung_plural);
            appendCountText(accessibilityDescription, content.getBlue(), R.string.information_singular, R.string.information_plural);
            appendCountText(accessibilityDescription, content.getGreen(), R.string.entwarnung_singular, R.string.entwarnung_plural);
            appendCountText(accessibilityDescription, content.getGray(), R.string.systemtest_singular, R.string.systemtest_plural);
            setContentDescription(accessibilityDescription.toString());
        }

        // Draw icons
        int anzahlFarben = 0;
        for (int i: new int[] {content.getRed(), content.getOrange(), content.getBlue(), content.getGreen(), content.getGray()}) {
            if (i > 0) {
                anzahlFarben ++;
            }
        }
        // Highest stacking slot; for a single colour it is 0, which puts that badge at 42 dp.
        int offset = anzahlFarben - 1;

        // Gray is placed first and lowest, red last and on top of the stack.
        offset = addCountBadge(R.drawable.ic_nat_test, content.getGray(), offset);
        offset = addCountBadge(R.drawable.ic_nat_entwarnung, content.getGreen(), offset);
        offset = addCountBadge(R.drawable.ic_nat_information, content.getBlue(), offset);
        offset = addCountBadge(R.drawable.ic_nat_warnung, content.getOrange(), offset);
        addCountBadge(R.drawable.ic_nat_alarm, content.getRed(), offset);

        {
            Context context = getContext();
            ImageView plus = new ImageView(context);
            plus.setImageResource(R.drawable.ic_nat_meldung);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Added last, so it is drawn above all badges.
            lp.setMargins(dpToPx(42), dpToPx(60), 0, 0);
            addView(plus, lp);
        }
    }
}
