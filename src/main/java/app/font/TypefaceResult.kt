package app.font

import j0.t3_2

/**
 * Result of resolving a typeface.
 */
sealed interface TypefaceResult : t3_2<Any?> {
    /**
     * Immutable results default to true. Async results report whatever the underlying
     * TypefaceResolveResult reports.
     */
    val isStale: Boolean

    /**
     * A result whose value is already resolved.
     *
     * @property value the resolved typeface
     */
    class Immutable(
        override val value: Any,
        override val isStale: Boolean = true
    ) : TypefaceResult

    /**
     * A result backed by a [TypefaceResolveResult] that may still be loading.
     */
    class Async(
        private val asyncResult: TypefaceResolveResult
    ) : TypefaceResult {
        /**
         * Read on each access, so the value changes as loading progresses.
         */
        override val isStale: Boolean get() = asyncResult.isStale
        override val value: Any get() = asyncResult.value
    }
}
