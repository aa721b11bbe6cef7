/*
 * Grid view that, when its layout height is wrap_content, measures against a very large AT_MOST
 * bound, so it takes the height of all its rows instead of scrolling inside itself. It is also
 * made non-focusable.
 */
package ch.admin.babs.alertswiss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class FullHeightGridView extends GridView {
    public FullHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Shifting right by two keeps the value within the size bits a MeasureSpec can hold.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
