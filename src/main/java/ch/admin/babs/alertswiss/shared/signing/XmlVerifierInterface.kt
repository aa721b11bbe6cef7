/*
 * Defines XML verification through a native-backed proxy plus companion helpers. CppProxy forwards
 * both verify calls to JNI functions together with its stored handle. xmlVerifier builds an
 * XmlVerifier from a list of strings. checkShaSum compares a digest of raw bytes with a
 * ShaChecksum.
 */
package ch.admin.babs.alertswiss.shared.signing

import com.snapchat.djinni.NativeObjectManager
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

abstract class XmlVerifierInterface() {

    abstract fun verify(xmlString: String): VerifyResult

    abstract fun verifyAndReturnEmbeddedContent(xmlString: String): VerifyResult

    class CppProxy private constructor(private val nativeRef: Long) : XmlVerifierInterface() {
        private val destroyed: AtomicBoolean = AtomicBoolean(false)
        init {
            // Zero handles fail at construction, so every forwarded call receives a non-zero
            // handle.
            if (nativeRef == 0L) throw IllegalStateException("nativeRef is zero")
            NativeObjectManager.register(this, nativeRef)
        }

        override fun verify(xmlString: String): VerifyResult {
            // Kotlin assert runs only when JVM assertions are enabled; otherwise the call proceeds
            // regardless of the flag.
            assert(!this.destroyed.get()) { "trying to use a destroyed object" }
            return native_verify(this.nativeRef, xmlString)
        }
        private external fun native_verify(_nativeRef: Long, xmlString: String): VerifyResult

        override fun verifyAndReturnEmbeddedContent(xmlString: String): VerifyResult {
            assert(!this.destroyed.get()) { "trying to use a destroyed object" }
            return native_verifyAndReturnEmbeddedContent(this.nativeRef, xmlString)
        }
        private external fun native_verifyAndReturnEmbeddedContent(_nativeRef: Long, xmlString: String): VerifyResult

        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }
    }

    companion object {
        @JvmStatic
        fun checkShaSum(bytes: ByteArray, checksum: ShaChecksum): Boolean {
            val digest = MessageDigest.getInstance(if (checksum.is512) "SHA-512" else "SHA-256").digest(bytes)
            // Each byte becomes two lowercase hex digits, with -1 giving "ff", so SHA-256 yields
            // 64 characters; the comparison ignores case, so an uppercase checksum still matches.
            return digest.joinToString("") { "%02x".format(it) }.equals(checksum.checksum, ignoreCase = true)
        }
        @JvmStatic
        fun xmlVerifier(list: ArrayList<String>): XmlVerifierInterface = XmlVerifier(list)

    }
}
