package app.font

/**
 * A request to create a typeface from [fontFamily], [fontWeight],
 * [fontStyle] and [fontSynthesis].
 */
internal data class TypefaceRequest(
    val fontFamily: FontFamily?,
    val fontWeight: FontWeight,
    val fontStyle: FontStyle,
    val fontSynthesis: FontSynthesis,
    val resourceLoaderCacheKey: Any?
)
