// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry): the map
// view is a plain FrameLayout that keeps its map (layers, camera), background colour and lifecycle and
// draws nothing.
package io.openmobilemaps.mapscore.map.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import io.openmobilemaps.mapscore.shared.graphics.common.Color
import io.openmobilemaps.mapscore.shared.map.MapConfig
import io.openmobilemaps.mapscore.shared.map.MapInterface

open class MapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var mapInterface: MapInterface? = null
        private set
    var lifecycle: Lifecycle? = null
        private set
    var mapBackgroundColor: Color? = null
        private set

    open fun setupMap(mapConfig: MapConfig) {
        mapInterface = MapInterface(mapConfig)
    }

    open fun registerLifecycle(lifecycle: Lifecycle) {
        this.lifecycle = lifecycle
    }

    /** Whether gestures move the map; the stand-in only keeps the flag. */
    private var touchEnabled = true

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun requireMapInterface(): MapInterface = mapInterface ?: error("setupMap was not called")

    open fun setBackgroundColor(color: Color) {
        mapBackgroundColor = color
    }

    open fun cleanup() {
        mapInterface = null
        lifecycle = null
    }
}
