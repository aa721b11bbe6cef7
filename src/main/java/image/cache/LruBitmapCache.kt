/*
 * Caches bitmaps through weak references only, so the cache holds no strong reference and the
 * garbage collector can reclaim any bitmap. Each key maps to a list of entries sorted by rank,
 * highest first, and get returns the first entry whose bitmap is still reachable. trim removes
 * collected entries; it runs on every eleventh get or put and on strong memory-pressure levels.
 * get, put and trimMemory are synchronized on the instance.
 */
package image.cache

import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.graphics.Bitmap
import java.lang.ref.WeakReference

class LruBitmapCache: MemoryCache {
    private var trimCount = 0
    private val entries = LinkedHashMap<ImageCache.Key, ArrayList<Entry>>()

    private fun maybeTrim() {
        // The post-increment compares the old count, so trim runs on the eleventh call since the
        // last trim, and trim resets the count to 0.
        if (trimCount++ >= 10)
            trim()
    }

    @Synchronized
    override fun get(key: ImageCache.Key): ImageCache.Value? {
        // Dead entries are skipped here, not removed, so a later live entry of lower rank can
        // still be returned.
        val value = (entries[key] ?: return null).let { entries ->
            var result: ImageCache.Value? = null
            for (index in entries.indices) {
                val entry = entries[index]
                val bitmap = entry.bitmapRef.get()
                result = bitmap?.let { ImageCache.Value(it, entry.extras) }
                if (result != null) break
            }
            result
        }
        maybeTrim()
        return value
    }

    @Synchronized
    override fun trimMemory(level: Int) {
        // Trims from TRIM_MEMORY_RUNNING_LOW upward but excludes TRIM_MEMORY_UI_HIDDEN, which sits
        // above RUNNING_LOW in the level order.
        if (level >= TRIM_MEMORY_RUNNING_LOW && level != TRIM_MEMORY_UI_HIDDEN)
            trim()
    }

    @Synchronized
    override fun put(key: ImageCache.Key, bitmap: Bitmap, extras: Map<String, Any>, rank: Int) {
        val bitmapEntries = entries.getOrPut(key) { ArrayList() }
        // The identity hash is a cheap check before the === comparison against the weakly held
        // bitmap.
        val bitmapIdentityHash = System.identityHashCode(bitmap)
        val newEntry = Entry(
                bitmapIdentityHash,
                WeakReference(bitmap),
                extras,
                rank,
        )
        // Entries stay ordered by rank, highest first; the same bitmap replaces its old entry.
        for (index in bitmapEntries.indices) {
            val entry = bitmapEntries[index]
            // The new entry goes before the first entry with rank equal or lower. For example,
            // putting rank 3 into ranks [5,3] yields [5,3new,3old].
            if (rank < entry.rank) continue
            else {
                if (entry.identityHash == bitmapIdentityHash && entry.bitmapRef.get() === bitmap)
                    bitmapEntries[index] = newEntry
                else
                    bitmapEntries.add(index, newEntry)
                // Returning here skips the append below.
                return maybeTrim()
            }
        }
        // Reached when the list is empty or every existing rank is higher, so the entry goes last.
        bitmapEntries += newEntry
        maybeTrim()
    }

    // Drops entries whose bitmaps have been garbage collected.
    fun trim() {
        trimCount = 0
        val keyIterator = entries.iterator()
        while (keyIterator.hasNext()) {
            val keyEntries = keyIterator.next()
            // A list with zero or one entry is dropped whole if it has no live bitmap.
            if (keyEntries.value.size <= 1) {
                if (keyEntries.value.firstOrNull()?.bitmapRef?.get() == null)
                    keyIterator.remove()
            } else {
                var removedCount = 0
                val bitmapEntries = keyEntries.value
                for (index in bitmapEntries.indices) {
                    // removeAt shifts later items left, so the loop subtracts removedCount. With
                    // [dead,dead,live], indices 0, 1 and 2 all map to actual 0, leaving [live].
                    val actualIndex = index - removedCount
                    if (bitmapEntries[actualIndex].bitmapRef.get() == null) {
                        bitmapEntries.removeAt(actualIndex)
                        removedCount++
                    }
                }
                if (bitmapEntries.isEmpty())
                    keyIterator.remove()
            }
        }
    }

    /**
     * identityHash and bitmapRef identify the bitmap for replacement in put, and rank orders
     * entries within a key.
     */
    class Entry(
            val identityHash: Int,
            val bitmapRef: WeakReference<Bitmap>,
            val extras: Map<String, Any>,
            val rank: Int,
    )

    companion object {
    }
}
