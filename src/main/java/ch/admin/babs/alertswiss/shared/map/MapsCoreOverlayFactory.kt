package ch.admin.babs.alertswiss.shared.map

import com.snapchat.djinni.NativeObjectManager
import io.openmobilemaps.mapscore.shared.map.MapCameraInterface
import io.openmobilemaps.mapscore.shared.map.MapConfig
import io.openmobilemaps.mapscore.shared.map.MapInterface
import io.openmobilemaps.mapscore.shared.map.loader.LoaderInterface
import java.util.concurrent.atomic.AtomicBoolean

abstract class MapsCoreOverlayFactory {
    /**
     * Static native setup for the map core: background raster layers, the initial camera position
     * and the map configuration.
     */
    companion object {
        @JvmStatic
        external fun addBackgroundLayers(mapInterface: MapInterface, backgroundRasterOverlays: ArrayList<LoaderInterface>)
        @JvmStatic
        external fun initializeCamera(cameraInterface: MapCameraInterface)
        @JvmStatic
        external fun mapConfig(): MapConfig
    }

    /**
     * Has no instance methods and only owns the native handle for release.
     */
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
