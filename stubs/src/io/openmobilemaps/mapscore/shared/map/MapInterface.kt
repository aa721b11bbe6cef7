// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// the map keeps its layers in index order, a camera and a scheduler.
package io.openmobilemaps.mapscore.shared.map

import io.openmobilemaps.mapscore.shared.map.scheduling.SchedulerInterface

open class MapInterface(val mapConfig: MapConfig) {
    private val indexedLayers = ArrayList<Pair<Int, LayerInterface>>()

    val camera: MapCameraInterface = MapCameraInterface()
    val scheduler: SchedulerInterface = SchedulerInterface()

    open fun insertLayerAt(layer: LayerInterface, atIndex: Int) {
        val position = indexedLayers.indexOfFirst { it.first > atIndex }
        indexedLayers.add(if (position < 0) indexedLayers.size else position, atIndex to layer)
    }

    open fun addLayer(layer: LayerInterface) {
        insertLayerAt(layer, (indexedLayers.lastOrNull()?.first ?: 0) + 1)
    }

    open fun removeLayer(layer: LayerInterface) {
        indexedLayers.removeAll { it.second === layer }
    }

    open fun getLayers(): ArrayList<LayerInterface> = ArrayList(indexedLayers.map { it.second })
}
