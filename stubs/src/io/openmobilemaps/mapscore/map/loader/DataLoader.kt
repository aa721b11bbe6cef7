// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry): loads a
// tile over HTTP with OkHttp (the client can be replaced) into a bitmap texture.
package io.openmobilemaps.mapscore.map.loader

import android.content.Context
import android.graphics.BitmapFactory
import com.snapchat.djinni.Future
import com.snapchat.djinni.Promise
import io.openmobilemaps.mapscore.graphics.BitmapTextureHolder
import io.openmobilemaps.mapscore.shared.map.loader.LoaderInterface
import io.openmobilemaps.mapscore.shared.map.loader.LoaderStatus
import io.openmobilemaps.mapscore.shared.map.loader.TextureLoaderResult
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * loadTextureAsync enqueues an OkHttp call and returns the Future at once, and OkHttp's callback
 * thread completes it later. The etag argument is ignored, and every result carries a null etag.
 */
open class DataLoader @JvmOverloads constructor(
    context: Context,
    cacheDirectory: File,
    cacheSize: Long,
    private val referrer: String? = null,
) : LoaderInterface() {

    private var okHttpClient: OkHttpClient = OkHttpClient.Builder().cache(Cache(cacheDirectory, cacheSize)).build()

    fun setOkHttpClient(client: OkHttpClient) {
        okHttpClient = client
    }

    override fun loadTextureAsync(url: String, etag: String?): Future<TextureLoaderResult> {
        val promise = Promise<TextureLoaderResult>()
        val request = Request.Builder().url(url).apply { referrer?.let { header("Referer", it) } }.build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                promise.setValue(TextureLoaderResult(null, null, LoaderStatus.ERROR_OTHER, e.message))
            }

            override fun onResponse(call: Call, response: Response) {
                // A failed status or an undecodable body yields ERROR_OTHER carrying the HTTP
                // code, for example "404".
                val bitmap = response.use { if (it.isSuccessful) BitmapFactory.decodeStream(it.body?.byteStream()) else null }
                promise.setValue(
                    if (bitmap != null) TextureLoaderResult(BitmapTextureHolder(bitmap), null, LoaderStatus.OK, null)
                    else TextureLoaderResult(null, null, LoaderStatus.ERROR_OTHER, response.code.toString())
                )
            }
        })
        return promise.future
    }
}
