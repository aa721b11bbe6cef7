/*
 * Declares a native-backed migration type whose companion fetches, through JNI, a list of
 * old-to-migrated key pairs; its proxy wraps a native handle.
 */
package ch.admin.babs.alertswiss.shared.aldavia

import com.snapchat.djinni.NativeObjectManager
import java.util.concurrent.atomic.AtomicBoolean

abstract class AldaViaMigration() {

    class CppProxy private constructor(private val nativeRef: Long) : AldaViaMigration() {
        private val destroyed: AtomicBoolean = AtomicBoolean(false)
        init {
            // A zero handle is rejected before registration, so the manager never tracks an empty
            // reference.
            if (nativeRef == 0L) throw IllegalStateException("nativeRef is zero")
            NativeObjectManager.register(this, nativeRef)
        }

        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }
    }

    companion object {
        @JvmStatic
        external fun migrationKeys(): ArrayList<AldaviaMigrationKeys>

    }
}
