/*
 * Drives the pull-to-refresh layout with synthetic touch events. A 100 px tall refresh view sits
 * above a full-size content view in a 400 x 800 layout. A pull sets the content's top margin, and
 * a cancel leaves an animation on the refresh view that brings the margin back to 0.
 */
package ch.admin.babs.alertswiss.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertswissScrollRefreshLayoutTest {

    /**
     * Each event has time 0, x = 10 and no meta state; only the action and y vary.
     */
    private static MotionEvent event(int action, float y) {
        return MotionEvent.obtain(0, 0, action, 10, y, 0);
    }

    @Test
    public void aCancelledDragReturnsThePulledViewToTheStart() {
        Context context = RuntimeEnvironment.getApplication();
        AlertswissScrollRefreshLayout layout = new AlertswissScrollRefreshLayout(context, null);
        View refresh = new View(context);
        View content = new View(context);
        layout.addView(refresh, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
        layout.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Measuring and laying out first gives the children their sizes before any touch.
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 800);

        // A 100 px pull down, then a parent takes the gesture over.
        layout.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        // A 50 px move down from the first touch makes the layout take over the gesture.
        assertTrue(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 150)));
        // A total travel of 100 px, from 100 to 200, is expected to give a 40 px margin, less than
        // the finger moved.
        layout.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200));
        assertEquals(40, ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin);
        layout.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 200));

        Animation back = refresh.getAnimation();
        assertNotNull(back);
        // Asking for the transformation at 0 ms and then 200 ms steps the animation by hand. By
        // 200 ms it is expected to have reached the start position.
        back.getTransformation(0, new Transformation());
        back.getTransformation(200, new Transformation());
        assertEquals(0, ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin);
    }
}
