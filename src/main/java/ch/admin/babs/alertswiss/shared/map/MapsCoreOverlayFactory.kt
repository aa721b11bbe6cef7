/*
 * Sets up the base map: two tiled raster background layers sharing one loader list, a starting
 * camera over Switzerland, and a Web Mercator map configuration. None of the companion functions
 * keeps state, and mapConfig builds a new configuration on each call. The background layers are
 * inserted directly and are never recorded by MapOverlayFactory, so its removeAllOverlays leaves
 * them on the map. CppProxy only wraps a native reference and adds no methods.
 */
package ch.admin.babs.alertswiss.shared.map

import com.snapchat.djinni.NativeObjectManager
import io.openmobilemaps.mapscore.shared.map.MapCameraInterface
import io.openmobilemaps.mapscore.shared.map.MapConfig
import io.openmobilemaps.mapscore.shared.map.MapCoordinateSystem
import io.openmobilemaps.mapscore.shared.map.coordinates.Coord
import io.openmobilemaps.mapscore.shared.map.coordinates.CoordinateSystemIdentifiers
import io.openmobilemaps.mapscore.shared.map.coordinates.RectCoord
import io.openmobilemaps.mapscore.shared.map.layers.tiled.raster.Tiled2dMapRasterLayerInterface
import io.openmobilemaps.mapscore.shared.map.MapInterface
import io.openmobilemaps.mapscore.shared.map.loader.LoaderInterface
import java.util.concurrent.atomic.AtomicBoolean

abstract class MapsCoreOverlayFactory {
    /**
     * Static setup for the map core: background raster layers, the initial camera position
     * and the map configuration.
     */
    companion object {
        // Centre of Switzerland and a map scale that shows the whole country.
        private const val CENTER_LONGITUDE = 8.2275
        private const val CENTER_LATITUDE = 46.8182
        private const val INITIAL_ZOOM = 3_000_000.0
        /**
         * Half the width of the EPSG:3857 world in metres, so the map bounds run from -20037508.34
         * to +20037508.34 on both axes.
         */
        private const val WEB_MERCATOR_EXTENT = 20037508.34

        /**
         * The bundled low-resolution tiles lie under the topographic tiles loaded from the
         * network; both layers ask the same loaders.
         */
        @JvmStatic
        fun addBackgroundLayers(mapInterface: MapInterface, backgroundRasterOverlays: ArrayList<LoaderInterface>) {
            // Index 0 keeps the bundled tiles under everything else. The topographic layer at 10
            // lies above it, with CITY at 5 between them.
            mapInterface.insertLayerAt(
                Tiled2dMapRasterLayerInterface.create("background_local", backgroundRasterOverlays).asLayerInterface(),
                MapLayerIndices.BACKGROUND_LOCAL
            )
            mapInterface.insertLayerAt(
                Tiled2dMapRasterLayerInterface.create("background_topo", backgroundRasterOverlays).asLayerInterface(),
                MapLayerIndices.BACKGROUND_TOPO
            )
        }

        @JvmStatic
        fun initializeCamera(cameraInterface: MapCameraInterface) {
            // The centre is given in EPSG:4326 longitude and latitude, while mapConfig sets the
            // map itself in EPSG:3857.
            cameraInterface.moveToCenterPositionZoom(
                Coord(CoordinateSystemIdentifiers.EPSG4326(), CENTER_LONGITUDE, CENTER_LATITUDE, 0.0),
                INITIAL_ZOOM,
                false
            )
        }

        @JvmStatic
        fun mapConfig(): MapConfig {
            val system = CoordinateSystemIdentifiers.EPSG3857()
            // The first corner is (-E, +E) and the second (+E, -E), so the rectangle runs from
            // top-left to bottom-right with y falling downward; for example, x runs from
            // -20037508.34 to 20037508.34.
            return MapConfig(
                MapCoordinateSystem(
                    system,
                    RectCoord(
                        Coord(system, -WEB_MERCATOR_EXTENT, WEB_MERCATOR_EXTENT, 0.0),
                        Coord(system, WEB_MERCATOR_EXTENT, -WEB_MERCATOR_EXTENT, 0.0)
                    ),
                    1.0f
                )
            )
        }
    }

    class CppProxy : MapsCoreOverlayFactory {
        private val destroyed: AtomicBoolean = AtomicBoolean(false)
        private val nativeRef: Long

        private constructor(nativeRef: Long) : super() {
            if (nativeRef == 0L) error("nativeRef is zero")
            this.nativeRef = nativeRef
            NativeObjectManager.register(this, nativeRef)
        }

        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }
    }
}
