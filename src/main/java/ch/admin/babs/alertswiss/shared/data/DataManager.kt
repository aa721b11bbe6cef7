package ch.admin.babs.alertswiss.shared.data

import com.snapchat.djinni.NativeObjectManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manager for the local data bundles. The work is done by the native implementation behind [CppProxy].
 */
abstract class DataManager {

    /**
     * Builds the SQLite-backed manager; a CppProxy can only come from the native side.
     */
    companion object {
        @JvmStatic
        fun dataManager(data: BaseData, path: String, callbacks: DataCallbacks): DataManager =
            SqliteDataManager(data, path, callbacks)
    }
    /**
     * Checks the supplied base data against the local data.
     * @param downloadedBaseData The new supplied baseData
     */

    abstract fun checkForUpdates(downloadedBaseData: BaseData)

    /**
     * Get the current local basepath where the data is stored.
     * @param bundle The key of the bundle to query.
     * @return A String with the local filepath
     */
    abstract fun currentFolderPath(bundle: String): String

    abstract fun versionsString(): String

    class CppProxy : DataManager {
        /**
         * Every override below checks this flag before it uses nativeRef.
         */
        private val destroyed: AtomicBoolean = AtomicBoolean(false)
        private val nativeRef: Long

        /**
         * A zero handle is rejected before registration. Registering hands the native object's
         * release to NativeObjectManager, tied to this proxy.
         */
        private constructor(nativeRef: Long) : super() {
            if (nativeRef == 0L) error("nativeRef is zero")
            this.nativeRef = nativeRef
            NativeObjectManager.register(this, nativeRef)
        }

        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }

        override fun checkForUpdates(downloadedBaseData: BaseData) {
            // This is an assert, so the check only runs when JVM assertions are enabled.
            assert(!destroyed.get())
            native_checkForUpdates(nativeRef, downloadedBaseData)
        }

        private external fun native_checkForUpdates(nativeRef: Long, downloadedBaseData: BaseData)

        override fun currentFolderPath(bundle: String): String {
            assert(!destroyed.get())
            return native_currentFolderPath(nativeRef, bundle)
        }

        private external fun native_currentFolderPath(nativeRef: Long, bundle: String): String

        override fun versionsString(): String {
            assert(!destroyed.get())
            return native_versionsString(nativeRef)
        }

        private external fun native_versionsString(nativeRef: Long): String
    }
}
