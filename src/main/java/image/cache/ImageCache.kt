/*
 * Defines the image cache contract (lookup by Key, put, and trimming by memory-pressure level),
 * together with the Key and Value types and a Builder that assembles an implementation. Key is
 * Parcelable, and its parcel layout is the key string, the extras count, and then each extra's key
 * and value in turn. Builder wraps an LruBitmapCache in a size-limited or memory-only strategy,
 * and CompositeCache combines the two.
 */
package image.cache

import android.content.Context
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import image.util.MemorySizeUtils

interface ImageCache {
    fun get(key: Key): Value?

    fun trimMemory(level: Int)

    fun put(key: Key, value: Value)

    /**
     * As a data class, Key's equality covers both key and extras, so the same string with
     * different extras is a separate cache entry.
     */
    data class Key(
            private val key: String,
            val extras: Map<String, String> = emptyMap(),
    ) : Parcelable {
        companion object CREATOR : Parcelable.Creator<Key> {
            override fun createFromParcel(parcel: Parcel): Key {
                // The !! relies on writeToParcel having written a non-null string, which holds
                // because key is non-null.
                val key = parcel.readString()!!
                val size = parcel.readInt()
                // LinkedHashMap keeps extras in the order they were written.
                val extras = LinkedHashMap<String, String>(size)
                for (i in 0 until size) {
                    val extraKey = parcel.readString()!!
                    val extraValue = parcel.readString()!!
                    extras[extraKey] = extraValue
                }
                return Key(key, extras)
            }

            override fun newArray(size: Int): Array<Key?> {
                return arrayOfNulls(size)
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(key)
            parcel.writeInt(extras.size)
            for ((extraKey, extraValue) in extras) {
                parcel.writeString(extraKey)
                parcel.writeString(extraValue)
            }
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    data class Value(
        val bitmap: Bitmap,
        val extras: Map<String, Any>,
    )

    class Builder(private val context: Context) {
        private val memoryFraction = MemorySizeUtils.defaultMemoryFraction(context).let { f ->
            f
        }
        private val maxSizeBytes = 0
        private val useSizeLimit = true
        private val useLru = true

        fun build(): ImageCache {
            val memoryCache: MemoryCache = if (useLru) LruBitmapCache() else NoOpMemoryCache()
            val bitmapStrategy: BitmapStrategy = if (useSizeLimit) {
                // A positive fraction sizes the cache through MemorySizeUtils.memoryCacheSize.
                // Otherwise maxSizeBytes (0) is used, so the result is 0 and the code falls to
                // MemoryOnlyStrategy.
                val maxIntegralSizeBytes = if (memoryFraction > 0) MemorySizeUtils.memoryCacheSize(
                        context,
                        memoryFraction
                ) else maxSizeBytes
                if (maxIntegralSizeBytes > 0) SizeLimitedStrategy(
                        maxIntegralSizeBytes,
                        memoryCache
                ) else {
                    MemoryOnlyStrategy(memoryCache)
                }
            } else MemoryOnlyStrategy(memoryCache)

            // The same memoryCache instance goes to both the strategy and CompositeCache.
            return CompositeCache(bitmapStrategy, memoryCache)
        }
    }
}
