// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// a vector layer keeps the features of its GeoJSON sources and its global state, draws nothing, and
// hands taps on its features (tapFeature / tapBackground, the way the renderer delivers a confirmed
// click) to the selection delegate.
package io.openmobilemaps.mapscore.shared.map.layers.tiled.vector

import io.openmobilemaps.mapscore.shared.map.LayerInterface
import io.openmobilemaps.mapscore.shared.map.coordinates.Coord
import io.openmobilemaps.mapscore.shared.map.layers.tiled.Tiled2dMapZoomInfo
import io.openmobilemaps.mapscore.shared.map.loader.LoaderInterface
import org.json.JSONObject

class Tiled2dMapVectorLayerInterface private constructor(val layerName: String) {
    private val layer = LayerInterface()
    private val sources = LinkedHashMap<String, List<VectorLayerFeatureInfo>>()
    private var selectionDelegate: Tiled2dMapVectorLayerSelectionCallbackInterface? = null
    var globalState: HashMap<String, VectorLayerFeatureInfoValue> = HashMap()
        private set

    fun asLayerInterface(): LayerInterface = layer

    fun setSelectionDelegate(selectionDelegate: Tiled2dMapVectorLayerSelectionCallbackInterface?) {
        this.selectionDelegate = selectionDelegate
    }

    fun setMinZoomLevelIdentifier(value: Int?) = Unit

    fun setMaxZoomLevelIdentifier(value: Int?) = Unit

    fun setGlobalState(properties: HashMap<String, VectorLayerFeatureInfoValue>) {
        globalState = properties
    }

    /** Replaces the features of a source with those of a GeoJSON FeatureCollection. */
    fun reloadLocalDataSource(sourceName: String, geoJson: String) {
        val features = JSONObject(geoJson).optJSONArray("features")
        sources[sourceName] = (0 until (features?.length() ?: 0)).map { index ->
            val feature = features!!.getJSONObject(index)
            val properties = HashMap<String, VectorLayerFeatureInfoValue>()
            feature.optJSONObject("properties")?.let { json ->
                json.keys().forEach { key -> properties[key] = featureValue(json.get(key)) }
            }
            VectorLayerFeatureInfo(feature.opt("id")?.toString() ?: index.toString(), properties)
        }
    }

    fun getFeatures(): List<VectorLayerFeatureInfo> = sources.values.flatten()

    /** A confirmed click on the feature with this identifier. */
    fun tapFeature(identifier: String, coord: Coord): Boolean {
        val feature = getFeatures().firstOrNull { it.identifier == identifier } ?: return tapBackground(coord)
        return selectionDelegate?.didSelectFeature(feature, layerName, coord) ?: false
    }

    /** A confirmed click where no feature is. */
    fun tapBackground(coord: Coord): Boolean = selectionDelegate?.didClickBackgroundConfirmed(coord) ?: false

    companion object {
        fun createExplicitly(
            layerName: String,
            styleJson: String?,
            localStyleJson: Boolean?,
            loaders: ArrayList<LoaderInterface>,
            fontLoader: io.openmobilemaps.mapscore.map.loader.FontLoader?,
            localDataProvider: Tiled2dMapVectorLayerLocalDataProviderInterface?,
            customZoomInfo: Tiled2dMapZoomInfo?,
            symbolDelegate: Tiled2dMapVectorLayerSymbolDelegateInterface?,
            sourceUrlParams: HashMap<String, String>?,
        ) = Tiled2dMapVectorLayerInterface(layerName)

        private fun featureValue(value: Any?) = when (value) {
            is Boolean -> VectorLayerFeatureInfoValue(null, null, null, value, null, null, null)
            is Int, is Long -> VectorLayerFeatureInfoValue(null, null, (value as Number).toLong(), null, null, null, null)
            is Number -> VectorLayerFeatureInfoValue(null, value.toDouble(), null, null, null, null, null)
            JSONObject.NULL, null -> VectorLayerFeatureInfoValue(null, null, null, null, null, null, null)
            else -> VectorLayerFeatureInfoValue(value.toString(), null, null, null, null, null, null)
        }
    }
}
