package app.font

/**
 * Specifies how a font should be loaded.
 */
@JvmInline
value class FontLoadingStrategy private constructor(private val identifier: Int) {
    /**
     * The private constructor limits callers to these three identifiers.
     */
    companion object {
        /**
         * Blocking loading strategy.
         */
        val Blocking: FontLoadingStrategy = FontLoadingStrategy(0)

        /**
         * Optional loading strategy.
         */
        val Optional: FontLoadingStrategy = FontLoadingStrategy(1)

        /**
         * Asynchronous loading strategy.
         */
        val Async: FontLoadingStrategy = FontLoadingStrategy(2)
    }

    /**
     * The else branch covers any identifier other than 0, 1 or 2.
     */
    override fun toString() = when (this) {
        Blocking -> "Blocking"
        Optional -> "Optional"
        Async -> "Async"
        else -> "Invalid(value=$identifier)"
    }
}
