package ch.admin.babs.alertswiss.shared.map

import ch.admin.babs.alertswiss.shared.cap.CapManager
import ch.admin.babs.alertswiss.shared.cap.MetadataDatabase
import com.snapchat.djinni.NativeObjectManager
import io.openmobilemaps.mapscore.shared.map.MapInterface
import java.util.concurrent.atomic.AtomicBoolean

abstract class MapOverlayFactory {
    /**
     * Static native entry points. addMeldungenOverlay returns the handler later used to change the
     * selection.
     */
    companion object {
        @JvmStatic
        external fun addMeldungenOverlay(mapInterface: MapInterface, capManager: CapManager, callbacks: MeldungenOverlayCallbacks): MeldungenOverlayHandler
        @JvmStatic
        external fun removeAllOverlays(mapInterface: MapInterface)
        @JvmStatic
        external fun addCityOverlay(mapInterface: MapInterface, callbacks: CityOverlayCallbacks, metadataDatabase: MetadataDatabase)
    }

    /**
     * Has no instance methods. The proxy only keeps the native handle alive until
     * NativeObjectManager releases it.
     */
    class CppProxy : MapOverlayFactory {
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
