/*
 * Groups the home screen's warnings by canton and publishes them as a GeoJSON FeatureCollection
 * with no geometry into the local source of a vector layer. Each feature's properties say whether
 * the region is selected or dimmed. reloadMeldungen rebuilds the grouping and the icon cache. The
 * set* and reset* methods change only the selection. Both then call redraw, which rewrites the
 * whole source. Tap callbacks turn the tapped feature ids, which are the region ids, back into
 * warning details through the CapManager.
 */
package ch.admin.babs.alertswiss.shared.map

import ch.admin.babs.alertswiss.shared.cap.CapManager
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail
import ch.admin.babs.alertswiss.shared.cap.MeldungIcon
import ch.admin.babs.alertswiss.shared.cap.MeldungOverview
import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface
import io.openmobilemaps.mapscore.shared.map.coordinates.Coord
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.Tiled2dMapVectorLayerInterface
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.Tiled2dMapVectorLayerSelectionCallbackInterface
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.VectorLayerFeatureInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * The warnings overlay: one feature per canton (region) that has current warnings, drawn on a vector
 * layer. A tap on a region hands that region's warnings to the callbacks; a tap beside the regions
 * asks the callbacks to reset the selection.
 */
class MeldungenOverlay(
    private val capManager: CapManager,
    private val callbacks: MeldungenOverlayCallbacks
) : MeldungenOverlayHandler() {

    companion object {
        const val LAYER_NAME = "meldungen"
        const val SOURCE_NAME = "regions"
    }

    /**
     * Starts with an empty style list; features arrive only through reloadLocalDataSource in
     * redraw.
     */
    val layer: Tiled2dMapVectorLayerInterface = Tiled2dMapVectorLayerInterface.createExplicitly(
        LAYER_NAME, null, null, ArrayList(), null, null, null, null, null
    )

    /** The warnings of each region, keyed by canton identifier, in the home list's order. */
    private var regions: Map<String, List<MeldungOverview>> = emptyMap()
    /**
     * Identifiers of selected warnings, not of regions.
     */
    private val selected = LinkedHashSet<String>()
    /**
     * Caches one texture per distinct icon, including a null result, so each icon is requested
     * from the callbacks only once.
     */
    private val icons = HashMap<MeldungIcon, TextureHolderInterface?>()

    /**
     * The delegate is set before the first reload, so taps are handled as soon as the first
     * features are drawn.
     */
    init {
        layer.setSelectionDelegate(object : Tiled2dMapVectorLayerSelectionCallbackInterface() {
            // The returned value is whatever clickMeldungen returns.
            override fun didSelectFeature(featureInfo: VectorLayerFeatureInfo, layerIdentifier: String, coord: Coord): Boolean =
                callbacks.clickMeldungen(details(listOf(featureInfo.identifier)), true)

            override fun didMultiSelectLayerFeatures(
                featureInfos: ArrayList<VectorLayerFeatureInfo>,
                layerIdentifier: String,
                coord: Coord
            ): Boolean = callbacks.clickMeldungen(details(featureInfos.map { it.identifier }), true)

            // Returns true only when a selection existed, so the click counts as handled only if
            // there was something to clear.
            override fun didClickBackgroundConfirmed(coord: Coord): Boolean {
                val hadSelection = hasSelectedMeldungen()
                callbacks.resetSelectedRegion(hadSelection)
                return hadSelection
            }
        })
        reloadMeldungen()
    }

    /**
     * A warning spanning several tapped regions is listed once. For example, BE=[a,b] and ZH=[b]
     * tapped together give the details of a and b. Identifiers that capManager cannot resolve are
     * dropped.
     */
    private fun details(regionIds: List<String>): ArrayList<MeldungDetail> =
        regionIds.flatMap { regions[it].orEmpty() }.map { it.identifier }.distinct()
            .mapNotNullTo(ArrayList()) { capManager.meldungDetail(it) }

    override fun reloadMeldungen() {
        val meldungen = capManager.homescreenContent().meldungen
        val byRegion = LinkedHashMap<String, MutableList<MeldungOverview>>()
        // A warning is added to every canton it names, so each region's list follows the home
        // list's order.
        meldungen.forEach { meldung ->
            meldung.cantons.forEach { byRegion.getOrPut(it.identifier) { ArrayList() }.add(meldung) }
            if (meldung.icon !in icons) icons[meldung.icon] = callbacks.meldungIcon(meldung.icon)
        }
        regions = byRegion
        // Drops selected identifiers whose warning is no longer on the home screen.
        selected.retainAll(meldungen.map { it.identifier }.toSet())
        redraw()
    }

    override fun setSelectedMeldung(identifier: String) {
        setSelectedMeldungen(arrayListOf(identifier))
    }

    /**
     * Replaces the selection entirely rather than adding to it.
     */
    override fun setSelectedMeldungen(identifiers: ArrayList<String>) {
        selected.clear()
        selected.addAll(identifiers)
        redraw()
    }

    override fun hasSelectedMeldungen(): Boolean = selected.isNotEmpty()

    override fun resetSelectedRegion(shouldRedraw: Boolean) {
        selected.clear()
        if (shouldRedraw) redraw()
    }

    /** Regions holding a selected warning are marked "selected"; the others are dimmed while one is. */
    private fun redraw() {
        // Every region in the map got at least one warning in reloadMeldungen, so first() cannot
        // fail. The region's type is taken from its first warning.
        val features = JSONArray()
        regions.forEach { (region, meldungen) ->
            val properties = JSONObject()
                .put("region", region)
                .put("type", meldungen.first().type.name)
                .put("count", meldungen.size)
                .put("meldungen", meldungen.joinToString(",") { it.identifier })
                .put("selected", meldungen.any { it.identifier in selected })
                .put("dimmed", selected.isNotEmpty() && meldungen.none { it.identifier in selected })
            features.put(JSONObject().put("type", "Feature").put("id", region).put("geometry", JSONObject.NULL).put("properties", properties))
        }
        layer.reloadLocalDataSource(SOURCE_NAME, JSONObject().put("type", "FeatureCollection").put("features", features).toString())
    }
}
