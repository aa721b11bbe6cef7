/*
 * Supplies a vector map layer's style JSON, sprite images, sprite JSON and GeoJSON to the map
 * engine, reading all but the GeoJSON from the app's assets under a folder built from the layer's
 * style name. The constructor folds the layer and the optional GeoJSON into one LayerSpec, and
 * every asset path is built from it. Style JSON is read on the caller's thread. The GeoJSON and
 * sprite loads each launch a coroutine on Dispatchers.IO in the given scope and return a djinni
 * Future that the coroutine completes. An IOException is logged and becomes a null or an
 * ERROR_OTHER result; it is not thrown to the caller.
 */
package view.map

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log

import com.snapchat.djinni.Future
import com.snapchat.djinni.Promise

import app.alerts.ui.DeviceUtils

import io.openmobilemaps.mapscore.graphics.BitmapTextureHolder
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.Tiled2dMapVectorLayerLocalDataProviderInterface
import io.openmobilemaps.mapscore.shared.map.loader.DataLoaderResult
import io.openmobilemaps.mapscore.shared.map.loader.LoaderStatus
import io.openmobilemaps.mapscore.shared.map.loader.TextureLoaderResult

import java.io.IOException
import java.nio.ByteBuffer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Provides the style, sprites and sprite JSON of a map layer from the app's assets,
 * and its GeoJSON data if one is given.
 *
 * @param context The Android [Context] used to load resources.
 * @param coroutineScope A [CoroutineScope] used to launch coroutines.
 * @param mapLayer The [MapLayer] that this provider represents.
 * @param geoJson The GeoJSON string used as source, or null.
 */
class LocalDataProvider(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    mapLayer: MapLayer,
    geoJson: String? = null
) : Tiled2dMapVectorLayerLocalDataProviderInterface() {

    /**
     * The layer and GeoJSON are held in one spec so the when-expressions below can branch on its
     * type, and as a data class it compares by value in equals.
     */
    private val layerSpecification: LayerSpec = LayerSpec.GeoJsonLayerSpec(mapLayer, geoJson)
    /**
     * True only when the device reports high DPI and the layer supports it. It is read only in
     * equals; sprite paths take their scale from the index the caller passes.
     */
    private val highDpi = DeviceUtils.isHighDpi(context) && mapLayer.supportsHighDpi()

    /**
     * Example: a layer whose styleName() returns "base" gives "map/styles/base", and the style and
     * sprite paths below all start from this.
     */
    private fun getBasePath(): String =
        when (val spec = layerSpecification) {
            is LayerSpec.GeoJsonLayerSpec -> "map/styles/${spec.layer.styleName()}"
        }

    private fun buildSpritePngPath(scale: Int): String =
        "${getBasePath()}/generated-sprites/sprite${getSuffix(scale)}.png"

    /**
     * Uses the same name and suffix as the PNG path, so each sprite image and its JSON index pair
     * up for a given scale.
     */
    private fun buildSpriteJsonPath(scale: Int): String =
        "${getBasePath()}/generated-sprites/sprite${getSuffix(scale)}.json"

    /**
     * Providers are equal when they hold equal specs, meaning the same layer and the same GeoJSON
     * text, and the same highDpi flag. Context and coroutineScope are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LocalDataProvider

        if (layerSpecification != other.layerSpecification) return false

        return highDpi == other.highDpi
    }

    override fun getStyleJson(): String? {
        val styleJsonPath = "${getBasePath()}/style.json"

        // A missing or unreadable style.json is logged and gives null.
        return try {
            val inputStream = context.assets.open(styleJsonPath)
            val styleJson = inputStream.bufferedReader(Charsets.UTF_8).readText()
            inputStream.close()
            styleJson
        } catch (e: IOException) {
            Log.e(TAG, e.localizedMessage, e)
            null
        }
    }

    /**
     * The data comes only from the GeoJSON passed to the constructor. With no GeoJSON, the future
     * still completes, with status ERROR_OTHER.
     */
    override fun loadGeojson(sourceName: String, url: String): Future<DataLoaderResult> {
        val promise = Promise<DataLoaderResult>()
        coroutineScope.launch(Dispatchers.IO) {
            val result: DataLoaderResult
            when (val spec = layerSpecification) {
                is LayerSpec.GeoJsonLayerSpec -> {
                    if (spec.geoJson != null) {
                        // Use the given GeoJSON
                        val bytes = spec.geoJson.toByteArray(Charsets.UTF_8)
                        // The direct buffer holds exactly the UTF-8 bytes. For example, the text
                        // "{}" gives a 2-byte buffer.
                        val data = ByteBuffer.allocateDirect(bytes.size).put(bytes)
                        result = DataLoaderResult(data, null, LoaderStatus.OK, null)
                    } else {
                        // No GeoJSON available
                        result = DataLoaderResult(null, null, LoaderStatus.ERROR_OTHER, null)
                    }
                }
                else -> {
                    result = DataLoaderResult(null, null, LoaderStatus.ERROR_OTHER, null)
                }
            }

            // Every branch assigns result, so the returned future is completed once the coroutine
            // runs.
            promise.setValue(result)
        }
        return promise.future
    }

    override fun loadSpriteAsync(index: Int): Future<TextureLoaderResult> {
        val imagePromise = Promise<TextureLoaderResult>()

        coroutineScope.launch(Dispatchers.IO) {
            val textureHolder = try {
                val path = buildSpritePngPath(index)
                val inputStream = context.assets.open(path)
                // decodeStream gives null for data that is not an image. The let then yields null,
                // so such a file ends as ERROR_OTHER, the same as a missing one.
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                bitmap?.let { BitmapTextureHolder(it) }
            } catch (e: IOException) {
                Log.e(TAG, e.localizedMessage, e)
                null
            }

            val result = if (textureHolder != null) {
                TextureLoaderResult(textureHolder, null, LoaderStatus.OK, null)
            } else {
                TextureLoaderResult(null, null, LoaderStatus.ERROR_OTHER, null)
            }

            imagePromise.setValue(result)
        }

        return imagePromise.future
    }

    override fun loadSpriteJsonAsync(index: Int): Future<DataLoaderResult> {
        val promise = Promise<DataLoaderResult>()

        coroutineScope.launch(Dispatchers.IO) {
            val json = try {
                val path = buildSpriteJsonPath(index)
                val inputStream = context.assets.open(path)
                // The whole JSON file is read into memory before it is copied into a direct buffer
                // of the same size.
                val bytes = inputStream.readBytes()
                val byteBuffer = ByteBuffer.allocateDirect(bytes.size).put(bytes)
                inputStream.close()
                byteBuffer
            } catch (e: IOException) {
                Log.e(TAG, e.localizedMessage, e)
                null
            }

            val result = if (json != null) {
                DataLoaderResult(json, null, LoaderStatus.OK, null)
            } else {
                DataLoaderResult(null, null, LoaderStatus.ERROR_OTHER, null)
            }

            promise.setValue(result)
        }

        return promise.future
    }

    companion object {
        private val TAG: String = LocalDataProvider::class.java.canonicalName

        // Sprite files exist for the scales 2 and 3 only
        private fun getSuffix(scale: Int): String =
            if (scale in 2..<4) "@${scale}x" else ""
    }
}
