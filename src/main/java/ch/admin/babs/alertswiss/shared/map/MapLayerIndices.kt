package ch.admin.babs.alertswiss.shared.map

import com.snapchat.djinni.NativeObjectManager
import java.util.concurrent.atomic.AtomicBoolean

/* This class is not a data class representing numbers.
    It's merely an anchor to have a single place to store indices for map layer orders.
*/
abstract class MapLayerIndices {
    /**
     * Plain vals rather than const, so Java callers read them through the Companion getters. The
     * gaps between values leave room to insert a layer without renumbering.
     */
    companion object {
        val BACKGROUND_LOCAL: Int = 0
        val CITY: Int = 5
        val BACKGROUND_TOPO: Int = 10
        val MELDUNGEN: Int = 20
        val NOTFALLTREFFPUNKTE: Int = 25
        val GPS: Int = 30
    }

    /**
     * Has no methods and only owns the native handle for release.
     */
    class CppProxy : MapLayerIndices {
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
