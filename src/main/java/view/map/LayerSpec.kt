package view.map

/**
 * Sealed class that defines the configuration to load vector layers by the [LocalDataProvider].
 */
sealed class LayerSpec {

    /**
     * A vector layer with an optional GeoJSON source.
     *
     * @param layer The specific map layer to be loaded.
     * @param geoJson The GeoJSON string to be passed directly as source, or null.
     */
    data class GeoJsonLayerSpec(
        val layer: MapLayer,
        val geoJson: String?
    ) : LayerSpec() {
        /**
         * The whole GeoJSON string is printed, so this text grows with the size of the source.
         */
        override fun toString(): String = "Layer(layer=$layer, geoJson=$geoJson)"
    }
}
