// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// only the members the app calls.
package io.openmobilemaps.mapscore.shared.map.layers.tiled.vector

import com.snapchat.djinni.Future
import io.openmobilemaps.mapscore.shared.map.loader.DataLoaderResult
import io.openmobilemaps.mapscore.shared.map.loader.TextureLoaderResult

abstract class Tiled2dMapVectorLayerLocalDataProviderInterface {
    abstract fun getStyleJson(): String?

    abstract fun loadGeojson(sourceName: String, url: String): Future<DataLoaderResult>

    abstract fun loadSpriteAsync(scale: Int): Future<TextureLoaderResult>

    abstract fun loadSpriteJsonAsync(scale: Int): Future<DataLoaderResult>
}
