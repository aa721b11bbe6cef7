package ch.admin.babs.alertswiss.onboarding

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import app.data.FreshProviders
import app.data.UserDatabaseProvider
import app.fragments.SettingsFavoritesFragment
import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.shared.user.Favorite
import model.OnboardingStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The first-start onboarding as OnboardingActivity opens it, pressed through with the host's buttons. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = FreshProviders.reset().let { Robolectric.buildActivity(OnboardingActivity::class.java).setup().get() }
    private val page get() = activity.findViewById<ViewPager2>(R.id.view_pager).currentItem

    private fun press(button: Int, times: Int = 1) = repeat(times) {
        if (page == OnboardingStep.LEGAL.ordinal && button == R.id.primary_button) activity.findViewById<View>(R.id.checkbox).performClick()
        activity.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun grantAll() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /** Presses "choose cantons" on the last page and returns the favourites editor in its dialog. */
    private fun openEditor(): SettingsFavoritesFragment {
        grantAll()
        press(R.id.primary_button, 7)
        val dialog = activity.supportFragmentManager.findFragmentByTag("f6")!!.childFragmentManager.findFragmentByTag("favorites") as DialogFragment
        return dialog.childFragmentManager.fragments.single() as SettingsFavoritesFragment
    }

    /** How many scroll listeners the window's tree observer holds (a framework-internal list). */
    private fun windowScrollListeners(): Int {
        val listeners = ViewTreeObserver::class.java.getDeclaredField("mOnScrollChangedListeners").apply { isAccessible = true }
            .get(activity.window.decorView.viewTreeObserver) ?: return 0
        return listeners.javaClass.getDeclaredMethod("size").apply { isAccessible = true }.invoke(listeners) as Int
    }

    private fun saved() = UserDatabaseProvider.getUserDatabase(app).settingsCantonList().favorites.map { it.canton.identifier }

    @Test
    fun allPagesLeadToMainActivityAndTheFlagIsStored() {
        val editor = openEditor()
        // The location entry (row 0 of the others) turns on location push and gets its own row.
        val others = editor.requireView().findViewById<ListView>(R.id.settings_favorites_deselected_listview)
        others.performItemClick(others.getChildAt(0), 0, 0)
        val location = editor.requireView().findViewById<View>(R.id.item_drag_sort_location)
        assertTrue(location.isShown && location.findViewById<ImageView>(R.id.drag_sort_list_item_flag).drawable != null)
        assertEquals(app.getString(R.string.settings_items_title_location), location.findViewById<TextView>(R.id.drag_sort_list_item_name).text)
        editor.requireView().findViewById<View>(R.id.toolbar_finish_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MainActivity.isOnboardingCompleted(app))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun legalContinuesOnlyOnceTheDisclaimerIsTicked() {
        press(R.id.primary_button, 2)
        val primary = activity.findViewById<View>(R.id.primary_button)
        assertFalse(primary.isEnabled)
        activity.findViewById<View>(R.id.checkbox).performClick()
        assertTrue(primary.isEnabled)
        assertTrue(app.getSharedPreferences("disclaimer", 0).getBoolean("accepted", false))
    }

    @Test
    fun theLegalPageLeavesNoScrollListenerOnTheWindowOnceItsViewIsGone() {
        grantAll()
        press(R.id.primary_button, 2)
        assertEquals(1, windowScrollListeners())
        // On the last page the pager has recycled the legal page.
        press(R.id.primary_button, 4)
        assertNull(activity.supportFragmentManager.findFragmentByTag("f2"))
        assertEquals(0, windowScrollListeners())
    }

    @Test
    fun deniedLocationKeepsThePageAndNotNowSkipsTheBackgroundPage() {
        press(R.id.primary_button, 3)
        press(R.id.secondary_button)
        press(R.id.primary_button)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(OnboardingStep.LOCATION_FOREGROUND.ordinal, page)
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        press(R.id.secondary_button)
        assertEquals(OnboardingStep.CANTONS.ordinal, page)
        assertFalse(UserDatabaseProvider.getUserDatabase(app).userSettings().wantsGpsPush)
    }

    @Test
    fun favouritesAddedRemovedAndReorderedAreSaved() {
        val editor = openEditor()
        val others = editor.requireView().findViewById<ListView>(R.id.settings_favorites_deselected_listview)
        // Row 0 is the location entry; each click on row 1 adds the next canton.
        val added = List(3) {
            (others.adapter.getItem(1) as Favorite).canton.identifier.also { others.performItemClick(others.getChildAt(1), 1, 1) }
        }
        assertEquals(added, saved())
        editor.remove(0)
        assertEquals(added.drop(1), saved())
        editor.drop(0, 1)
        assertEquals(listOf(added[2], added[1]), saved())
    }
}
