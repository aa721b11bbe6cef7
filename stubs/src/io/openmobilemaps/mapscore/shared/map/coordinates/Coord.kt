// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// only the members the app calls.
package io.openmobilemaps.mapscore.shared.map.coordinates

data class Coord(val systemIdentifier: Int, val x: Double, val y: Double, val z: Double)
