// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// only the members the app calls.
package io.openmobilemaps.mapscore.shared.map.layers.tiled.vector

import io.openmobilemaps.mapscore.shared.graphics.common.Color

data class VectorLayerFeatureInfo(
    val identifier: String,
    val properties: HashMap<String, VectorLayerFeatureInfoValue>,
)

data class VectorLayerFeatureInfoValue(
    val stringVal: String?,
    val doubleVal: Double?,
    val intVal: Long?,
    val boolVal: Boolean?,
    val colorVal: Color?,
    val listFloatVal: ArrayList<Float>?,
    val listStringVal: ArrayList<String>?,
)
