package ch.admin.babs.alertswiss.shared.cap

import ch.admin.babs.alertswiss.shared.signing.XmlVerifierInterface
import com.snapchat.djinni.NativeObjectManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Instances come from pushManager, which binds the given verifier and serializer callbacks to one
 * native object.
 */
abstract class PushManager {
    abstract fun deleteOrClickedPushMessage(meldungIdentifier: String): CapUpdateResult

    abstract fun verifyAndReturnMeldung(payload: String): CapUpdateResult

    /**
     * Unlike the other operations, the cancel and test checks return pairs of a result type and a
     * nullable model.
     */
    abstract fun verifyAndReturnPushCancel(payload: String): PushCancelResult

    abstract fun verifyAndReturnPushTest(payload: String): PushTestResult

    companion object {
        @JvmStatic
        external fun pushManager(verifier: XmlVerifierInterface, serializerCallbacks: MeldungPushModelSerializerCallbacks): PushManager

    }

    // Wraps an object that lives in native code; released through NativeObjectManager.
    class CppProxy private constructor(private val nativeRef: Long) : PushManager() {
        private val destroyed = AtomicBoolean(false)
        init {
            // A zero reference means there is no native object, so it is rejected before
            // registration.
            if (nativeRef == 0L) throw IllegalStateException("nativeRef is zero")
            NativeObjectManager.register(this, nativeRef)
        }
        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }

        override fun deleteOrClickedPushMessage(meldungIdentifier: String): CapUpdateResult {
            destroyed.get()
            // Every call passes nativeRef along, so the native side acts on the object this proxy
            // wraps.
            return native_deleteOrClickedPushMessage(this.nativeRef, meldungIdentifier)
        }
        private external fun native_deleteOrClickedPushMessage(_nativeRef: Long, meldungIdentifier: String): CapUpdateResult

        override fun verifyAndReturnMeldung(payload: String): CapUpdateResult {
            destroyed.get()
            return native_verifyAndReturnMeldung(this.nativeRef, payload)
        }
        private external fun native_verifyAndReturnMeldung(_nativeRef: Long, payload: String): CapUpdateResult

        override fun verifyAndReturnPushCancel(payload: String): PushCancelResult {
            destroyed.get()
            return native_verifyAndReturnPushCancel(this.nativeRef, payload)
        }
        private external fun native_verifyAndReturnPushCancel(_nativeRef: Long, payload: String): PushCancelResult

        override fun verifyAndReturnPushTest(payload: String): PushTestResult {
            destroyed.get()
            return native_verifyAndReturnPushTest(this.nativeRef, payload)
        }
        private external fun native_verifyAndReturnPushTest(_nativeRef: Long, payload: String): PushTestResult

    }
}
