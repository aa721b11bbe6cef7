/*
 * Turns signed push payloads into models: each verify call opens the payload through
 * openSignedPush, parses its JSON with one serializer callback, and folds both steps into one
 * CapUpdateResultType. A failed signature check gives VERIFY_ERROR, an undecodable body or a
 * throwing or null parse gives PARSE_ERROR, and anything else gives OKAY. The factory returns
 * PushManagerImpl, while CppProxy forwards each call to a native object by its reference. Only
 * warning pushes add a RECEIVED or ERROR statistic.
 */
package ch.admin.babs.alertswiss.shared.cap

import ch.admin.babs.alertswiss.shared.signing.XmlVerifierInterface
import com.snapchat.djinni.NativeObjectManager
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Instances come from pushManager, which binds the given verifier and serializer callbacks to one
 * PushManagerImpl.
 */
abstract class PushManager {
    /**
     * In PushManagerImpl this ignores the identifier and returns OKAY with an empty statistics
     * request.
     */
    abstract fun deleteOrClickedPushMessage(meldungIdentifier: String): CapUpdateResult

    abstract fun verifyAndReturnMeldung(payload: String): CapUpdateResult

    abstract fun verifyAndReturnPushCancel(payload: String): PushCancelResult

    abstract fun verifyAndReturnPushTest(payload: String): PushTestResult

    companion object {
        @JvmStatic
        fun pushManager(verifier: XmlVerifierInterface, serializerCallbacks: MeldungPushModelSerializerCallbacks): PushManager =
            PushManagerImpl(verifier, serializerCallbacks)

    }

    // Wraps an object that lives in native code; released through NativeObjectManager.
    class CppProxy private constructor(private val nativeRef: Long) : PushManager() {
        private val destroyed = AtomicBoolean(false)
        init {
            // A zero reference throws before registration, so a constructed proxy holds a nonzero
            // native handle.
            if (nativeRef == 0L) throw IllegalStateException("nativeRef is zero")
            NativeObjectManager.register(this, nativeRef)
        }
        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }

        override fun deleteOrClickedPushMessage(meldungIdentifier: String): CapUpdateResult {
            destroyed.get()
            // Each override passes its own nativeRef and the arguments to the matching native
            // method and returns that result unchanged.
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

/**
 * Favourite and canton pushes: each payload is a signed embedded-content document whose Base64
 * content is the push JSON. Nothing is kept; the result carries the model and the statistics.
 */
internal class PushManagerImpl(
    private val verifier: XmlVerifierInterface,
    private val serializer: MeldungPushModelSerializerCallbacks
) : PushManager() {

    override fun deleteOrClickedPushMessage(meldungIdentifier: String): CapUpdateResult =
        CapUpdateResult(CapUpdateResultType.OKAY, statistics(), null)

    override fun verifyAndReturnMeldung(payload: String): CapUpdateResult =
        readMeldungPush(verifier, serializer, payload)

    /**
     * The cancel model is parsed only when openSignedPush produced JSON. A parse that throws or
     * returns null turns an OKAY push into PARSE_ERROR.
     */
    override fun verifyAndReturnPushCancel(payload: String): PushCancelResult {
        val push = openSignedPush(verifier, payload)
        val cancel = push.json?.let { parseOrNull { serializer.deserializeCancel(it) } }
        return PushCancelResult(resultType(push, cancel), cancel)
    }

    override fun verifyAndReturnPushTest(payload: String): PushTestResult {
        val push = openSignedPush(verifier, payload)
        val pushTest = push.json?.let { parseOrNull { serializer.deserializePushTest(it) } }
        return PushTestResult(resultType(push, pushTest), pushTest)
    }
}

/** A verified payload's JSON, or the reason there is none. */
internal class SignedPush(val result: CapUpdateResultType, val json: String?)

/**
 * Runs the verifier first, then MIME Base64 decoding to UTF-8. A failed check or missing embedded
 * content gives VERIFY_ERROR. A valid signature with an undecodable body gives PARSE_ERROR.
 */
internal fun openSignedPush(verifier: XmlVerifierInterface, payload: String): SignedPush {
    val verified = verifier.verifyAndReturnEmbeddedContent(payload)
    val content = verified.embeddedJson
    if (!verified.isOk || content == null) return SignedPush(CapUpdateResultType.VERIFY_ERROR, null)
    val json = parseOrNull { String(Base64.getMimeDecoder().decode(content), Charsets.UTF_8) }
        ?: return SignedPush(CapUpdateResultType.PARSE_ERROR, null)
    return SignedPush(CapUpdateResultType.OKAY, json)
}

/**
 * Any Exception thrown by parse becomes null, so callers cannot tell a throwing parse from one
 * that returned null.
 */
internal fun <T> parseOrNull(parse: () -> T?): T? = try {
    parse()
} catch (e: Exception) {
    null
}

/**
 * Only an OKAY push with no model becomes PARSE_ERROR. VERIFY_ERROR and PARSE_ERROR from
 * openSignedPush pass through, since their JSON, and so their model, is null.
 */
private fun resultType(push: SignedPush, model: Any?): CapUpdateResultType =
    if (push.result == CapUpdateResultType.OKAY && model == null) CapUpdateResultType.PARSE_ERROR else push.result

/** Verifies and reads a warning push: OKAY with the model and a RECEIVED statistic, else an ERROR statistic. */
internal fun readMeldungPush(
    verifier: XmlVerifierInterface,
    serializer: MeldungPushModelSerializerCallbacks,
    payload: String
): CapUpdateResult {
    val push = openSignedPush(verifier, payload)
    val meldung = push.json?.let { parseOrNull { serializer.deserialize(it) } }
    val result = resultType(push, meldung)
    // Result is OKAY exactly when meldung is non-null. The null check also lets meldung be used as
    // non-null below. On failure the ERROR statistic references the result name, for example
    // PARSE_ERROR.
    if (meldung == null || result != CapUpdateResultType.OKAY) {
        return CapUpdateResult(result, statistics(StatisticModel(StatisticType.ERROR.name, result.name)), null)
    }
    // On success the RECEIVED statistic references the Meldung's identifier.
    return CapUpdateResult(result, statistics(StatisticModel(StatisticType.RECEIVED.name, meldung.identifier)), meldung)
}

/**
 * Copies the varargs into a new ArrayList; with no arguments the request holds an empty list.
 */
internal fun statistics(vararg models: StatisticModel): StatisticsRequest = StatisticsRequest(arrayListOf(*models))
