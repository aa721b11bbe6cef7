// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// the camera keeps its centre, zoom and bottom padding.
package io.openmobilemaps.mapscore.shared.map

import io.openmobilemaps.mapscore.shared.map.coordinates.Coord

open class MapCameraInterface {
    private var centerPosition: Coord? = null
    private var zoom: Double = 0.0
    private var paddingBottom: Float = 0f

    open fun moveToCenterPositionZoom(centerPosition: Coord, zoom: Double, animated: Boolean) {
        this.centerPosition = centerPosition
        this.zoom = zoom
    }

    open fun moveToCenterPosition(centerPosition: Coord, animated: Boolean) {
        this.centerPosition = centerPosition
    }

    open fun getCenterPosition(): Coord? = centerPosition

    open fun getZoom(): Double = zoom

    open fun setPaddingBottom(padding: Float) {
        paddingBottom = padding
    }

    open fun getPaddingBottom(): Float = paddingBottom
}
