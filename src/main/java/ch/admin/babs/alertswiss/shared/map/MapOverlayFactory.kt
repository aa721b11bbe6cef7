/*
 * Adds overlay layers to a map at the fixed orders from MapLayerIndices, and remembers which
 * layers it added to each map. Every add goes through insert, which places the layer and then
 * records it under its map in a WeakHashMap guarded by a lock. removeAllOverlays can then take
 * exactly those layers off and drop the map's entry. An entry also drops once the map itself is no
 * longer referenced. CppProxy only wraps a native reference and adds no methods.
 */
package ch.admin.babs.alertswiss.shared.map

import ch.admin.babs.alertswiss.shared.cap.CapManager
import ch.admin.babs.alertswiss.shared.cap.MetadataDatabase
import com.snapchat.djinni.NativeObjectManager
import io.openmobilemaps.mapscore.shared.map.LayerInterface
import io.openmobilemaps.mapscore.shared.map.MapInterface
import java.util.concurrent.atomic.AtomicBoolean

abstract class MapOverlayFactory {
    /**
     * Static entry points. addMeldungenOverlay returns the handler later used to change the
     * selection.
     */
    companion object {
        // The layers each map got from this factory, so removeAllOverlays takes off only those.
        private val overlays = java.util.WeakHashMap<MapInterface, ArrayList<LayerInterface>>()

        private fun insert(mapInterface: MapInterface, layer: LayerInterface, index: Int) {
            mapInterface.insertLayerAt(layer, index)
            // The layer is recorded after it is inserted, and the lock covers only the
            // WeakHashMap, not the map call.
            synchronized(overlays) { overlays.getOrPut(mapInterface) { ArrayList() }.add(layer) }
        }

        @JvmStatic
        fun addMeldungenOverlay(mapInterface: MapInterface, capManager: CapManager, callbacks: MeldungenOverlayCallbacks): MeldungenOverlayHandler {
            val overlay = MeldungenOverlay(capManager, callbacks)
            // The same overlay whose layer is inserted is returned as the MeldungenOverlayHandler.
            insert(mapInterface, overlay.layer.asLayerInterface(), MapLayerIndices.MELDUNGEN)
            return overlay
        }

        @JvmStatic
        fun removeAllOverlays(mapInterface: MapInterface) {
            // The entry is removed under the lock, but the layers are removed outside it. A map
            // with no recorded layers yields null, so nothing happens.
            synchronized(overlays) { overlays.remove(mapInterface) }?.forEach { mapInterface.removeLayer(it) }
        }

        @JvmStatic
        fun addCityOverlay(mapInterface: MapInterface, callbacks: CityOverlayCallbacks, metadataDatabase: MetadataDatabase) {
            insert(mapInterface, CityOverlay(callbacks, metadataDatabase.cities()), MapLayerIndices.CITY)
        }
    }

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
