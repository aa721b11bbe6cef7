/*
 * Tests of the map overlays, together with signedCapManager, which other map tests also use to get
 * a manager loaded with signed samples. The callbacks object records what the overlay reports: one
 * identifier list per click and one flag per reset. The tests can therefore assert on whole
 * sequences. They drive the layer with tapFeature and tapBackground and read each region feature's
 * "selected" property. The last test adds city labels from the metadata database and then removes
 * every overlay.
 */
package ch.admin.babs.alertswiss.shared.map

import app.data.CapManagerProvider
import app.data.MetadataDatabaseProvider
import backend.XmlSigner
import ch.admin.babs.alertswiss.shared.cap.*
import ch.admin.babs.alertswiss.shared.models.MeldungRequestModel
import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface
import io.openmobilemaps.mapscore.shared.map.MapInterface
import io.openmobilemaps.mapscore.shared.map.coordinates.Coord
import java.io.File
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's CapManager fed with CAP samples of the replacement backend, signed as PolyAlert signs them. */
fun signedCapManager(vararg names: String): CapManager {
    val signer = XmlSigner.fromPem(Paths.get("stubs/backend/keys/polyalert.key.pem"))
    // Here the URL is only the file name; the request models below use the same string, so the two
    // match.
    val caps = names.mapTo(ArrayList()) { CapXml(signer.sign(File("stubs/backend/data/cap/$it").readText()), it) }
    // The steps are in the same order as CapManagerTest.load: clear, name the files, hand them
    // over.
    return CapManagerProvider.getCapManager(RuntimeEnvironment.getApplication()).apply {
        invalidateAllData()
        meldungenToLoad(caps.mapTo(ArrayList()) { MeldungRequestModel(it.url) })
        updateCapFiles(caps, null)
    }
}

@RunWith(RobolectricTestRunner::class)
class MeldungenOverlayTest {
    private val clicked = ArrayList<List<String>>()
    private val resets = ArrayList<Boolean>()
    private val callbacks = object : MeldungenOverlayCallbacks() {
        // ArrayList.add returns true, so every click is reported as handled.
        override fun clickMeldungen(meldungDetails: ArrayList<MeldungDetail>, sucess: Boolean): Boolean =
            clicked.add(meldungDetails.map { it.identifier })
        // Returning null means no icon textures are made in these tests.
        override fun meldungIcon(icon: MeldungIcon): TextureHolderInterface? = null
        override fun resetSelectedRegion(sucess: Boolean) { resets.add(sucess) }
    }
    private val map = MapInterface(MapsCoreOverlayFactory.mapConfig())
    /**
     * The handler is built from the ZH alarm and the BE warning. The cast gives access to its
     * layer.
     */
    private val handler = MapOverlayFactory.addMeldungenOverlay(
        map, signedCapManager("01-alarm-zh.xml", "02-warnung-be.xml"), callbacks) as MeldungenOverlay
    /**
     * Both taps below use this same point, so which warnings come back depends only on the feature
     * identifier passed to tapFeature.
     */
    private val here = Coord(4326, 8.5, 47.4, 0.0)

    /**
     * first throws if no feature has this region; the !! fails if the feature lacks the property
     * or its boolean value.
     */
    private fun selected(region: String) =
        handler.layer.getFeatures().first { it.identifier == region }.properties["selected"]!!.boolVal!!

    @Test
    fun touchedRegionCallsBackWithItsWarnings() {
        assertTrue(map.getLayers().contains(handler.layer.asLayerInterface()))
        handler.layer.tapFeature("BE", here)
        handler.layer.tapFeature("ZH", here)
        // One callback per tap, in tap order, each with only that region's warning.
        assertEquals(listOf(listOf("CH-BE-2026-001"), listOf("CH-ZH-2026-001")), clicked)
    }

    @Test
    fun selectionMarksTheWarningsRegionUntilReset() {
        handler.setSelectedMeldung("CH-BE-2026-001")
        assertTrue(handler.hasSelectedMeldungen())
        assertTrue(selected("BE"))
        assertFalse(selected("ZH"))
        // Three actions lead to two recorded resets, true and then false; after them BE is no
        // longer selected.
        handler.layer.tapBackground(here)
        handler.resetSelectedRegion(true)
        handler.layer.tapBackground(here)
        assertEquals(listOf(true, false), resets)
        assertFalse(selected("BE"))
    }

    @Test
    fun cityLabelsAreDrawnForTheDatabasesCities() {
        // The !! fails the test if the provider gives no database.
        val db = MetadataDatabaseProvider.getMetadataDatabase(RuntimeEnvironment.getApplication())!!
        val drawn = ArrayList<String>()
        val labels = object : CityOverlayCallbacks() {
            // Width is 10 px per character and height 20, so "Bern" measures 40 x 20. The expected
            // "Bern 40 x 20" shows these arrive in drawLabel as scale and size.
            override fun measureLabel(text: String) = TextureSize(text.length * 10, 20)
            // Returns no texture and only records the call.
            override fun drawLabel(scale: Int, size: Int, text: String): TextureHolderInterface? = null.also { drawn.add("$text $scale x $size") }
        }
        MapOverlayFactory.addCityOverlay(map, labels, db)
        // One label is drawn for each city in the database.
        assertEquals(db.cities().size, drawn.size)
        assertTrue("Bern 40 x 20" in drawn)
        val bern = map.getLayers().filterIsInstance<CityOverlay>().single().labels.single { it.city.name == "Bern" }
        // The x of Bern's label must lie within 0.001 of 7.4474.
        assertEquals(7.4474, bern.position.x, 0.001)
        // This also removes the meldungen overlay added when the test instance was built, so no
        // layer is left.
        MapOverlayFactory.removeAllOverlays(map)
        assertTrue(map.getLayers().isEmpty())
    }
}
