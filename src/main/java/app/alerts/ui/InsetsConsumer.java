/*
 * Passes window insets to every direct child of a ViewGroup. Each child gets the same original
 * insets, even after an earlier child has consumed them, and the insets are reported as consumed
 * upward if any child consumed them.
 */
package app.alerts.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class InsetsConsumer implements OnApplyWindowInsetsListener {
    public static void install(final View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, new InsetsConsumer());
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(final View v, final WindowInsetsCompat insets) {
        boolean haveConsumedInsets = false;
        // install must be given a ViewGroup; any other view makes this cast throw
        // ClassCastException.
        ViewGroup content = (ViewGroup) v;

        for (int i = 0; i < content.getChildCount(); ++i) {
            View child = content.getChildAt(i);
            boolean consumed = ViewCompat.dispatchApplyWindowInsets(child, insets).isConsumed();
            haveConsumedInsets |= consumed;
        }

        return haveConsumedInsets ? insets.consumeSystemWindowInsets() : insets;
    }
}
