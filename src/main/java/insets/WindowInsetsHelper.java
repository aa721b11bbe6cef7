package insets;

import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * Window insets for layouts whose children each need the whole insets.
 */
public final class WindowInsetsHelper {

    private WindowInsetsHelper() {
    }

    /**
     * Hands the insets the group receives to every child, instead of stopping at the first child
     * that consumes them.
     */
    public static void multiplexInsets(ViewGroup group) {
        group.setOnApplyWindowInsetsListener((view, insets) -> {
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).dispatchApplyWindowInsets(new WindowInsets(insets));
            }
            return insets;
        });
    }
}
