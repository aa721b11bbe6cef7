package http2

/**
 * A sparse array of up to ten integer settings. A bit mask records which ids have been set,
 * so that unset values can be told apart from values set to zero.
 */
class SlotArray {
    /**
     * Bit n is set once id n has been stored; this is how an unset id is told apart from a stored
     * zero.
     */
    private var mask = 0
    private val values: IntArray = IntArray(10)

    /**
     * Returns the stored value even for an unset id (0). An index outside 0..9 throws.
     */
    operator fun get(index: Int): Int {
        return values[index]
    }

    /**
     * Reads -1 when id 1 has never been set.
     */
    val headerTableSize: Int
        get() = if (mask and (1 shl 1) != 0) values[1] else -1

    val initialWindow: Int
        get() = if (mask and (1 shl 7) != 0) values[7] else 65535 // Unset defaults to 65535.

    val maxFrameSize: Int
        get() = if (mask and (1 shl 4) != 0) values[4] else Int.MAX_VALUE // Unset defaults to Int.MAX_VALUE.

    fun getMax(defaultValue: Int): Int {
        return if (mask and (1 shl 5) != 0) values[5] else defaultValue // Unset defaults to the provided default.
    }

    operator fun contains(id: Int): Boolean {
        return mask and (1 shl id) != 0
    }

    fun putAll(other: SlotArray) {
        for (i in 0 until 10) {
            if (!other.contains(i)) continue
            set(i, other.get(i))
        }
    }

    /**
     * Ids outside 0..9 are ignored. Returns this so calls can be chained.
     */
    operator fun set(id: Int, value: Int): SlotArray {
        if (id >= 0 && id < values.size) {
            mask = mask or (1 shl id)
            values[id] = value
        }
        return this
    }

    /**
     * Counts the ids that have been set, not the array length.
     */
    val size: Int
        get() = Integer.bitCount(mask)

    companion object
}
