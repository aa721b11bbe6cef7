/*
 * Loads raster map tile textures. URLs starting with "http" go to the DataLoader base class over a
 * customized OkHttp client, and any other URL is read as a JPEG asset. Asset tiles follow one of
 * three routes: "map_full" is decoded once and kept for the process, URLs containing "_12.5_" go
 * through an 8 MB LRU cache, and all others are decoded on each request. The cache, the shared
 * bitmap and the mutexes live in the companion, so every instance shares them. Cached bitmaps are
 * copied before use, so a texture never wraps the kept instance.
 */
package view.map

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

import bitmap.BitmapOptionsBuilder

import com.snapchat.djinni.Future
import com.snapchat.djinni.Promise

import io.openmobilemaps.mapscore.graphics.BitmapTextureHolder
import io.openmobilemaps.mapscore.map.loader.DataLoader
import io.openmobilemaps.mapscore.shared.map.loader.LoaderStatus
import io.openmobilemaps.mapscore.shared.map.loader.TextureLoaderResult

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import network.HttpClientFactory

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * A [DataLoader] subclass that loads raster map tiles over HTTP or from the app's assets,
 * keeping some asset tiles in memory.
 */
class RasterTileLoader(context: Context) : DataLoader(
    context,
    File(context.cacheDir, "openmobilemaps_tiles"),
    268435456L, // 256 MB
    "https://maps.example/"
) {
    companion object {
        /**
         * Guards sharedBitmap. It is kept apart from cacheMutex so a full-map load and a
         * cached-tile load never wait on each other.
         */
        private val bitmapMutex = Mutex()
        private val cacheMutex = Mutex()
        private var sharedBitmap: Bitmap? = null
        /**
         * sizeOf counts bytes, so the limit is 8388608 bytes. A 256x256 ARGB_8888 tile takes
         * 262144 bytes, so 32 such tiles fit before the least recently used one is evicted.
         */
        private val memoryCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) { // 8 MB
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
        private const val MAX_CONCURRENT = 8

        /**
         * ARGB_8888 uses 4 bytes per pixel. The given name is resolved under "metadata/tiles/".
         * A missing asset gives null, like one that does not decode.
         */
        private fun loadBitmap(assets: AssetManager, filepath: String): Bitmap? = try {
            assets.open("metadata/tiles/$filepath").use {
                BitmapFactory.decodeStream(it, null,
                    BitmapOptionsBuilder().config(Bitmap.Config.ARGB_8888).build()
                )
            }
        } catch (e: IOException) {
            null
        }
    }

    private val assets = context.assets

    /**
     * As a network interceptor it rewrites Cache-Control on each network response to
     * max-age=31536000 (365 days), so the OkHttp cache keeps tiles whatever the server sends.
     */
    private val interceptor = Interceptor { chain ->
        val request = chain.request()
        val cacheControl = CacheControl.Builder().maxAge(31536000, TimeUnit.SECONDS).build()
        chain.proceed(request).newBuilder().header("Cache-Control", cacheControl.toString()).build()
    }

    init {
        // The cache uses the same directory and 256 MB size that are passed to the base
        // constructor. maxRequestsPerHost caps parallel tile requests to one host at 8.
        val client = HttpClientFactory.INSTANCE.configure(OkHttpClient.Builder(), context)
            .addNetworkInterceptor(interceptor)
            .connectionPool(ConnectionPool(8, 5_000L, TimeUnit.MILLISECONDS))
            .cache(Cache(File(context.cacheDir, "openmobilemaps_tiles"), 256 * 1024 * 1024L))
            .dispatcher(Dispatcher().apply { maxRequestsPerHost = MAX_CONCURRENT })
            .readTimeout(20L, TimeUnit.SECONDS)
            .build()
        setOkHttpClient(client)
    }

    /**
     * On the asset path the future is completed before it is returned. runBlocking holds the
     * calling thread while it waits for the lock and the decode.
     */
    override fun loadTextureAsync(url: String, imageId: String?): Future<TextureLoaderResult> {
        if (url.startsWith("http")) {
            // Remote source
            return super.loadTextureAsync(url, imageId)
        }

        val promise = Promise<TextureLoaderResult>()

        // Local asset source
        val filepath = "$url.jpg"
        // Example: url "map_full" gives filepath "map_full.jpg" and asset
        // "metadata/tiles/map_full.jpg". A failed decode leaves sharedBitmap null, so the next
        // call tries again.
        val bitmap = if (filepath == "map_full.jpg") {
            runBlocking {
                bitmapMutex.withLock {
                    if (sharedBitmap == null) {
                        sharedBitmap = loadBitmap(assets, filepath)
                    }
                    // Each caller gets its own immutable ARGB_8888 copy, and the shared bitmap
                    // stays with this class.
                    sharedBitmap?.copy(Bitmap.Config.ARGB_8888, false)
                }
            }
        } else if (url.contains("_12.5_")) {
            runBlocking {
                cacheMutex.withLock {
                    var b = memoryCache[filepath]
                    // A recycled cached entry is decoded again and replaces the old one.
                    if (b == null || b.isRecycled) {
                        b = loadBitmap(assets, filepath)
                        // Failed loads are not cached, so a later request retries the asset.
                        if (b != null) memoryCache.put(filepath, b)
                    }
                    b?.copy(Bitmap.Config.ARGB_8888, false)
                }
            }
        } else {
            // one-off load, not in cache
            loadBitmap(assets, filepath)
        }

        if (bitmap == null) {
            promise.setValue(TextureLoaderResult(null, null, LoaderStatus.ERROR_OTHER, null))
        } else {
            promise.setValue(TextureLoaderResult(BitmapTextureHolder(bitmap), null, LoaderStatus.OK, null))
        }

        return promise.future
    }
}
