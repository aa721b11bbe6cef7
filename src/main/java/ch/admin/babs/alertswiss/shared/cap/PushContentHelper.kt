package ch.admin.babs.alertswiss.shared.cap

import com.snapchat.djinni.NativeObjectManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Both conversions run in native code and are reached only through the static companion functions.
 */
abstract class PushContentHelper {
    companion object {
        @JvmStatic
        external fun meldungDetailFromPushModel(pushModel: MeldungPushModel): MeldungDetail

        @JvmStatic
        external fun pushContentFromPushModel(pushModel: MeldungPushModel): PushContent

    }

    // Wraps an object that lives in native code; released through NativeObjectManager.
    class CppProxy private constructor(private val nativeRef: Long) : PushContentHelper() {
        private val destroyed = AtomicBoolean(false)
        init {
            // A zero reference means there is no native object, so it is rejected before it can be
            // registered.
            if (nativeRef == 0L) throw IllegalStateException("nativeRef is zero")
            NativeObjectManager.register(this, nativeRef)
        }

        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }
    }
}
