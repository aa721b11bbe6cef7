// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// only the members the app calls.
package io.openmobilemaps.mapscore.shared.graphics.common

data class Color(val r: Float, val g: Float, val b: Float, val a: Float)

/** An Android colour int (ARGB) as the renderer's colour. */
fun Int.toSharedColor(): Color =
    Color(((this shr 16) and 0xff) / 255f, ((this shr 8) and 0xff) / 255f, (this and 0xff) / 255f, ((this ushr 24) and 0xff) / 255f)
