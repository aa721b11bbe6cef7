package ch.admin.babs.alertswiss.model

import io.openmobilemaps.mapscore.shared.map.coordinates.Coord
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.Tiled2dMapVectorLayerInterface
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.Tiled2dMapVectorLayerSelectionCallbackInterface
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.VectorLayerFeatureInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotfalltreffpunktTest {

    @Test
    fun tappedFeatureBecomesMeetingPointWithAddress() {
        val layer = Tiled2dMapVectorLayerInterface.createExplicitly("ntp", null, null, ArrayList(), null, null, null, null, null)
        layer.reloadLocalDataSource("notfalltreffpunkte", """{"type":"FeatureCollection","features":[
            {"type":"Feature","id":"1","properties":{"ntp-id":"ZH-1","plz":8001,"ort":"Zürich","gemeinde":"Zürich","kanton":"ZH","strasse":"Hauptstrasse"}},
            {"type":"Feature","id":"2","properties":{"ntp-id":"ZH-2","ort":"Zürich"}}]}""")
        val made = ArrayList<Any>()
        layer.setSelectionDelegate(object : Tiled2dMapVectorLayerSelectionCallbackInterface() {
            override fun didSelectFeature(featureInfo: VectorLayerFeatureInfo, layerIdentifier: String, coord: Coord): Boolean =
                made.add(runCatching { Notfalltreffpunkt(featureInfo, coord).address }.getOrElse { it })
            override fun didMultiSelectLayerFeatures(featureInfos: ArrayList<VectorLayerFeatureInfo>, layerIdentifier: String, coord: Coord) = false
            override fun didClickBackgroundConfirmed(coord: Coord) = false
        })
        val coord = Coord(4326, 8.54, 47.37, 0.0)
        layer.tapFeature("1", coord)
        layer.tapFeature("2", coord)
        assertEquals("Hauptstrasse\n8001 Zürich", made[0])
        assertTrue(made[1] is IllegalArgumentException)
    }
}
