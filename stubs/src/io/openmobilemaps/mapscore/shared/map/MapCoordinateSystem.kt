// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// only the members the app calls.
package io.openmobilemaps.mapscore.shared.map

import io.openmobilemaps.mapscore.shared.map.coordinates.RectCoord

data class MapCoordinateSystem(val identifier: Int, val bounds: RectCoord, val unitToScreenMeterFactor: Float)
