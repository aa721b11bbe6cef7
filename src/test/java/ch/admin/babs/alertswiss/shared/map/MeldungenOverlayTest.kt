package ch.admin.babs.alertswiss.shared.map

import ch.admin.babs.alertswiss.shared.cap.*
import ch.admin.babs.alertswiss.shared.models.MeldungRequestModel
import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface
import io.openmobilemaps.mapscore.shared.map.MapInterface
import io.openmobilemaps.mapscore.shared.map.coordinates.Coord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Uses a CapManager subclass until the Kotlin CapManager (another package) is merged.
private class TwoWarnings : CapManager() {
    private fun overview(id: String, vararg cantons: String) = MeldungOverview(
        id, "headline $id", CapType.WARNING, icon = MeldungIcon("icon", "fallback"),
        lastReferencedIdentifier = null, cantons = cantons.mapTo(ArrayList()) { Canton(it, it) })

    override fun homescreenContent() = HomescreenMeldungen(arrayListOf(overview("w1", "ZH", "BE"), overview("w2", "BE")), null)
    override fun meldungDetail(identifier: String) = MeldungDetail(
        identifier, CapType.WARNING, icon = MeldungIcon("icon", "fallback"), headline = "h", area = "a", body = "b",
        sender = "s", contact = null, instruction = ArrayList(), webUrls = ArrayList(), cantons = ArrayList(), images = ArrayList())
    override fun updateCapFiles(capXmls: ArrayList<CapXml>, previousIdentifiers: String?): CapUpdateResult = TODO()
    override fun verifyHeartbeatXmlAndReturnTimestamp(heartbeatXml: String): HeartbeatResult = TODO()
    override fun meldungDetailFromPush(pushIdentifier: String): MeldungDetail? = TODO()
    override fun meldungDetailOriginal(identifier: String): MeldungDetail? = TODO()
    override fun hasValidData(): Boolean = TODO()
    override fun invalidateAllData(): Boolean = TODO()
    override fun alarms(location: Location?): ArrayList<MeldungDetail> = TODO()
    override fun currentNationalMapContent(): NationalMapContent? = TODO()
    override fun meldungenToLoad(allMeldungen: ArrayList<MeldungRequestModel>): ArrayList<MeldungRequestModel>? = TODO()
    override fun setLanguage(language: String) = TODO()
    override fun cantonFromIdentifier(identifier: String): Canton? = TODO()
    override fun nextAutomaticRefreshDuration(): Int = TODO()
    override fun userCheckedAlarm(identifier: String) = TODO()
}

@RunWith(RobolectricTestRunner::class)
class MeldungenOverlayTest {
    private val clicked = ArrayList<List<String>>()
    private val resets = ArrayList<Boolean>()
    private val callbacks = object : MeldungenOverlayCallbacks() {
        override fun clickMeldungen(meldungDetails: ArrayList<MeldungDetail>, sucess: Boolean): Boolean =
            clicked.add(meldungDetails.map { it.identifier })
        override fun meldungIcon(icon: MeldungIcon): TextureHolderInterface? = null
        override fun resetSelectedRegion(sucess: Boolean) { resets.add(sucess) }
    }
    private val map = MapInterface(MapsCoreOverlayFactory.mapConfig())
    private val handler = MapOverlayFactory.addMeldungenOverlay(map, TwoWarnings(), callbacks) as MeldungenOverlay
    private val here = Coord(4326, 8.5, 47.4, 0.0)

    private fun selected(region: String) =
        handler.layer.getFeatures().first { it.identifier == region }.properties["selected"]!!.boolVal!!

    @Test
    fun touchedRegionCallsBackWithItsWarnings() {
        assertTrue(map.getLayers().contains(handler.layer.asLayerInterface()))
        handler.layer.tapFeature("BE", here)
        handler.layer.tapFeature("ZH", here)
        assertEquals(listOf(listOf("w1", "w2"), listOf("w1")), clicked)
    }

    @Test
    fun selectionMarksTheWarningsRegionUntilReset() {
        handler.setSelectedMeldung("w2")
        assertTrue(handler.hasSelectedMeldungen())
        assertTrue(selected("BE"))
        assertFalse(selected("ZH"))
        handler.layer.tapBackground(here)
        handler.resetSelectedRegion(true)
        handler.layer.tapBackground(here)
        assertEquals(listOf(true, false), resets)
        assertFalse(selected("BE"))
    }

    @Test
    fun cityLabelsAreDrawnForTheDatabasesCities() {
        val db = object : MetadataDatabase() {
            override fun getLanguage() = "de"
            override fun reloadDatabase(path: String) = Unit
            override fun setLanguage(language: String) = Unit
            override fun cities() = arrayListOf(City("Bern", 46.95, 7.45))
        }
        val drawn = ArrayList<String>()
        val labels = object : CityOverlayCallbacks() {
            override fun measureLabel(text: String) = TextureSize(text.length * 10, 20)
            override fun drawLabel(scale: Int, size: Int, text: String): TextureHolderInterface? = null.also { drawn.add("$text $scale x $size") }
        }
        MapOverlayFactory.addCityOverlay(map, labels, db)
        assertEquals(listOf("Bern 40 x 20"), drawn)
        assertEquals(7.45, map.getLayers().filterIsInstance<CityOverlay>().single().labels.single().position.x, 0.0)
        MapOverlayFactory.removeAllOverlays(map)
        assertTrue(map.getLayers().isEmpty())
    }
}
