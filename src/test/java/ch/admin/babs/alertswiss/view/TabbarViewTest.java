/*
 * Checks that a click on the second of two tabs reports that tab's id and swaps the icons, so that
 * the selected tab shows star_on and the other star_off. Its hierarchy state is then saved and
 * restored into a new, identical tab bar, which must show the same selection without calling its
 * change listener.
 */
package ch.admin.babs.alertswiss.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ch.admin.babs.alertswiss.R;
import tabs.TabItem;

@RunWith(RobolectricTestRunner.class)
public class TabbarViewTest {

    /**
     * Both tab bars are built the same way, because restored state is matched to views by id.
     */
    private static TabbarView newTabbar(List<Integer> changes) {
        Context context = RuntimeEnvironment.getApplication();
        TabbarView tabbar = new TabbarView(context, null);
        // Android saves and restores view state only for views with an id, so without this the
        // selection would not come back.
        tabbar.setId(42);
        // As the assertions show, the first argument is the id the listener gets, the second the
        // icon when selected and the third when not.
        tabbar.addTab(new TabItem(1, android.R.drawable.star_on, android.R.drawable.star_off, R.string.app_name));
        tabbar.addTab(new TabItem(2, android.R.drawable.star_on, android.R.drawable.star_off, R.string.app_name));
        tabbar.setOnChangeTabListener(changes::add);
        return tabbar;
    }

    private static int iconOf(TabbarView tabbar, int index) {
        ImageView icon = tabbar.getChildAt(index).findViewById(R.id.tab_icon);
        // Robolectric's shadow tells which resource the shown drawable was made from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappedTabIsReportedAndItsSelectionSurvivesRecreationUnreported() {
        List<Integer> changes = new ArrayList<>();
        TabbarView tabbar = newTabbar(changes);
        tabbar.getChildAt(1).performClick();

        // The listener gets the tab's id 2, not its index 1.
        assertEquals(List.of(2), changes);
        assertEquals(android.R.drawable.star_off, iconOf(tabbar, 0));
        assertEquals(android.R.drawable.star_on, iconOf(tabbar, 1));

        SparseArray<Parcelable> state = new SparseArray<>();
        tabbar.saveHierarchyState(state);
        List<Integer> restoredChanges = new ArrayList<>();
        TabbarView restored = newTabbar(restoredChanges);
        restored.restoreHierarchyState(state);

        // Restoring the selection must not fire the listener.
        assertTrue(restoredChanges.isEmpty());
        assertEquals(android.R.drawable.star_off, iconOf(restored, 0));
        assertEquals(android.R.drawable.star_on, iconOf(restored, 1));
    }
}
