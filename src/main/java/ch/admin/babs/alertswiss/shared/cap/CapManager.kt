/*
 * Declares the alert manager's operations: applying fetched CAP XML files, checking the heartbeat,
 * and answering queries for the home screen, details, alarms near a location, the national map and
 * cantons. The companion builds the Kotlin implementation and offers a static heartbeat-age check.
 * CppProxy implements every operation by forwarding it to a native object identified by a nonzero
 * handle. Each proxy call passes the handle plus the unchanged arguments to a private external
 * function, so the native library must be loaded for as long as the proxy is used.
 */
package ch.admin.babs.alertswiss.shared.cap

import ch.admin.babs.alertswiss.shared.models.MeldungRequestModel
import ch.admin.babs.alertswiss.shared.signing.XmlVerifierInterface
import ch.admin.babs.alertswiss.shared.user.UserDatabase

import com.snapchat.djinni.NativeObjectManager

import java.io.File
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Abstract API. CapManagerImpl implements it in Kotlin; CppProxy forwards every call to a native
 * object through its handle.
 */
abstract class CapManager {
    companion object {
        /**
         * Builds the Kotlin manager from these dependencies. The alerts are kept in [storeFile] when
         * given, so a restart keeps them.
         */
        @JvmStatic
        @JvmOverloads
        fun capManager(language: String,
                                userDatabase: UserDatabase,
                                xmlVerifier: XmlVerifierInterface,
                                metadataDatabase: MetadataDatabase,
                                dateParser: DateParser,
                                cacheRemover: CacheRemover,
                                storeFile: File? = null): CapManager =
            CapManagerImpl(language, userDatabase, xmlVerifier, dateParser, cacheRemover, storeFile)

        /**
         * Static, so it can be called without a CapManager instance: true when the heartbeat
         * timestamp (epoch ms) is older than [HEARTBEAT_MAX_AGE_MS].
         */
        @JvmStatic
        fun isPolyAlertDown(heartbeatTimestamp: Long): Boolean =
            System.currentTimeMillis() - heartbeatTimestamp > HEARTBEAT_MAX_AGE_MS

        /**
         * 15 × 60 × 1000 = 900,000 ms. A heartbeat exactly 900,000 ms old is not down because the
         * test is strictly greater; one 900,001 ms old is down. A timestamp in the future gives a
         * negative age and so never counts as down.
         */
        private const val HEARTBEAT_MAX_AGE_MS = 15 * 60 * 1000L
    }

    /**
     * previousIdentifiers may be null. The result pairs a CapUpdateResultType with optional
     * statistics and an optional push model, and callers must handle either being null.
     */
    abstract fun updateCapFiles(capXmls: ArrayList<CapXml>, previousIdentifiers: String?): CapUpdateResult

    /**
     * The returned timestamp is nullable, so it has to be checked before it goes to
     * isPolyAlertDown, which takes a non-null value.
     */
    abstract fun verifyHeartbeatXmlAndReturnTimestamp(heartbeatXml: String): HeartbeatResult

    /**
     * Declared non-null, unlike the detail lookups; only the banner inside may be null.
     */
    abstract fun homescreenContent(): HomescreenMeldungen

    /**
     * This and the next two lookups are nullable, so every caller must handle a missing detail.
     */
    abstract fun meldungDetail(identifier: String): MeldungDetail?

    abstract fun meldungDetailFromPush(pushIdentifier: String): MeldungDetail?

    abstract fun meldungDetailOriginal(identifier: String): MeldungDetail?

    abstract fun hasValidData(): Boolean

    abstract fun invalidateAllData(): Boolean

    /**
     * The location may be null, and the returned list is declared non-null, so callers get a list,
     * possibly empty, rather than null.
     */
    abstract fun alarms(location: Location?): ArrayList<MeldungDetail>

    /**
     * Nullable, so callers must handle having no national map content.
     */
    abstract fun currentNationalMapContent(): NationalMapContent?

    abstract fun meldungenToLoad(allMeldungen: ArrayList<MeldungRequestModel>): ArrayList<MeldungRequestModel>?

    abstract fun setLanguage(language: String)

    abstract fun cantonFromIdentifier(identifier: String): Canton?

    abstract fun nextAutomaticRefreshDuration(): Int

    abstract fun userCheckedAlarm(identifier: String)

    /**
     * The constructor is private, so instances are not built from Kotlin code; each one wraps the
     * native handle it is given.
     */
    class CppProxy private constructor(private val nativeRef: Long) : CapManager() {
        // Read before every forwarded call; the assertion only runs when JVM assertions are
        // enabled.
        private val destroyed = AtomicBoolean(false)

        init {
            // A zero handle is rejected here, so every forwarded call below receives a nonzero
            // nativeRef.
            if (nativeRef == 0L) throw IllegalStateException("nativeRef is zero")
            // Registers the proxy and its handle with NativeObjectManager before any method can
            // run; nativeDestroy in the companion takes the same handle.
            NativeObjectManager.register(this, nativeRef)
        }

        companion object {
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }

        override fun updateCapFiles(capXmls: ArrayList<CapXml>, previousIdentifiers: String?): CapUpdateResult {
            // Every override below follows the same pattern: check the destroyed flag, then pass
            // nativeRef and the unchanged arguments to the matching native_ function and return
            // its result as is.
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_updateCapFiles(this.nativeRef, capXmls, previousIdentifiers)
        }

        // JNI binds external functions by class and function name, so renaming a native_ function
        // or moving CppProxy breaks the link to its native implementation.
        private external fun native_updateCapFiles(_nativeRef: Long, capXmls: ArrayList<CapXml>, previousIdentifiers: String?): CapUpdateResult

        override fun verifyHeartbeatXmlAndReturnTimestamp(heartbeatXml: String): HeartbeatResult {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_verifyHeartbeatXmlAndReturnTimestamp(this.nativeRef, heartbeatXml)
        }

        private external fun native_verifyHeartbeatXmlAndReturnTimestamp(_nativeRef: Long, heartbeatXml: String): HeartbeatResult

        override fun homescreenContent(): HomescreenMeldungen {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_homescreenContent(this.nativeRef)
        }

        private external fun native_homescreenContent(_nativeRef: Long): HomescreenMeldungen

        override fun meldungDetail(identifier: String): MeldungDetail? {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_meldungDetail(this.nativeRef, identifier)
        }

        private external fun native_meldungDetail(_nativeRef: Long, identifier: String): MeldungDetail?

        override fun meldungDetailFromPush(pushIdentifier: String): MeldungDetail? {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_meldungDetailFromPush(this.nativeRef, pushIdentifier)
        }

        private external fun native_meldungDetailFromPush(_nativeRef: Long, pushIdentifier: String): MeldungDetail?

        override fun meldungDetailOriginal(identifier: String): MeldungDetail? {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_meldungDetailOriginal(this.nativeRef, identifier)
        }

        private external fun native_meldungDetailOriginal(_nativeRef: Long, identifier: String): MeldungDetail?

        override fun hasValidData(): Boolean {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_hasValidData(this.nativeRef)
        }

        private external fun native_hasValidData(_nativeRef: Long): Boolean

        override fun invalidateAllData(): Boolean {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_invalidateAllData(this.nativeRef)
        }

        private external fun native_invalidateAllData(_nativeRef: Long): Boolean

        override fun alarms(location: Location?): ArrayList<MeldungDetail> {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_alarms(this.nativeRef, location)
        }

        private external fun native_alarms(_nativeRef: Long, location: Location?): ArrayList<MeldungDetail>

        override fun currentNationalMapContent(): NationalMapContent? {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_currentNationalMapContent(this.nativeRef)
        }

        private external fun native_currentNationalMapContent(_nativeRef: Long): NationalMapContent

        override fun meldungenToLoad(allMeldungen: ArrayList<MeldungRequestModel>): ArrayList<MeldungRequestModel>? {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_meldungenToLoad(this.nativeRef, allMeldungen)
        }

        private external fun native_meldungenToLoad(_nativeRef: Long, allMeldungen: ArrayList<MeldungRequestModel>): ArrayList<MeldungRequestModel>

        override fun setLanguage(language: String) {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            // Returns nothing; only the native object receives the new language.
            native_setLanguage(this.nativeRef, language)
        }

        private external fun native_setLanguage(_nativeRef: Long, language: String)

        override fun cantonFromIdentifier(identifier: String): Canton? {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_cantonFromIdentifier(this.nativeRef, identifier)
        }

        private external fun native_cantonFromIdentifier(_nativeRef: Long, identifier: String): Canton

        override fun nextAutomaticRefreshDuration(): Int {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_nextAutomaticRefreshDuration(this.nativeRef)
        }

        private external fun native_nextAutomaticRefreshDuration(_nativeRef: Long): Int

        override fun userCheckedAlarm(identifier: String) {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            native_userCheckedAlarm(this.nativeRef, identifier)
        }

        private external fun native_userCheckedAlarm(_nativeRef: Long, identifier: String)
    }
}
