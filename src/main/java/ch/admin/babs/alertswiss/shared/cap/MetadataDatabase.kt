package ch.admin.babs.alertswiss.shared.cap

import com.snapchat.djinni.NativeObjectManager

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Metadatabase structure used for Metadata in the C++ layer
 * - based on C++ Djinni file
 */
abstract class MetadataDatabase {
    abstract fun getLanguage(): String

    abstract fun reloadDatabase(path: String)

    abstract fun setLanguage(language: String)

    /** The cities labelled on the map. */
    open fun cities(): ArrayList<City> = ArrayList()

    class CppProxy private constructor(private val nativeRef: Long) : MetadataDatabase() {
        private val destroyed = AtomicBoolean(false)
        init {
            // A zero handle points at no native object, so construction fails here instead of
            // letting later native calls use it.
            if (nativeRef == 0L) error("nativeRef is zero")
            // Registers this proxy with its handle so the native object's lifetime follows this
            // proxy.
            NativeObjectManager.register(this, nativeRef)
        }

        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }

        override fun getLanguage(): String {
            // The check runs only when JVM assertions are enabled.
            assert(!destroyed.get())
            return native_getLanguage(nativeRef)
        }

        override fun reloadDatabase(path: String) {
            assert(!destroyed.get())
            native_reloadDatabase(nativeRef, path)
        }

        override fun setLanguage(language: String) {
            assert(!destroyed.get())
            native_setLanguage(nativeRef, language)
        }

        private external fun native_getLanguage(nativeRef: Long): String

        private external fun native_setLanguage(nativeRef: Long, language: String)

        private external fun native_reloadDatabase(nativeRef: Long, path: String)
    }

    companion object {
        /**
         * JvmStatic binds the factory as a static JNI method.
         */
        @JvmStatic
        external fun metadataDatabase(path: String, language: String): MetadataDatabase
    }
}
