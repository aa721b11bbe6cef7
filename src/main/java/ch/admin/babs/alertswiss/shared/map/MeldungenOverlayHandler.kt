/*
 * Declares the selection and reload controls of the meldungen overlay and binds them to a native
 * object through CppProxy. Each CppProxy method asserts that the proxy is not destroyed, then
 * passes nativeRef and its arguments to a matching external function, so all of the behaviour
 * lives in native code. MapOverlayFactory.addMeldungenOverlay hands out an instance of this type
 * for the overlay it inserts.
 */
package ch.admin.babs.alertswiss.shared.map

import com.snapchat.djinni.NativeObjectManager
import java.util.concurrent.atomic.AtomicBoolean

abstract class MeldungenOverlayHandler {
    /**
     * Single-identifier form of selection; in CppProxy it goes to its own native function, not
     * through setSelectedMeldungen.
     */
    abstract fun setSelectedMeldung(identifier: String)

    /**
     * Set selected meldungen with their identifiers.
     * @param identifiers - identifiers of the selected meldungen
     */
    abstract fun setSelectedMeldungen(identifiers: ArrayList<String>)

    /**
     * Check if any meldungen are selected.
     * @return Boolean, true if meldungen are selected, otherwise false.
     */
    abstract fun hasSelectedMeldungen(): Boolean

    /**
     * Reset the selected region.
     * @param shouldRedraw - boolean, whether should or should not redraw the layer.
     */
    abstract fun resetSelectedRegion(shouldRedraw: Boolean)

    /**
     * Request a refresh of meldungen.
     */
    abstract fun reloadMeldungen()

    class CppProxy : MeldungenOverlayHandler {
        private val destroyed: AtomicBoolean = AtomicBoolean(false)
        private val nativeRef: Long

        private constructor(nativeRef: Long) : super() {
            // A zero reference names no native object, so construction fails here with
            // IllegalStateException.
            if (nativeRef == 0L) error("nativeRef is zero")
            this.nativeRef = nativeRef
            NativeObjectManager.register(this, nativeRef)
        }

        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }

        override fun setSelectedMeldung(identifier: String) {
            // Kotlin's assert only checks when JVM assertions are enabled; otherwise the call goes
            // straight to native.
            assert(!destroyed.get())
            native_setSelectedMeldung(nativeRef, identifier)
        }

        private external fun native_setSelectedMeldung(nativeRef: Long, identifier: String)

        override fun setSelectedMeldungen(identifiers: ArrayList<String>) {
            assert(!destroyed.get())
            native_setSelectedMeldungen(nativeRef, identifiers)
        }

        private external fun native_setSelectedMeldungen(nativeRef: Long, identifiers: ArrayList<String>)

        override fun hasSelectedMeldungen(): Boolean {
            assert(!destroyed.get())
            // The answer comes straight from native code each time; nothing is cached on the
            // Kotlin side.
            return native_hasSelectedMeldungen(nativeRef)
        }

        private external fun native_hasSelectedMeldungen(nativeRef: Long): Boolean

        override fun resetSelectedRegion(shouldRedraw: Boolean) {
            assert(!destroyed.get())
            // shouldRedraw is passed through unchanged; the redraw decision is left to the native
            // side.
            native_resetSelectedRegion(nativeRef, shouldRedraw)
        }

        private external fun native_resetSelectedRegion(nativeRef: Long, shouldRedraw: Boolean)

        override fun reloadMeldungen() {
            assert(!destroyed.get())
            // The call takes no arguments besides nativeRef and returns nothing, so any reload
            // result must reach Kotlin another way.
            native_reloadMeldungen(nativeRef)
        }

        private external fun native_reloadMeldungen(nativeRef: Long)
    }
}
