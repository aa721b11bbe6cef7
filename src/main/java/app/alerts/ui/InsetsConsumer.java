package app.alerts.ui;

import android.view.View;
import android.view.ViewGroup;

import o3.x1_2;

public class InsetsConsumer implements o3.g0_2 {
    public static void install(final View view) {
        o3.v0_2.B0(view, new InsetsConsumer());
    }

    @Override
    public x1_2 b(final View v, final x1_2 insets) {
        boolean haveConsumedInsets = false;
        ViewGroup content = (ViewGroup) v;

        for (int i = 0; i < content.getChildCount(); ++i) {
            View child = content.getChildAt(i);
            boolean consumed = o3.v0_2.g(child, insets).p();
            haveConsumedInsets |= consumed;
        }

        x1_2 newInsets = haveConsumedInsets ? insets.c() : insets;

        return newInsets;
    }
}
