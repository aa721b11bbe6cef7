package view.map

/**
 * The vector layers whose style and sprites ship in the assets under map/styles/<styleName>.
 */
enum class MapLayer(val tag: String) {
    NOTFALL_TREFFPUNKTE("notfalltreffpunkte");

    fun styleName(): String = tag

    fun supportsHighDpi(): Boolean = true
}
