/*
 * Draws a stack of colored count badges and a fixed icon inside a FrameLayout, built from one
 * NationalMapContent. setMeldungen clears the children and counts the non-zero colors to find the
 * highest slot. It then passes a slot index through addBadge once per color. addBadge uses the
 * slot for the badge's top margin and hands back the next lower slot. Badge backgrounds come from
 * createBadgeDrawable, and every size is given in dp and turned into pixels by dpToPixels.
 */
package ch.admin.babs.alertswiss.view.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.shared.cap.CapType;
import ch.admin.babs.alertswiss.shared.cap.NationalMapContent;
import ch.admin.babs.alertswiss.shared.map.WarnColorHelper;

public final class NationalMeldungenView extends FrameLayout {

    public NationalMeldungenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the slot for the next badge. A zero or negative count adds nothing and leaves the
     * slot unchanged, so empty colors take no place in the stack. Each badge sits 32dp from the
     * left and 14dp plus 5dp per slot from the top, so slot 2 lands at 24dp and slot 0 at 14dp.
     */
    @SuppressLint({"SetTextI18n"})
    private int addBadge(int color, int count, int position) {
        if (count <= 0) {
            return position;
        }
        Context context = getContext();
        TextView textView = new TextView(context);
        textView.setBackground(createBadgeDrawable(context, color));
        textView.setGravity(Gravity.CENTER);
        textView.setText(String.valueOf(count));
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        textView.setTypeface(null, Typeface.BOLD);
        // The badge text is hidden from accessibility services.
        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPixels(32), dpToPixels(14 + (position * 5)), 0, 0);
        addView(textView, params);
        return position - 1;
    }

    /**
     * The cast truncates toward zero: at density 2.625, 29dp gives 76.125 and becomes 76 pixels.
     */
    private int dpToPixels(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a white disc with a smaller disc of mainColor centered on it, which leaves a white
     * rim. At density 2 the outer disc is 58px and the inner 54px, so the inset is 2px on each
     * side. The inset goes on layer 1, the colored disc.
     */
    public final Drawable createBadgeDrawable(Context context, int mainColor) {
        int outerD = dpToPixels(29);
        int innerD = dpToPixels(27);
        int inset = (outerD - innerD) / 2;

        ShapeDrawable outerCircle = new ShapeDrawable(new OvalShape());
        outerCircle.setIntrinsicWidth(outerD);
        outerCircle.setIntrinsicHeight(outerD);
        outerCircle.getPaint().setColor(Color.WHITE);

        ShapeDrawable innerCircle = new ShapeDrawable(new OvalShape());
        innerCircle.setIntrinsicWidth(innerD);
        innerCircle.setIntrinsicHeight(innerD);
        innerCircle.getPaint().setColor(mainColor);

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{outerCircle, innerCircle});
        layerDrawable.setLayerInset(1, inset, inset, inset, inset);
        return layerDrawable;
    }

    /**
     * Rebuilds every child on each call, so old badges never pile up. Hidden content uses
     * INVISIBLE, which keeps the view's layout space.
     */
    public final void setMeldungen(NationalMapContent content) {
        // content must not be null, since getShow is read from it right after the old children are
        // removed.
        removeAllViews();
        if (!content.getShow()) {
            setVisibility(View.INVISIBLE);
            return;
        }
        setVisibility(View.VISIBLE);

        int[] warningCounts = {content.getRed(), content.getOrange(), content.getBlue(), content.getGreen(), content.getGray()};

        // Starts at -1 so that n non-zero counts give a top slot of n-1; counts of 2 red, 1 blue
        // and 3 gray give slot 2.
        int topPosition = -1;
        for (int order : warningCounts) {
            if (order > 0) {
                topPosition += 1;
            }
        }
        int colorTest = Color.parseColor(WarnColorHelper.Companion.colorForWarnTypeHex(CapType.SYSTEM_TEST));
        int colorNone = Color.parseColor(WarnColorHelper.Companion.noWarningColorHex());
        int colorInfo = Color.parseColor(WarnColorHelper.Companion.colorForWarnTypeHex(CapType.INFORMATION));
        int colorWarn = Color.parseColor(WarnColorHelper.Companion.colorForWarnTypeHex(CapType.WARNING));
        int colorAlarm = Color.parseColor(WarnColorHelper.Companion.colorForWarnTypeHex(CapType.ALARM));

        // Badges are added from gray to red. With those counts gray gets slot 2 at 24dp, blue slot
        // 1 at 19dp and red slot 0 at 14dp. A FrameLayout draws later children over earlier ones,
        // so red ends up on top of the pile.
        int currentTop = topPosition;
        currentTop = addBadge(colorTest, content.getGray(), currentTop);
        currentTop = addBadge(colorNone, content.getGreen(), currentTop);
        currentTop = addBadge(colorInfo, content.getBlue(), currentTop);
        currentTop = addBadge(colorWarn, content.getOrange(), currentTop);
        currentTop = addBadge(colorAlarm, content.getRed(), currentTop);

        // Added last, so the icon is drawn over any badge it overlaps.
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(R.drawable.ic_schweizerwappen);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.setMargins(dpToPixels(16), dpToPixels(30), 0, 0);
        addView(icon, iconParams);
    }
}
