/*
 * Defines the user-data operations as an abstract contract: language, user settings, quadrant
 * lookup, favourites, canton list, detail statistics and push configuration. A factory in the
 * companion returns an implementation, and CppProxy is a second implementation that forwards each
 * call to a native object identified by a handle. CppProxy's constructor is private, so Kotlin
 * code outside the class cannot create one. Each proxy method runs an assert on the destroyed flag
 * and then passes the stored handle and its arguments to the matching external function, returning
 * that function's result unchanged.
 */
package ch.admin.babs.alertswiss.shared.user

import ch.admin.babs.alertswiss.shared.cap.MetadataDatabase
import ch.admin.babs.alertswiss.shared.cap.StatisticsRequest
import com.snapchat.djinni.NativeObjectManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Contract for user data; instances come from userDatabase (kept in SQLite), while CppProxy
 * forwards calls to a native object.
 */
abstract class UserDatabase {

    abstract fun setIosDebugMode()

    abstract fun setLanguage(language: String)

    abstract fun getLanguage(): String

    abstract fun updateUserSettings(userSettings: UserSettings)

    abstract fun userSettings(): UserSettings

    abstract fun quadrantId(latitude: Double, longitude: Double): String

    abstract fun updateFavorites(favorites: ArrayList<Favorite>)

    abstract fun settingsCantonList(): SettingsCantonList

    abstract fun openMeldungDetail(identifier: String, fav: Boolean): StatisticsRequest

    /**
     * The position is nullable and reaches the native call unchanged, so a configuration can be
     * requested without a location.
     */
    abstract fun pushConfiguration(pushToken: String, deviceId: String, position: GpsPosition?): PushConfiguration

    companion object {
        /**
         * Creates a new [UserDatabase].
         */
        @JvmStatic
        fun userDatabase(filePath: String, language: String, metadataDatabase: MetadataDatabase): UserDatabase =
            SqliteUserDatabase(filePath, language, metadataDatabase)
    }

    /**
     * The Kotlin side keeps only the native handle and a destroyed flag, and all data lives behind
     * the handle.
     */
    class CppProxy private constructor(
        private val nativeRef: Long,
    ) : UserDatabase() {

        init {
            // A zero handle makes check throw IllegalStateException before registration, so a zero
            // handle is never registered.
            check(nativeRef != 0L) { "nativeRef is zero" }
            // Registers this proxy with the djinni object manager under the handle, tying the
            // native object's release to this proxy's lifetime.
            NativeObjectManager.register(this, nativeRef)
        }

        /**
         * Initialised after the init block, because Kotlin runs property initialisers and init
         * blocks in declaration order, so it is still unset while register runs.
         */
        private val destroyed = AtomicBoolean(false)

        override fun setIosDebugMode() {
            // Kotlin assert is evaluated only when JVM assertions are enabled, so without them
            // each call goes to native code whatever the flag holds.
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_setIosDebugMode(this.nativeRef)
        }

        override fun setLanguage(language: String) {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_setLanguage(this.nativeRef, language)
        }

        override fun getLanguage(): String {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_getLanguage(this.nativeRef)
        }

        override fun updateUserSettings(userSettings: UserSettings) {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_updateUserSettings(this.nativeRef, userSettings)
        }

        override fun userSettings(): UserSettings {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_userSettings(this.nativeRef)
        }

        override fun quadrantId(latitude: Double, longitude: Double): String {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_quadrantId(this.nativeRef, latitude, longitude)
        }

        override fun updateFavorites(favorites: ArrayList<Favorite>) {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_updateFavorites(this.nativeRef, favorites)
        }

        override fun settingsCantonList(): SettingsCantonList {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_settingsCantonList(this.nativeRef)
        }

        override fun openMeldungDetail(identifier: String, fav: Boolean): StatisticsRequest {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_openMeldungDetail(this.nativeRef, identifier, fav)
        }

        override fun pushConfiguration(pushToken: String, deviceId: String, position: GpsPosition?): PushConfiguration {
            assert(!destroyed.get()) { "trying to use a destroyed object" }
            return native_pushConfiguration(this.nativeRef, pushToken, deviceId, position)
        }

        /**
         * The external functions are bound through JNI and take the handle first, so the native
         * side finds its object from that value alone.
         */
        private external fun native_setIosDebugMode(_nativeRef: Long)

        private external fun native_setLanguage(_nativeRef: Long, language: String)

        private external fun native_getLanguage(_nativeRef: Long): String

        private external fun native_updateUserSettings(_nativeRef: Long, settings: UserSettings)

        private external fun native_userSettings(_nativeRef: Long): UserSettings

        private external fun native_quadrantId(_nativeRef: Long, referenceQuadrantLatitude: Double, referenceQuadrantLongitude: Double): String

        private external fun native_updateFavorites(_nativeRef: Long, favorites: ArrayList<Favorite>)

        private external fun native_settingsCantonList(_nativeRef: Long): SettingsCantonList

        private external fun native_openMeldungDetail(_nativeRef: Long, identifier: String, fav: Boolean): StatisticsRequest

        private external fun native_pushConfiguration(_nativeRef: Long, pushToken: String, deviceUuid: String, position: GpsPosition?): PushConfiguration

        companion object {

            /**
             * Static and keyed by handle, so it can be called without a live proxy instance.
             */
            @JvmStatic
            external fun nativeDestroy(nativeRef: Long)
        }
    }
}
