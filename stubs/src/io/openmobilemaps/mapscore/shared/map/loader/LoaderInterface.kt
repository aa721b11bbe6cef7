// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// tile and data loaders the app hands to layers.
package io.openmobilemaps.mapscore.shared.map.loader

import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface
import com.snapchat.djinni.Future
import java.nio.ByteBuffer

abstract class LoaderInterface {
    abstract fun loadTextureAsync(url: String, etag: String?): Future<TextureLoaderResult>
}

enum class LoaderStatus { OK, NOOP, ERROR_OTHER }

data class DataLoaderResult(val data: ByteBuffer?, val etag: String?, val status: LoaderStatus, val errorCode: String?)

data class TextureLoaderResult(
    val data: TextureHolderInterface?,
    val etag: String?,
    val status: LoaderStatus,
    val errorCode: String?,
)
