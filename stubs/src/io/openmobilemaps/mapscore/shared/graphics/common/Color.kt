// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// only the members the app calls.
package io.openmobilemaps.mapscore.shared.graphics.common

data class Color(val r: Float, val g: Float, val b: Float, val a: Float)
