package app.font

/**
 * Provides access to various predefined font styles.
 */
@JvmInline
value class FontStyle(private val value: Int) {
    companion object {
        /**
         * Normal font style
         */
        val Normal = FontStyle(0)

        /**
         * Italic font style
         */
        val Italic = FontStyle(1)
    }

    /**
     * The constructor is public, so any value other than 0 or 1 prints "Invalid".
     */
    override fun toString(): String {
        return when (this) {
            Normal -> "Normal"
            Italic -> "Italic"
            else -> "Invalid"
        }
    }
}
