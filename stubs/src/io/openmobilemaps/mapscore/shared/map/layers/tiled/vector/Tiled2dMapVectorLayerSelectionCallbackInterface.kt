// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// the app's handler for taps on a vector layer's features.
package io.openmobilemaps.mapscore.shared.map.layers.tiled.vector

import io.openmobilemaps.mapscore.shared.map.coordinates.Coord

abstract class Tiled2dMapVectorLayerSelectionCallbackInterface {
    abstract fun didSelectFeature(featureInfo: VectorLayerFeatureInfo, layerIdentifier: String, coord: Coord): Boolean

    abstract fun didMultiSelectLayerFeatures(
        featureInfos: ArrayList<VectorLayerFeatureInfo>,
        layerIdentifier: String,
        coord: Coord,
    ): Boolean

    abstract fun didClickBackgroundConfirmed(coord: Coord): Boolean
}

abstract class Tiled2dMapVectorLayerSymbolDelegateInterface
