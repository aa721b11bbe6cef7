// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// a raster layer keeps its name and tile loaders.
package io.openmobilemaps.mapscore.shared.map.layers.tiled.raster

import io.openmobilemaps.mapscore.shared.map.LayerInterface
import io.openmobilemaps.mapscore.shared.map.loader.LoaderInterface

class Tiled2dMapRasterLayerInterface private constructor(
    val layerName: String,
    val tileLoaders: ArrayList<LoaderInterface>,
) {
    private val layer = LayerInterface()

    fun asLayerInterface(): LayerInterface = layer

    companion object {
        fun create(layerName: String, tileLoaders: ArrayList<LoaderInterface>) =
            Tiled2dMapRasterLayerInterface(layerName, tileLoaders)
    }
}
