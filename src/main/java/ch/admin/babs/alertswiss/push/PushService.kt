/*
 * Receives Firebase Cloud Messaging messages and token changes and keeps this device's
 * registration with the push server current. Incoming messages go to PushMessageHandler; a new
 * token, or a call to registerWithServer or registerPush, starts a background task that runs
 * registerIfNeeded and reports the outcome to a boolean callback. registerIfNeeded sends a
 * registration only when forced, when the last one is older than the cache lifetime, or when the
 * Firebase token differs from the cached one, and stores token and time after a send that does not
 * throw. The same preferences hold a random device id that is created once and reused for every
 * registration.
 */
package ch.admin.babs.alertswiss.push

import android.content.Context
import android.util.Log
import app.data.UserDatabaseProvider
import ch.admin.babs.alertswiss.push.gps.GpsLocationStore
import ch.admin.babs.alertswiss.shared.user.GpsPosition
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import loader.CallbackTaskBuilder
import loader.LoadListener
import loader.RegistrationCall
import errors.CoroutineSuspension
import requests.RegistrationConfig
import java.io.IOException
import java.util.UUID
import kotlin.time.Duration.Companion.minutes

class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        PushMessageHandler(this).handleRemoteMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        // The token argument is not used, because registerIfNeeded reads the current token from
        // Firebase itself; force skips the cached-token check.
        registerPush(this, true)
    }

    companion object {
        private const val PUSH_API_URL2 = "https://register.push-service.example/v2/register"
        const val SHARED_PREF = "push"
        const val SP_NEXT_SEQ = "next_seq$2"
        const val FORCE = "force"
        /**
         * 604,800,000 ms, which still fits in an Int and is widened to Long when subtracted from
         * currentTimeMillis.
         */
        private const val CACHE_LIFETIME = 1000 * 60 * 60 * 24 * 7 // 7 days
        const val KEY_GCMTOKEN = "gcmtoken"
        private const val KEY_REGTIME = "lastreg"
        private const val KEY_DEVICEID = "deviceid"
        private const val TAG = "PushService"

        @JvmStatic
        fun registerWithServer(context: Context, force: Boolean) {
            registerPush(context, force)
        }

        /**
         * Registers the push token in the background; [successCallback] gets true if that finished without an exception.
         *
         * @param force   whether the token should be registered again although it is already registered
         */
        fun registerPush(context: Context, force: Boolean, canceller: LoadListener.CancelSignal = LoadListener.CancelSignal(), successCallback: (success: Boolean) -> Unit = { ignoreResult(it) }) {
            // Maps the task's two outcomes onto one boolean: onSuccess reports true and onError
            // reports false.
            val task = CallbackTaskBuilder<Void?>().onSuccess({ unused, loadListener -> this.onRegisterSuccess(successCallback, unused, loadListener) }).onError { e -> this.onRegisterFailure(successCallback, e) }
            task.execute {
                registerInBackground(context, force, canceller)
            }
        }

        private fun ignoreResult(success: Boolean) {
        }

        private fun onRegisterSuccess(successCallback: (success: Boolean) -> Unit, unused: Void?, loadListener: LoadListener<*>?) {
            successCallback(true)
        }

        private fun onRegisterFailure(successCallback: (success: Boolean) -> Unit, e: Exception) {
            successCallback(false)
        }

        /**
         * Returns null only to match the task's Void? result type.
         */
        private fun registerInBackground(context: Context, force: Boolean, canceller: LoadListener.CancelSignal): Void? {
            registerIfNeeded(context, force, canceller)
            return null
        }

        @Throws(CoroutineSuspension::class, IOException::class)
        private fun sendRegistration(context: Context, gcmToken: String, deviceId: String, canceller: LoadListener.CancelSignal) {
            val userDb = UserDatabaseProvider.getUserDatabase(context)
            val gpsLocation = GpsLocationStore.loadLocation(context)
            // With no stored location, null is passed and the configuration is built without a
            // position.
            val pushConfiguration = userDb.pushConfiguration(gcmToken, deviceId, gpsLocation?.let { GpsPosition(it.first, it.second) })
            val call = RegistrationCall(RegistrationConfig(PUSH_API_URL2, pushConfiguration)).setSignal(canceller)
            call.load()
        }

        /**
         * Synchronized on the companion object, so concurrent calls run one after another and a
         * later call can see the token and time stored by an earlier one and skip.
         */
        @Synchronized
        private fun registerIfNeeded(context: Context, force: Boolean, canceller: LoadListener.CancelSignal) {
            var force = force
            val settings = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)

            // check if our registration is older than some days, then register again
            val lastReg = settings.getLong(KEY_REGTIME, 0)
            // Example: a registration 8 days old is before now minus 7 days, so it is forced; a
            // stored value of 0, as on first run, always forces.
            if (lastReg < System.currentTimeMillis() - CACHE_LIFETIME) {
                // re-register
                force = true
            }

            // runBlocking blocks the calling thread until Firebase delivers the token, so this
            // must only run off the main thread, as it does inside the background task; a failed
            // token fetch throws out of here.
            val gcmToken = runBlocking { FirebaseMessaging.getInstance().token.await() }

            if (gcmToken == null) {
                Log.e(TAG, "no push token available")
                return
            }

            // skip if this token was already registered for the device
            val previousToken = settings.getString(KEY_GCMTOKEN, "")
            if (!force && (gcmToken == previousToken)) {
                Log.d(TAG, "registration is up-to-date")
                return
            }

            val deviceID = getOrCreateDeviceId(context)
            try {
                sendRegistration(context, gcmToken, deviceID, canceller)
            } catch (e: CoroutineSuspension) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }

            // persist token in shared preferences
            settings.edit().putString(KEY_GCMTOKEN, gcmToken).putLong(KEY_REGTIME, System.currentTimeMillis()).apply()
            Log.d(TAG, "Registration successful")
        }

        fun getOrCreateDeviceId(context: Context): String {
            val settings = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
            // getString returns the non-null default when the key is absent, so an empty string
            // marks an id that was never created; the new UUID is written asynchronously with
            // apply.
            var deviceID = settings.getString(KEY_DEVICEID, "")!!
            if (deviceID.isEmpty()) {
                deviceID = UUID.randomUUID().toString()
                settings.edit().putString(KEY_DEVICEID, deviceID).apply()
            }
            return deviceID
        }

        /**
         * Returns the GCM token from the local cache (may return NULL if no token was registered
         * before).
         *
         * @return the cached GCM token
         */
        fun getGcmToken(context: Context): String? {
            val settings = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
            // Stays null until a registration has been stored.
            return settings.getString(KEY_GCMTOKEN, null)
        }

        /**
         * Moves the last registration time to shortly before cache expiry, unless it is already later.
         */
        fun refreshRegistrationTime(context: Context) {
            val settings = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)

            // we will set the registration time to an arbitrary value shortly before cache expiry.
            val latest: Long = System.currentTimeMillis() - CACHE_LIFETIME + 30.minutes.inWholeMilliseconds

            // only update that time if it was before
            val currentValue = settings.getLong(KEY_REGTIME, 0)
            val newValue = Math.max(currentValue, latest)
            settings.edit().putLong(KEY_REGTIME, newValue).apply()
        }
    }
}
