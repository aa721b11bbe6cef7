/*
 * Drives MainActivity's home tab under Robolectric against the backend BackendFixture starts, with
 * the onboarding marked done so the activity starts on it. The helpers read texts from classic
 * views and Compose semantics trees alike and click Compose nodes, and waitFor steps the paused
 * main looper in 20 ms slices until a condition holds. Tests cover the list and detail sheets, the
 * translation toggle, a detail load reset before it runs, a status load that outlives the
 * activity, image checksum failures and full screen, taps on regions and meeting points, and the
 * blocking alarm dialog. stop destroys the activity and resets the cap manager's language,
 * LocationTracker's last location and the backend after each test.
 */
package app.warnungen

import alerts.StatusMessageManager
import android.Manifest
import android.content.Context
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.alerts.ui.LocationTracker
import app.data.CapManagerProvider
import app.meetingpoint.MeetingPointDetailSheet
import app.state.MeldungDetailState
import backend.BackendFixture
import coil.Coil
import ch.admin.babs.alertswiss.BlockingAlarmDialog
import ch.admin.babs.alertswiss.FullscreenImageActivity
import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.shared.map.MeldungenOverlay
import ch.admin.babs.alertswiss.view.map.AlertswissMapView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.openmobilemaps.mapscore.shared.map.coordinates.Coord
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** The home tab as MainActivity shows it, against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so each test starts its own backend, which stop
     * ends.
     */
    private val backend = BackendFixture.start()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The !! makes a missing map fragment fail at once instead of in a later lookup.
     */
    private val home get() = activity.supportFragmentManager.findFragmentByTag("warnungenMapFragment")!!
    private val map get() = home.requireView().findViewById<AlertswissMapView>(R.id.map)
    /**
     * Id of the warning whose German headline is "Chemieunfall in Zürich-West"; several tests load
     * its detail directly.
     */
    private val zh = "CH-ZH-2026-001"

    /** Ends the screen and lets its last frames run, so no frame stays pending for the next test. */
    @After
    fun stop() {
        controller.pause().stop().destroy()
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        // The translation test switches the language to fr; setting de again keeps the German
        // headlines the other tests wait for.
        CapManagerProvider.getCapManager(app).setLanguage("de")
        // A static field outlives the activity; clearing it keeps a location set up by one test
        // out of the next.
        LocationTracker::class.java.getDeclaredField("lastLocation").apply { isAccessible = true }.set(null, null)
        BackendFixture.stop(backend)
    }

    private fun start() {
        // Written with commit, so the flag is on disk before the activity is built.
        app.getSharedPreferences("onboarding", 0).edit().putBoolean("completed", true).commit()
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Every test thus begins with the warnings loaded and listed.
        waitFor { texts().contains("Chemieunfall in Zürich-West") }
    }

    /** Runs the main looper 20 ms at a time (frames only as the clock moves) until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        ShadowChoreographer.setPaused(true)
        // At most 750 rounds of 20 ms looper time plus 20 ms real sleep, about 30 s in all; the
        // sleep lets IO and network threads progress between steps.
        for (i in 0 until 750) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        // The message lists the visible texts, to show what the screen held when time ran out.
        assertTrue("timed out: " + texts(), condition())
    }

    private fun sheet(tag: String): Fragment? = home.childFragmentManager.findFragmentByTag(tag)
    private fun detail() = sheet(WarnungenDetailBottomSheet.CLASS_NAME)
    private fun peekHeight(sheet: Fragment) =
        BottomSheetBehavior.from(sheet.requireView().findViewById<View>(R.id.bottom_sheet_layout)).peekHeight
    private fun detailViewModel() = ViewModelProvider(activity)[WarnungenDetailViewModel::class.java]
    private fun headline() = detail()?.view?.findViewById<TextView>(R.id.warnung_detail_headline)?.text?.toString()

    /** The texts on screen, views and Compose nodes alike. */
    private fun texts(view: View = activity.window.decorView): List<String> = when {
        // A hidden view contributes nothing, and its children are not walked.
        !view.isShown -> emptyList()
        // A Compose host is read through its unmerged semantics tree, so each Text node counts on
        // its own; views inside it are not walked.
        view is RootForTest -> nodes(view.semanticsOwner.unmergedRootSemanticsNode).flatMap(::text)
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Unlike texts, this ignores visibility and finds every Compose root under the view.
     */
    private fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws the detail's images as the screen would; Coil sizes an image by the first draw of its painter. */
    private fun drawn(view: View) = view.apply { findViewById<View>(R.id.warnung_image_compose_view).draw(Canvas()) }
    private fun detailNodes() = roots(detail()!!.requireView()).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
    /**
     * A node without a Text property yields an empty list; one node may carry several texts.
     */
    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Clicks the innermost clickable Compose node around the text; false while there is none. */
    private fun click(text: String, view: View = activity.window.decorView): Boolean {
        // The first node in depth-first order whose texts include the exact string.
        var node = roots(view).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstOrNull { text in text(it) } ?: return false
        // A text usually sits inside the clickable element, so the search climbs parents until one
        // carries OnClick.
        while (SemanticsActions.OnClick !in node.config) node = node.parent ?: return false
        node.config[SemanticsActions.OnClick].action!!.invoke()
        return true
    }

    @Test
    fun aListedWarningOpensItsDetailAndBackBringsTheListBack() {
        start()
        val overview = sheet(WarnungenOverviewBottomSheet.CLASS_NAME)!!
        // The count and the title ("5 Meldungen") do not touch.
        val count = overview.requireView().findViewById<TextView>(R.id.warnings_count)
        // The title's text begins (left edge plus start padding) to the right of the count's right
        // edge.
        assertTrue(overview.requireView().findViewById<TextView>(R.id.warnings_title).let { it.left + it.paddingStart } > count.right)
        val peek = peekHeight(overview)
        assertTrue(peek > 0)
        assertTrue(click("Chemieunfall in Zürich-West"))
        waitFor { headline() == "Chemieunfall in Zürich-West" }
        assertTrue(texts(detail()!!.requireView()).contains("Stadt Zürich"))
        assertTrue((map.meldungenOverlayHandler as MeldungenOverlay).hasSelectedMeldungen())
        // Only the part behind the tab bar stays: the sheet's own peek is 0.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.navigation_bar_size_plus_padding), peekHeight(overview))
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { detail() == null }
        // Back restores the peek the list had before the detail opened.
        assertEquals(peek, peekHeight(overview))
        // Closing the detail also clears the map's selection.
        assertFalse(map.meldungenOverlayHandler.hasSelectedMeldungen())
    }

    @Test
    fun theTranslatedButtonSwitchesBetweenTranslationAndOriginal() {
        start()
        CapManagerProvider.getCapManager(app).setLanguage("fr")
        detailViewModel().loadMeldungDetail(zh)
        waitFor { headline() == "Accident chimique à Zurich-Ouest" }
        val button = { detail()!!.requireView().findViewById<TextView>(R.id.warnung_detail_translated_button) }
        // While the translation is shown the button offers the original, and its label flips with
        // each click.
        assertEquals(app.getString(R.string.translated_by_google_show_original), button().text)
        button().performClick()
        waitFor { headline() == "Chemieunfall in Zürich-West" }
        assertEquals(app.getString(R.string.translated_by_google_show_translation), button().text)
        button().performClick()
        waitFor { headline() == "Accident chimique à Zurich-Ouest" }
    }

    @Test
    fun aDetailClosedWhileItLoadsStaysClosed() {
        start()
        // All 64 IO threads are busy for a moment, so the detail's load still waits when the detail is closed.
        val busy = CountDownLatch(64)
        val gate = CountDownLatch(1)
        repeat(64) { CoroutineScope(Dispatchers.IO).launch { busy.countDown(); gate.await() } }
        // Waits until all 64 coroutines are running and blocked on the gate.
        busy.await(10, TimeUnit.SECONDS)
        detailViewModel().loadMeldungDetail(zh)
        // The reset comes while the load cannot yet start; once the gate opens, the load runs
        // after it.
        detailViewModel().reset()
        gate.countDown()
        // Each waitFor { true } runs one 20 ms looper step, so 25 rounds give the freed load about
        // a second to finish.
        repeat(25) { waitFor { true }; Thread.sleep(20) }
        // A load ending after reset must not publish its detail.
        assertEquals(MeldungDetailState.Empty, detailViewModel().meldungDetailFlow.value)
        // A later load of the same warning still reaches the screen.
        detailViewModel().loadMeldungDetail(zh)
        waitFor { headline() == "Chemieunfall in Zürich-West" }
    }

    @Test
    fun aStatusLoadEndingAfterTheAppIsLeftLeavesTheGoneMapAlone() {
        start()
        // The refresh started next cannot reach the server.
        backend.stop()
        val loader = MainActivity.getCapLoaderManager()
        loader.refresh()
        controller.pause().stop().destroy()
        val loading = StatusMessageManager::class.java.getDeclaredField("loading").apply { isAccessible = true }
        // loading is private, read by reflection; the wait ends when the load has finished after
        // the activity is gone.
        waitFor { loading.get(loader) == false }
        // The test passes only if a new activity can still be set up without anything throwing.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun aWrongImageChecksumOffersARetryAndAGoodImageOpensFullScreen() {
        start()
        // Coil's loader is process-wide: an image an earlier test loaded would come from its caches.
        Coil.imageLoader(app).run { memoryCache?.clear(); diskCache?.clear() }
        val detail = CapManagerProvider.getCapManager(app).meldungDetail(zh)!!
        // Reversing the expected checksum string gives the image a checksum its bytes do not
        // match.
        val wrong = detail.images[0].run { copy(checksum = checksum.copy(checksum = checksum.checksum.reversed())) }
        val retry = app.getString(R.string.dialog_retry)
        detailViewModel().setMeldungDetail(detail.copy(images = arrayListOf(wrong)))
        // The images are drawn before their texts are read, since Coil starts loading only on that
        // first draw.
        waitFor { detail()?.view?.let { retry in texts(drawn(it)) } == true }

        // The loaded image is the node that is both clickable and described for screen readers.
        val image = { detailNodes().firstOrNull { SemanticsActions.OnClick in it.config && SemanticsProperties.ContentDescription in it.config } }
        detailViewModel().setMeldungDetail(detail)
        // Waits until no progress indicator is left, that is, until the good image has loaded.
        waitFor { image() != null && drawn(detail()!!.requireView()) != null && detailNodes().none { SemanticsProperties.ProgressBarRangeInfo in it.config } }
        assertFalse(retry in texts(detail()!!.requireView()))
        image()!!.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(FullscreenImageActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aTouchedRegionOpensItsWarning() {
        start()
        (map.meldungenOverlayHandler as MeldungenOverlay).layer.tapFeature("ZH", Coord(4326, 8.5, 47.4, 0.0))
        waitFor { headline() == "Chemieunfall in Zürich-West" }
    }

    @Test
    fun aMeetingPointOpensItsSheet() {
        start()
        // The meeting-point layer fills in the background; tapping before its features exist would
        // hit nothing.
        waitFor { map.notfalltreffpunkteLayer!!.getFeatures().isNotEmpty() }
        map.notfalltreffpunkteLayer!!.tapFeature("BE-1", Coord(4326, 7.44, 46.95, 0.0))
        // Name and address lines arrive as one text joined by newlines.
        waitFor { sheet(MeetingPointDetailSheet.className)?.view?.let { texts(it) }?.contains("Schulhaus Beispiel\nBeispielstrasse 1\n3000 Bern") == true }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { sheet(MeetingPointDetailSheet.className) == null }
    }

    @Test
    fun anAlarmNearTheUserBlocksUntilAcknowledged() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is stamped with the current time so it counts as a recent position near the
        // Zürich warning.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.38; longitude = 8.50; time = System.currentTimeMillis()
        })
        start()
        val dialog = { activity.supportFragmentManager.findFragmentByTag("blockingalarm") as BlockingAlarmDialog? }
        waitFor { dialog()?.view != null }
        assertTrue(texts(dialog()!!.requireView()).contains("Chemieunfall in Zürich-West"))
        // The alarm dialog spans the full display width.
        assertEquals(app.resources.displayMetrics.widthPixels, dialog()!!.requireDialog().window!!.decorView.width)
        dialog()!!.requireView().findViewById<View>(R.id.confirm_button).performClick()
        waitFor { dialog() == null }
        // After acknowledgement a fresh status load, with looper steps and 300 ms of real time for
        // its background work, must not bring the dialog back.
        ViewModelProvider(activity)[StatusViewModel::class.java].refresh()
        waitFor { true }
        Thread.sleep(300)
        waitFor { true }
        assertNull(dialog())
        // The acknowledged alarm no longer appears among the alarms for that position.
        assertTrue(CapManagerProvider.getCapManager(app).alarms(ch.admin.babs.alertswiss.shared.cap.Location(47.38, 8.50)).isEmpty())
    }
}
