/*
 * Taps on a four-dot PagerPositionIndicatorView, 100 px wide, report the nearest dot to the
 * listener, while a tap near the edge reports nothing.
 */
package ch.admin.babs.alertswiss.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagerPositionIndicatorViewTest {

    /**
     * A tap is a down and an up at the same x, with y = 5 inside the 10 px height.
     */
    private static void tap(PagerPositionIndicatorView view, float x) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void tapSelectsTheNearestDotAndIgnoresTheEdge() {
        PagerPositionIndicatorView view = new PagerPositionIndicatorView(RuntimeEnvironment.getApplication(), null);
        view.setElementsCount(4);
        view.layout(0, 0, 100, 10); // dots at 20, 40, 60, 80
        List<Integer> clicked = new ArrayList<>();
        view.setOnElementClickListener(clicked::add);

        // x = 31 is 9 px from the dot at 40 and 11 px from the one at 20, so the second dot is
        // chosen and reported as 2.
        tap(view, 31);
        // x = 5 lies 15 px left of the first dot and is expected to report nothing.
        tap(view, 5);

        assertEquals(List.of(2), clicked);
    }
}
