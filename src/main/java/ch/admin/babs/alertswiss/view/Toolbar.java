/*
 * Toolbar that, after each layout, applies one font to every TextView among its descendants, so
 * titles added or changed at runtime keep that font. The font is loaded on the first layout and
 * cached in the field for later passes.
 */
package ch.admin.babs.alertswiss.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.admin.babs.alertswiss.R;

import androidx.core.content.res.ResourcesCompat;

public class Toolbar extends androidx.appcompat.widget.Toolbar {

    private Typeface typeface;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyTypeface(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            } else if (child instanceof ViewGroup) {
                // Recursion into nested groups reaches text views inside any container, not just
                // direct children.
                applyTypeface((ViewGroup) child);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (typeface == null) {
            typeface = ResourcesCompat.getFont(getContext(), R.font.font_family_normal);
        }
        applyTypeface(this);
    }
}
