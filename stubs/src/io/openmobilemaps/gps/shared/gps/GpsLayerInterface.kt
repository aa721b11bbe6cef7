// Stand-in for the Open Mobile Maps GPS layer (io.openmobilemaps, not served by any registry): the
// layer keeps its style, position, accuracy and flags and draws nothing.
package io.openmobilemaps.gps.shared.gps

import io.openmobilemaps.mapscore.shared.graphics.common.Color
import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface
import io.openmobilemaps.mapscore.shared.map.LayerInterface
import io.openmobilemaps.mapscore.shared.map.coordinates.Coord

/**
 * The GPS layer only records state here: updatePosition and the setters store values for the
 * public getters, and none of them, whatever the mode, reaches the LayerInterface that
 * asLayerInterface hands to the map.
 */
enum class GpsMode { DISABLED, STANDARD, FOLLOW, FOLLOW_AND_TURN }

class GpsStyleInfoInterface private constructor(
    val pointTexture: TextureHolderInterface?,
    val headingTexture: TextureHolderInterface?,
    val courseTexture: TextureHolderInterface?,
    val accuracyColor: Color,
) {
    companion object {
        fun create(
            pointTexture: TextureHolderInterface?,
            headingTexture: TextureHolderInterface?,
            courseTexture: TextureHolderInterface?,
            accuracyColor: Color,
        ) = GpsStyleInfoInterface(pointTexture, headingTexture, courseTexture, accuracyColor)
    }
}

class GpsLayerInterface private constructor(val styleInfo: GpsStyleInfoInterface) {
    private val layer = LayerInterface()
    var position: Coord? = null
        private set
    var accuracy: Double = 0.0
        private set
    var drawPoint: Boolean = false
        private set
    var drawHeading: Boolean = false
        private set
    var mode: GpsMode = GpsMode.DISABLED
        private set

    fun asLayerInterface(): LayerInterface = layer

    fun updatePosition(position: Coord, horizontalAccuracyM: Double) {
        this.position = position
        accuracy = horizontalAccuracyM
    }

    fun setDrawPoint(enable: Boolean) {
        drawPoint = enable
    }

    fun setDrawHeading(enable: Boolean) {
        drawHeading = enable
    }

    fun setMode(mode: GpsMode) {
        this.mode = mode
    }

    companion object {
        fun create(styleInfo: GpsStyleInfoInterface) = GpsLayerInterface(styleInfo)
    }
}
