/*
 * Checks where BottomSheetScrollView puts its floating header as the scroll offset moves between
 * 10 and 0. At an offset of 10 the header ends up in the main container and is selected; at 0 it
 * goes back into the content and is not selected. The moves are posted, so the test runs the main
 * looper before each check.
 */
package ch.admin.babs.alertswiss.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetScrollViewTest {

    @Test
    public void headerFloatsAgainBeforeThePostedDockHasRunAndDocksLater() {
        // In a window, so that posted docks run on the main looper.
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        BottomSheetScrollView sheet = new BottomSheetScrollView(context, null);
        FrameLayout mainContainer = new FrameLayout(context);
        LinearLayout content = new LinearLayout(context);
        View header = new View(context);
        content.addView(header, new LinearLayout.LayoutParams(100, 50));
        sheet.addView(content);
        // The header and main container are set before the sheet is attached to the window.
        sheet.setFloatingHeaderView(header);
        sheet.setMainContainer(mainContainer);
        FrameLayout root = new FrameLayout(context);
        root.addView(sheet);
        root.addView(mainContainer);
        context.setContentView(root);

        // Scrolled down, back up, and down again before the main looper has run the dock.
        sheet.onScrollChanged(0, 10, 0, 0);
        // The scroll goes back to 0 before the looper has run anything posted.
        sheet.onScrollChanged(0, 0, 0, 10);
        sheet.onScrollChanged(0, 10, 0, 0);
        // Running the looper now must leave the state of the last scroll, an offset of 10, not
        // that of the middle one.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(mainContainer, header.getParent());
        assertTrue(header.isSelected());

        // Scrolling back to 0 after the dock has run moves the header back into the content.
        sheet.onScrollChanged(0, 0, 0, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(content, header.getParent());
        assertFalse(header.isSelected());
    }
}
