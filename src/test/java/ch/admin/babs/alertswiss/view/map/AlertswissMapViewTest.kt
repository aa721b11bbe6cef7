/*
 * Tests of the map views: the warning overlay that setupWarnMap adds, the national count view, and
 * the raster tile loader. The first test hands the view no manager. It relies on the view reading
 * the data that signedCapManager loaded through the provider.
 */
package ch.admin.babs.alertswiss.view.map

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail
import ch.admin.babs.alertswiss.shared.cap.MeldungIcon
import ch.admin.babs.alertswiss.shared.map.MeldungenOverlay
import ch.admin.babs.alertswiss.shared.map.MeldungenOverlayCallbacks
import ch.admin.babs.alertswiss.shared.map.signedCapManager
import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface
import io.openmobilemaps.mapscore.shared.map.loader.LoaderStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import view.map.RasterTileLoader

/** A resumed lifecycle for views outside an activity. */
class TestLifecycle : LifecycleOwner {
    /**
     * The state is set to RESUMED at once, so observers see an active owner without an activity.
     */
    override val lifecycle = LifecycleRegistry(this).apply { currentState = androidx.lifecycle.Lifecycle.State.RESUMED }
}

/**
 * Ignores clicks and resets and supplies no icons.
 */
object NoCallbacks : MeldungenOverlayCallbacks() {
    override fun clickMeldungen(meldungDetails: ArrayList<MeldungDetail>, sucess: Boolean) = false
    override fun meldungIcon(icon: MeldungIcon): TextureHolderInterface? = null
    override fun resetSelectedRegion(sucess: Boolean) = Unit
}

@RunWith(RobolectricTestRunner::class)
class AlertswissMapViewTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun settingUpTheMapAddsTheWarningsOverlayAndASelectionMarksAWarning() {
        signedCapManager("02-warnung-be.xml")
        val view = AlertswissMapView(context)
        view.setupWarnMap(TestLifecycle().lifecycle, NoCallbacks)
        val overlay = view.meldungenOverlayHandler as MeldungenOverlay
        // The warning overlay is expected to be the last, topmost layer of the map.
        assertEquals(overlay.layer.asLayerInterface(), view.requireMapInterface().getLayers().last())
        view.meldungenOverlayHandler.setSelectedMeldung("CH-BE-2026-001")
        // boolVal can be null, so it is compared with true rather than passed to assertTrue.
        assertEquals(true, overlay.layer.getFeatures().single { it.identifier == "BE" }.properties["selected"]!!.boolVal)
    }

    @Test
    fun theNationalViewShowsTheNationalCounts() {
        val view = NationalMeldungenView(context, null)
        // The ZH alarm together with the national sample is expected to show a single count, "1".
        view.setMeldungen(signedCapManager("01-alarm-zh.xml", "07-national.xml").currentNationalMapContent())
        assertEquals(View.VISIBLE, view.visibility)
        // Collects the texts of the view's direct TextView children only.
        assertEquals(listOf("1"), (0 until view.childCount).mapNotNull { (view.getChildAt(it) as? TextView)?.text?.toString() })
        // Without the national sample the view is expected to be hidden, but still to take up
        // space.
        view.setMeldungen(signedCapManager("01-alarm-zh.xml").currentNationalMapContent())
        assertEquals(View.INVISIBLE, view.visibility)
    }

    @Test
    fun aLocalTileWithoutAnAssetLoadsAsAnError() {
        // The future's get waits for the load; a tile name with no matching asset gives
        // ERROR_OTHER.
        assertEquals(LoaderStatus.ERROR_OTHER, RasterTileLoader(context).loadTextureAsync("map_7_3_2", null).get().status)
    }
}
