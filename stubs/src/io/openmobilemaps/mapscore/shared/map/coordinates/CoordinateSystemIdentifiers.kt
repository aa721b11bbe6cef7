// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// EPSG codes of the coordinate systems the app names.
package io.openmobilemaps.mapscore.shared.map.coordinates

abstract class CoordinateSystemIdentifiers {
    companion object {
        fun EPSG4326(): Int = 4326

        fun EPSG3857(): Int = 3857
    }
}
