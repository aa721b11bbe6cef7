/*
 * Starts MainActivity with onboarding marked done, selects a tab and drives the screens against a
 * backend started for each test instance. The tests cover the dangers grid, a danger's detail page
 * or tablet dialog, the news list and a post, and the retry after a failed news load. idle() runs
 * the work queued on the main looper, while BackendFixture.idleUntil waits for loads from the
 * backend. texts() collects the visible texts under a view, so assertions check what is on screen.
 * start() sets the base URL before it builds the activity, so the screens load from the server
 * given.
 */
package app.fragments

import android.graphics.PixelFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.Backend
import backend.BackendFixture
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.shape.MaterialShapeDrawable
import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.view.TabbarView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.nio.file.Paths

/** The preparedness tab's dangers and the news tab's blog, from the tab on, against the backend. */
@RunWith(RobolectricTestRunner::class)
class DangersNewsTest {
    private val backend = Backend.start(0, Paths.get("stubs/backend/data"))
    private lateinit var activity: MainActivity

    @After
    fun stop() = BackendFixture.stop(backend)

    private fun start(tab: Int, baseUrl: String = backend.baseUrl()) {
        System.setProperty("alertswiss.baseUrl", baseUrl)
        // commit() rather than apply() stores the flag before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("onboarding", 0).edit().putBoolean("completed", true).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TabbarView>(R.id.bottom_navigation).setTabSelected(tab)
        // Runs the work queued by the tab switch, so the tab's fragment is shown before the caller
        // inspects it.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The fragment currently in the main frame; the !! fails the test if there is none.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.main_frame_controller)!!

    /** Pages lie over the map (and over the page they were pushed on): their roots must hide what is under them. */
    private fun opaque(fragment: Fragment) = fragment.requireView().background?.opacity == PixelFormat.OPAQUE

    /**
     * Hidden views are skipped together with their children, and texts are collected depth-first
     * in child order.
     */
    private fun texts(view: View = activity.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens the preparedness tab's dangers page and taps the first danger (Hochwasser). */
    private fun openFirstDanger(): List<String> {
        start(R.id.tab_vorbereitung)
        // Page 1 of the pager holds the dangers grid.
        activity.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        idle()
        val grid = activity.findViewById<GridView>(R.id.gefahren_overview_grid)
        // Tile texts are read before the click, while the grid is still on screen.
        val tiles = texts(grid)
        // Clicks position 0 with its adapter id, as a tap on the first tile would.
        grid.performItemClick(grid.getChildAt(0), 0, grid.adapter.getItemId(0))
        idle()
        return tiles
    }

    @Test
    fun dangersGridShowsTheBundlesDangersAndOneOpensWithItsBehaviours() {
        assertTrue(openFirstDanger().containsAll(listOf("Hochwasser", "Stromausfall")))
        assertTrue(shown() is DangerDetailFragment && opaque(shown()))
        assertTrue(texts().containsAll(listOf("Hochwasser", "1.", "Meiden Sie Ufer und Brücken.", "Bringen Sie Wertsachen in obere Stockwerke.")))
        // The general behaviours stay collapsed until their header is tapped.
        assertTrue("Bewahren Sie Ruhe." !in texts())
        activity.findViewById<View>(R.id.gefahren_detail_behaviourgeneral_dd).performClick()
        assertTrue(texts().containsAll(listOf("Bewahren Sie Ruhe.", "Helfen Sie Nachbarn.")))
    }

    @Test
    fun aRecycledTileShowsNoImageOfTheDangerItShowedBefore() {
        start(R.id.tab_vorbereitung)
        activity.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        idle()
        val grid = activity.findViewById<GridView>(R.id.gefahren_overview_grid)
        val image = { tile: View -> tile.findViewById<ImageView>(R.id.gefahren_overview_tile_image) }
        // Waits until every laid-out tile has an image, so the images of the first dangers have
        // been loaded once.
        BackendFixture.idleUntil { grid.childCount > 1 && (0 until grid.childCount).all { image(grid.getChildAt(it)).drawable != null } }
        // A new tile bound to the first danger; its image delivery is the task the rest of the
        // test interleaves with.
        val tile = grid.adapter.getView(0, null, grid)
        // The first danger's image waits in the main queue while the tile is bound to the second.
        repeat(1000) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }
        // Rebinds the same view to the second danger, the way the grid reuses a recycled tile.
        grid.adapter.getView(1, tile, grid)
        // Runs the queued delivery of the first danger's image, which the rebound tile must
        // ignore.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertNull(image(tile).drawable)
        // The second danger's own image must still arrive afterwards.
        BackendFixture.idleUntil { image(tile).drawable != null }
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun onTabletsTheDangerIsADialogWhoseRelatedPostOpensInIt() {
        openFirstDanger()
        // On sw720dp the danger opens as a single DangerDialogFragment among the shown fragment's
        // children, instead of replacing it.
        val dialog = shown().childFragmentManager.fragments.filterIsInstance<DangerDialogFragment>().single()
        val window = dialog.requireDialog().window!!.decorView
        // The dialog's related posts come from the backend, so the test waits until the post is
        // shown.
        BackendFixture.idleUntil { "Willkommen" in texts(window) }
        window.findViewById<ViewGroup>(R.id.gefahren_detail_blog).getChildAt(0).performClick()
        idle()
        // The post opens inside the dialog, as the only child of the dialog's fragment manager.
        assertTrue(dialog.childFragmentManager.fragments.single() is BlogDetailFragment)
    }

    @Test
    fun newsListShowsTheBackendsPostsAndAPostOpensWithItsTextAndImage() {
        start(R.id.tab_news)
        val list = activity.findViewById<RecyclerView>(R.id.news_recycler_view)
        // The list fills after a load from the backend, so the test waits for the adapter to have
        // items.
        BackendFixture.idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        assertTrue("Willkommen" in texts(list))
        val news = shown()
        assertTrue(opaque(news))
        // The toolbar in the app's own colour, the tab bar's selected blue.
        val appBar = activity.findViewById<View>(R.id.collapsing_toolbar).parent as AppBarLayout
        assertEquals(activity.getColor(R.color.main_color_info), (appBar.background as MaterialShapeDrawable).fillColor!!.defaultColor)

        list.getChildAt(0).performClick()
        idle()
        val detail = shown() as BlogDetailFragment
        // The detail page replaces the news page on screen, so the news view is no longer shown.
        assertTrue(opaque(detail) && !news.requireView().isShown)
        val webView = detail.requireView().findViewById<WebView>(R.id.content_webview)
        // The post's HTML reaches the WebView after a load, and the shadow records the last
        // loadDataWithBaseURL call.
        BackendFixture.idleUntil { shadowOf(webView).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Inhalt des ersten Beitrags."))
        val image = detail.requireView().findViewById<ImageView>(R.id.toolbar_image)
        BackendFixture.idleUntil { image.drawable != null }
        assertNotNull(image.drawable)

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Going back removes the detail and shows the news list again.
        assertTrue(shown() is NewsFragment)
    }

    @Test
    fun failedNewsLoadOffersRetry() {
        // A backend that is started and stopped at once yields a URL where nothing answers, so the
        // news load fails.
        val down = Backend.start(0, Paths.get("stubs/backend/data")).apply { stop() }
        start(R.id.tab_news, down.baseUrl())
        BackendFixture.idleUntil { activity.supportFragmentManager.fragments.any { it is ConfirmationDialogFragment } }
        val dialog = activity.supportFragmentManager.fragments.first { it is ConfirmationDialogFragment } as ConfirmationDialogFragment

        // Switching the base URL before tapping OK makes the retry load from the running backend.
        System.setProperty("alertswiss.baseUrl", backend.baseUrl())
        dialog.requireView().findViewById<View>(R.id.dialog_ok).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.news_recycler_view)
        BackendFixture.idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // After the retry the list holds the one post that the backend serves.
        assertEquals(1, list.adapter!!.itemCount)
    }
}
