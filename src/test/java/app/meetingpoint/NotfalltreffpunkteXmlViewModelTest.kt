/*
 * Loads emergency meeting points through NotfalltreffpunkteXmlViewModel and, on success, hands
 * them to the meeting-point layer of an AlertswissMapView, as load sets up. One test serves stub
 * data and expects the single stub feature on the layer. The other serves an empty temporary
 * folder and expects a VerificationException with nothing on the layer.
 */
package app.meetingpoint

import alerts.RemoteObjectLoader
import backend.Backend
import backend.BackendFixture
import ch.admin.babs.alertswiss.view.map.AlertswissMapView
import ch.admin.babs.alertswiss.view.map.NoCallbacks
import ch.admin.babs.alertswiss.view.map.TestLifecycle
import io.openmobilemaps.mapscore.shared.map.coordinates.Coord
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.Tiled2dMapVectorLayerSelectionCallbackInterface
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.VectorLayerFeatureInfo
import java.nio.file.Paths
import loader.LoaderConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotfalltreffpunkteXmlViewModelTest {
    @get:Rule val temp = TemporaryFolder()
    private var backend: Backend? = null

    @After
    fun stop() = BackendFixture.stop(backend)

    /** Loads the meeting points and hands them to the map's layer as WarnungenMapFragment does. */
    private fun load(): Pair<Result<String>, AlertswissMapView> {
        // A fresh cache directory for each load, so nothing cached by another test is reused.
        LoaderConfig.setCacheDir(temp.newFolder())
        val map = AlertswissMapView(RuntimeEnvironment.getApplication())
        val lifecycle = TestLifecycle().lifecycle
        // The warn map is set up before the meeting-point layer is added to it.
        map.setupWarnMap(lifecycle, NoCallbacks)
        // A selection callback that answers false to each event; these tests select nothing.
        map.setupNotfalltreffpunkteLayer(lifecycle, object : Tiled2dMapVectorLayerSelectionCallbackInterface() {
            override fun didSelectFeature(featureInfo: VectorLayerFeatureInfo, layerIdentifier: String, coord: Coord) = false
            override fun didMultiSelectLayerFeatures(featureInfos: ArrayList<VectorLayerFeatureInfo>, layerIdentifier: String, coord: Coord) = false
            override fun didClickBackgroundConfirmed(coord: Coord) = false
        })
        val viewModel = NotfalltreffpunkteXmlViewModel(RuntimeEnvironment.getApplication())
        viewModel.loadNotfalltreffpunkte()
        // Polls until the view model has posted a result, success or failure.
        BackendFixture.idleUntil { viewModel.getResult().value != null }
        val result = viewModel.getResult().value!!
        // Only a success reaches the layer; a failure leaves the layer as set up.
        if (result.isSuccess) map.reloadNotfalltreffpunkteData(result.getOrNull().orEmpty())
        return result to map
    }

    @Test
    fun signedMeetingPointsReachTheLayer() {
        backend = Backend.start(0, Paths.get("stubs/backend/data"))
        System.setProperty("alertswiss.baseUrl", backend!!.baseUrl())
        val (_, map) = load()
        val feature = map.notfalltreffpunkteLayer!!.getFeatures().single()
        assertEquals("Beispielstrasse", feature.properties["strasse"]!!.stringVal)
    }

    @Test
    fun aBadSignatureLeavesTheLayerEmpty() {
        // A backend from BackendFixture over an empty temporary folder. The test expects loading
        // to fail signature verification.
        backend = BackendFixture.start(temp.newFolder().toPath())
        val (result, map) = load()
        assertTrue(result.exceptionOrNull() is RemoteObjectLoader.VerificationException)
        assertTrue(map.notfalltreffpunkteLayer!!.getFeatures().isEmpty())
    }
}
