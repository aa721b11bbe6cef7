package ch.admin.babs.alertswiss.shared.cap

import ch.admin.babs.alertswiss.shared.signing.XmlVerifierInterface
import ch.admin.babs.alertswiss.shared.user.UserDatabase

import com.snapchat.djinni.NativeObjectManager

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Abstract API. CppProxy below forwards each call to the native object behind nativeRef.
 */
abstract class GpsPushManager {
    companion object {
        /**
         * The serializer callbacks are handed to native code together with the database and
         * verifier.
         */
        @JvmStatic
        external fun gpsPushManager(userDatabase: UserDatabase,
                                    xmlVerifier: XmlVerifierInterface,
                                    serializer: MeldungPushModelSerializerCallbacks
        ): GpsPushManager
    }

    abstract fun addReceivedPushMessage(payload: String): CapUpdateResult

    abstract fun activeUnreadQuadrantMeldungen(activeLocationQuadrant: Location?): ArrayList<MeldungPushModel>

    abstract fun addReceivedMeldungenFromQuadrantRequest(meldungen: QuadrantMeldungen): CapUpdateResult

    abstract fun deleteOrClickedPushMessage(meldungIdentifier: String): CapUpdateResult

    /**
     * The constructor is private, so proxies come from the native side with a handle.
     */
    class CppProxy private constructor(private val nativeRef: Long) : GpsPushManager() {
        private val destroyed = AtomicBoolean(false)

        init {
            // Rejects a zero handle before it is registered or passed to any native call.
            if (nativeRef == 0L) throw IllegalStateException("nativeRef is zero")
            NativeObjectManager.register(this, nativeRef)
        }

        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }

        override fun addReceivedPushMessage(payload: String): CapUpdateResult {
            // Checked only when JVM assertions are enabled.
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_addReceivedPushMessage(this.nativeRef, payload)
        }

        /**
         * The JNI binding depends on this exact name and parameter list.
         */
        private external fun native_addReceivedPushMessage(_nativeRef: Long, payload: String): CapUpdateResult

        override fun activeUnreadQuadrantMeldungen(activeLocationQuadrant: Location?): ArrayList<MeldungPushModel> {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_activeUnreadQuadrantMeldungen(this.nativeRef, activeLocationQuadrant)
        }

        private external fun native_activeUnreadQuadrantMeldungen(_nativeRef: Long, activeLocationQuadrant: Location?): ArrayList<MeldungPushModel>

        override fun addReceivedMeldungenFromQuadrantRequest(meldungen: QuadrantMeldungen): CapUpdateResult {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_addReceivedMeldungenFromQuadrantRequest(this.nativeRef, meldungen)
        }

        private external fun native_addReceivedMeldungenFromQuadrantRequest(_nativeRef: Long, meldungen: QuadrantMeldungen): CapUpdateResult

        override fun deleteOrClickedPushMessage(meldungIdentifier: String): CapUpdateResult {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_deleteOrClickedPushMessage(this.nativeRef, meldungIdentifier)
        }

        private external fun native_deleteOrClickedPushMessage(_nativeRef: Long, meldungIdentifier: String): CapUpdateResult
    }
}
