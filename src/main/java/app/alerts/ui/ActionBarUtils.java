/*
 * Reads the current theme's action bar size attribute as a pixel size, returning -1 when the theme
 * leaves it undefined, and recycles the TypedArray before returning.
 */
package app.alerts.ui;

import android.content.Context;
import android.content.res.TypedArray;

import ch.admin.babs.alertswiss.R;

public class ActionBarUtils {

    public static int getActionBarHeight(Context context) {
        int[] sizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfActionBarSize = 0;
        TypedArray a = context.obtainStyledAttributes(sizeAttr);

        int actionBarSize = a.getDimensionPixelSize(indexOfActionBarSize, -1);
        a.recycle();
        return actionBarSize;
    }
}
