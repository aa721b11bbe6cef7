// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// only the members the app calls.
package io.openmobilemaps.mapscore.shared.map.layers.tiled

data class Tiled2dMapZoomInfo(
    val zoomLevelScaleFactor: Float,
    val numDrawPreviousLayers: Int,
    val numDrawPreviousOrLaterTLayers: Int,
    val adaptScaleToScreen: Boolean,
    val maskTile: Boolean,
    val underzoom: Boolean,
    val overzoom: Boolean,
)
