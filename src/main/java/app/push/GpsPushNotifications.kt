/*
 * Turns stored push messages that apply to the device's last known location into system
 * notifications, and keeps them in sync with what is already shown. handlePushMessage stores an
 * incoming payload and calls generateNotifications. That method finds the location, queries the
 * push database and passes the result to showNotifications. showNotifications diffs against an
 * identifier-to-notification-id map kept as JSON in the "activeNotifications" preferences. The
 * same preferences file also holds the running id counter and a separate map for favorites. All
 * state lives in the companion object and is shared process-wide, including a list of runnables
 * run when an alarm's full-screen intent is attached.
 */
package app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.LocationManager
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.alerts.ui.EventLogger
import app.alerts.ui.LocationTracker
import app.data.UserDatabaseProvider

import alerts.CapUpdateResultHelper

import ch.admin.babs.alertswiss.AlarmLockscreenActivity
import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.model.MeldungType
import ch.admin.babs.alertswiss.push.PushMessageHandler
import ch.admin.babs.alertswiss.push.gps.BackgroundLocationStarter
import ch.admin.babs.alertswiss.push.gps.NotificationCancelledReceiver
import ch.admin.babs.alertswiss.shared.cap.Location
import ch.admin.babs.alertswiss.shared.cap.MeldungPushModel

import pushdatabase.PushDatabaseProvider

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList

class GpsPushNotifications {
    companion object {
        /**
         * Callers register and unregister runnables here. The list is only read when a full-screen
         * alarm intent is attached in showNotifications.
         */
        private val pendingRunnables: MutableList<Runnable> = LinkedList()

        /**
         * Runs every registered runnable from last to first without removing any, so the same
         * runnables run again the next time an alarm is shown.
         */
        private fun runPendingRunnables() {
            var idx = pendingRunnables.size - 1
            while (idx >= 0) {
                pendingRunnables.get(idx--).run()
            }
        }

        /**
         * Reconciles notifications with the current message list in three passes: cancel stale
         * ones, build a shared lock-screen intent, then post new ones. The updated map is
         * persisted at the end.
         */
        private fun showNotifications(context: Context, meldungen: ArrayList<MeldungPushModel>) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationMapping = getNotificationMapping(context)
            Log.i("PUSH", "active meldungen: " + Gson().toJson(meldungen))
            Log.i("PUSH", "active notifications: " + Gson().toJson(notificationMapping))
            // Drops every stored identifier that no longer appears among the messages. Removal
            // goes through the iterator so the map can be changed while it is walked. The removed
            // entries are kept so their notifications can be cancelled below.
            val iter = notificationMapping.entries.iterator()
            val notificationsToRemove: MutableSet<MutableMap.MutableEntry<String, Int>> = HashSet()
            while (iter.hasNext()) {
                val entry = iter.next()
                var remove = true
                for (message in meldungen) {
                    if (message.identifier == entry.key) {
                        remove = false
                        break
                    }
                }
                if (remove) {
                    iter.remove()
                    notificationsToRemove.add(entry)
                }
            }
            for (entry in notificationsToRemove) {
                notificationManager.cancel(entry.value)
                val identifier = entry.key
                Log.i("PUSH", "cancel notification #$entry, $identifier")
            }
            val alarmMessages = ArrayList<MeldungPushModel>()
            for (message in meldungen) {
                // Only alarm messages that are not isEntwarnung get the lock-screen activity.
                if (message.type == MeldungType.ALARM && !message.isEntwarnung) {
                    alarmMessages.add(message)
                }
            }
            // One full-screen intent carries all qualifying alarm messages as JSON. It consumes a
            // notification id as its request code, so the counter advances even though no
            // notification uses that id.
            var fullScreenIntent: PendingIntent? = null
            if (alarmMessages.size > 0) {
                val intent = Intent(context, AlarmLockscreenActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("meldungen", Gson().toJson(alarmMessages))
                fullScreenIntent = PendingIntent.getActivity(
                    context, nextNotificationId(
                        context
                    ), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            // Only identifiers not already in the map get a notification, so a message already
            // shown is not posted again on later calls.
            for (message in meldungen) {
                if (!notificationMapping.containsKey(message.identifier)) {
                    // The fresh id serves both as the notification id and as the request code of
                    // its content intent. This keeps each message's PendingIntent distinct, so
                    // FLAG_UPDATE_CURRENT does not overwrite another message's identifier extra.
                    val notificationId = nextNotificationId(context)
                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra(
                        "ch.admin.babs.alertswiss.MainActivity.EXTRA_GPS_MELDUNG_IDENTIFIER",
                        message.identifier
                    )
                    val pendingIntent = PendingIntent.getActivity(
                        context, notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val cancelIntent = NotificationCancelledReceiver.getGpsWarningPendingIntent(
                        context,
                        message.identifier, notificationId
                    )
                    val builder = PushMessageHandler.createNotification(
                        context,
                        message,
                        pendingIntent,
                        cancelIntent
                    )
                    // The full-screen intent goes to the first new alarm message only and is then
                    // cleared, so later alarms in the same pass post plain notifications. If every
                    // alarm message was already mapped, it is built but never attached.
                    if (fullScreenIntent != null && message.type == MeldungType.ALARM && !message.isEntwarnung) {
                        builder.setFullScreenIntent(fullScreenIntent, true)
                        fullScreenIntent = null
                        runPendingRunnables()
                    }
                    // The map is updated before notify so the saved state matches what was posted
                    // in this pass.
                    notificationMapping[message.identifier] = notificationId
                    notificationManager.notify(notificationId, builder.build())
                    Log.i("PUSH", "add notification #" + notificationId + ", " + message.identifier)
                }
            }
            saveNotificationMapping(context, notificationMapping)
        }

        /**
         * A single private preferences file holds both mappings and the id counter.
         */
        private fun getPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("activeNotifications", Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun saveNotificationMapping(
            context: Context,
            notificationMapping: HashMap<String, Int>
        ) {
            Log.i("PUSH", "active notifications: " + Gson().toJson(notificationMapping))
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            getPreferences(context).edit().putString(
                "notificationMapping",
                Gson().toJson(notificationMapping)
            ).apply()
        }

        fun addPendingRunnable(runnable: Runnable) {
            pendingRunnables.add(runnable)
        }

        /**
         * If no location is known, the method only logs and returns, so stale notifications are
         * neither cancelled nor refreshed.
         */
        fun generateNotifications(context: Context) {
            val userLocation = findUserLocation(context)
            if (userLocation == null) {
                Log.e("GpsPush", "userlocation null while generating notifications")
                EventLogger.logEvent("GpsPush", "userlocation null while generating notifications")
                return
            }
            Log.i(
                "GpsPush",
                "generateNotifications for " + userLocation.latitude + "|" + userLocation.longitude
            )
            EventLogger.logEvent(
                "GpsPush",
                "generateNotifications for " + userLocation.latitude + "|" + userLocation.longitude
            )
            val meldungen = PushDatabaseProvider.getPushDatabase(context)
                .activeUnreadQuadrantMeldungen(
                    Location(
                        userLocation.latitude,
                        userLocation.longitude
                    )
                )
            showNotifications(context, meldungen)
        }

        /**
         * Checks the last fix of every provider, including disabled ones, and keeps the newest by
         * time. A mock location replaces the current pick even when it is older. For example, a
         * gps fix at time 200 followed by a mock network fix at time 100 yields the network fix.
         * Returns null when no provider has a fix.
         */
        fun findUserLocation(context: Context): android.location.Location? {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var newestLocation: android.location.Location? = null
            val providers = locationManager.getProviders(false)
            for (providerName in providers) {
                var location: android.location.Location? = null
                if (providerName != null) {
                    location = locationManager.getLastKnownLocation(providerName)
                }
                if (location != null) {
                    if (newestLocation == null || location.time > newestLocation.time || LocationTracker.isMockLocation(
                            location
                        )
                    ) {
                        newestLocation = location
                    }
                }
            }
            return newestLocation
        }

        @JvmStatic
        fun getNotificationMapping(context: Context): HashMap<String, Int> {
            val jsonMapping =
                getPreferences(context).getString("notificationMapping", "{}")
            return Gson().fromJson(
                jsonMapping,
                object : TypeToken<HashMap<String, Int>>() {}.type
            )
        }

        /**
         * Returns only favorite entries whose id matches a notification still showing, so
         * dismissed ones drop out. The filtered map is returned but not written back to
         * preferences.
         */
        @JvmStatic
        fun getFavoriteNotificationMapping(context: Context): HashMap<String, Int> {
            val jsonMapping =
                getPreferences(context).getString("notificationMappingForFavorite", "{}")
            val notificationMapping = Gson().fromJson<HashMap<String, Int>>(
                jsonMapping,
                object : TypeToken<HashMap<String, Int>>() {}.type
            )
            val activeMapping = HashMap<String, Int>()
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notifications = notificationManager.activeNotifications
            for (notification in notifications) {
                for (identifier in notificationMapping.keys) {
                    val notificationId = notificationMapping.get(identifier)
                    if (notificationId != null && notificationId == notification.id) {
                        activeMapping.put(identifier, notificationId)
                    }
                }
            }
            return activeMapping
        }

        /**
         * Synchronized so concurrent callers in this process cannot read the same counter value.
         * The first call returns 1, and each later call returns one more than the last. Because
         * apply() updates memory immediately, the next read sees the new value.
         */
        @JvmStatic
        @Synchronized
        fun nextNotificationId(context: Context): Int {
            val sharedPreferences = getPreferences(context)
            var id = sharedPreferences.getInt("maxNotificationId", 0)
            sharedPreferences.edit().putInt("maxNotificationId", ++id).apply()
            return id
        }

        /**
         * Does nothing at all, not even storing the payload, when the user has turned GPS push
         * off. Notifications are regenerated even when the payload is missing.
         */
        fun handlePushMessage(context: Context, data: MutableMap<String, String?>) {
            val settings =
                UserDatabaseProvider.getUserDatabase(context).userSettings()
            if (!settings.wantsGpsPush) {
                return
            }
            Log.i("GpsPush", "handleNewPushMessage")
            val payload = data["payload"]
            Log.i(
                "PUSH",
                "raw payload: " + payload?.let { Regex("\\s+").replace(it, " ") }
            )
            if (payload != null) {
                CapUpdateResultHelper.sendStatistics(
                    PushDatabaseProvider.getPushDatabase(context)
                        .addReceivedPushMessage(payload)
                )
            }
            generateNotifications(context)
        }

        /**
         * Only the exact string "true" counts. A missing value, null or "TRUE" gives false.
         */
        fun isQuadrantPush(data: MutableMap<String, String?>): Boolean {
            return "true" == data["isQuadrant"]
        }

        fun removePendingRunnable(runnable: Runnable) {
            pendingRunnables.remove(runnable)
        }

        fun setBackgroundLocationEnabled(context: Context, enabled: Boolean) {
            // The receiver is registered before the broadcast is sent so it is there to receive
            // it. Each enabling call registers its own receiver.
            if (enabled) {
                val localBroadcastManager = LocalBroadcastManager.getInstance(context)
                // one-shot receiver: starts the background location once, then unregisters itself
                localBroadcastManager.registerReceiver(object : BackgroundLocationStarter() {
                    override fun onReceive(context: Context, intent: Intent) {
                        super.onReceive(context, intent)
                        Log.d("BackgroundLocationJobS", "onReceive: ")
                        localBroadcastManager.unregisterReceiver(this)
                    }
                }, IntentFilter("ch.admin.babs.alertswiss.action.START_BACKGROUND_LOCATION"))
                val sendIntent =
                    Intent("ch.admin.babs.alertswiss.action.START_BACKGROUND_LOCATION")
                sendIntent.setPackage("ch.admin.babs.alertswiss")
                localBroadcastManager.sendBroadcast(sendIntent)
            } else {
                val scheduler =
                    context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                // id of the background location job
                scheduler.cancel(42)
            }
        }

        /**
         * Same storage as saveNotificationMapping but under a separate key, so the favorite and
         * location-based maps never overwrite each other.
         */
        @JvmStatic
        fun saveFavoriteNotificationMapping(
            context: Context,
            notificationMapping: HashMap<String, Int>
        ) {
            Log.i("PUSH", "active notifications fav: " + Gson().toJson(notificationMapping))
            getPreferences(context).edit().putString(
                "notificationMappingForFavorite",
                Gson().toJson(notificationMapping)
            ).apply()
        }
    }
}
