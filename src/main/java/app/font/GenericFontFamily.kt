package app.font

/**
 * Base class of font families that can be loaded synchronously.
 */
sealed class GenericFontFamily : FontFamily(canLoadSynchronously = true)
