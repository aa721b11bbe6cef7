/*
 * Routes incoming Firebase push messages to the right handler and builds the Android notifications
 * and channels the app posts. handleRemoteMessage logs the data and notification payloads, then
 * picks one path based on the data: a push test, a cancel push, a quadrant push, or an ordinary
 * alert handed to PushReceiver. After a cancel, quadrant or ordinary push it reloads the main
 * activity's loader and refreshes the registration time; a push test returns before both steps.
 * The companion object builds NotificationCompat builders for alerts, push tests and GPS errors,
 * each tied to a numbered channel id. Only createNotification calls createChannels, so the test
 * and GPS builders post to channels that exist only once createChannels has run.
 */
package ch.admin.babs.alertswiss.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat

import app.push.NotificationCanceller
import app.push.PushManagerProvider
import app.push.PushReceiver
import app.push.TestPushNotifier
import app.push.GpsPushNotifications

import notifications.NotificationDispatcher
import pushdatabase.PushDatabaseProvider

import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.model.MeldungType
import ch.admin.babs.alertswiss.shared.cap.CapType
import ch.admin.babs.alertswiss.shared.cap.CapUpdateResultType
import ch.admin.babs.alertswiss.shared.cap.MeldungPushModel
import ch.admin.babs.alertswiss.shared.cap.PushContentHelper
import ch.admin.babs.alertswiss.shared.map.WarnColorHelper

import com.google.firebase.messaging.RemoteMessage

/**
 * Holds only the Context used for the push manager, the database, resources and notification
 * dispatch; all notification building lives in the companion object.
 */
class PushMessageHandler(private val context: Context) {

    /**
     * The branch order matters: the push test is checked first and returns early, then exactly one
     * of cancel, quadrant or ordinary handling runs.
     */
    fun handleRemoteMessage(remoteMessage: RemoteMessage) {
        // 1. Data-Payload prüfen
        val data = remoteMessage.data
        if (data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: $data")
        }

        // 2. Notification-Payload prüfen
        val notification = remoteMessage.notification
        if (notification != null) {
            Log.d(TAG, "Message Notification Body: ${notification.body}")
        }

        // A push test with no "payload" entry returns with no notification, no reload and no
        // registration refresh. Otherwise the test notification appears only when the dispatcher
        // accepts the verification result.
        if (TestPushNotifier.isPushTest(data)) {
            val payload = data["payload"] ?: return
            val pushManager = PushManagerProvider.getPushManager(context)
            val result = pushManager.verifyAndReturnPushTest(payload)

            val shouldNotify = NotificationDispatcher.shouldNotify(context, result)
            if (shouldNotify) {
                TestPushNotifier.showTestNotification(context)
            }
            return
        }
        // A missing "cancelPayload" leaves cancelResult null, and any result other than OKAY also
        // does nothing, so no notification or database entry is touched.
        if (NotificationCanceller.isCancelPush(data)) {
            val payload = data["cancelPayload"]
            // We only allow "full success"
            val cancelResult = payload?.let { PushManagerProvider.getPushManager(context).verifyAndReturnPushCancel(it) }
            if (cancelResult?.result == CapUpdateResultType.OKAY) {
                NotificationCanceller.cancelNotifications(context, cancelResult)
                // The !! expects cancel to be set whenever the result is OKAY. Each identifier to
                // cancel is also passed to the push database after its notification is cancelled.
                cancelResult.cancel!!.identifiersToCancel.forEach { PushDatabaseProvider.getPushDatabase(context).deleteOrClickedPushMessage(it) }
            }
        } else if (GpsPushNotifications.isQuadrantPush(data)) {
            GpsPushNotifications.handlePushMessage(context, data)
        } else {
            PushReceiver.onPushReceived(context, data)
        }

        // reload, if loader manager is active
        MainActivity.reloadLoaderManagerIfExists()

        // 3. Refresh registration
        PushService.refreshRegistrationTime(context)
    }

    companion object {
        const val channelCount = 8
        /**
         * These ids are deleted at the start of each createChannels call. None of them matches a
         * numbered id created there, so the loop never removes a current channel.
         */
        private val channelIds = listOf(
            "channel_alarms",
            "channel_warnings",
            "channel_infos",
            "channel_entwarnung",
            "channel_pushtest",
            "channel_silent_alarms",
            "channel_silent_warnings",
            "channel_silent_infos",
            "channel_silent_entwarnung",
        )

        @JvmStatic
        fun createTestNotification(context: Context, intent: PendingIntent?): NotificationCompat.Builder {

            val color = Color.parseColor(WarnColorHelper.colorForWarnTypeHex(CapType.INFORMATION))
            val title = context.getString(R.string.push_test_title)
            val shortText = context.getString(R.string.push_test_alert)

            val builder = NotificationCompat.Builder(context, "channel_060_pushtest")
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(shortText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(color)
                .setWhen(System.currentTimeMillis())
                .setNumber(0)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(title)
                        .bigText(shortText)
                )
                .setSmallIcon(R.drawable.ic_push_meldung_information)
            return builder
        }

        @JvmStatic
        fun createNotification(context: Context, meldung: MeldungPushModel, intent: PendingIntent?, pendingIntent: PendingIntent?): NotificationCompat.Builder {

            // Runs on every alert, so the target channel is recreated before the builder refers to
            // it.
            createChannels(context)

            val pushContent = PushContentHelper.pushContentFromPushModel(meldung)


            val txt = buildContentText(context, meldung)
            val title = pushContent.title
            // Without instructions the expanded text is just the title. Otherwise it is the title,
            // a heading line ending in ":", then the instructions. An alarm picks the
            // Verhaltensanweisungen heading and every other type picks Verhaltensempfehlungen.
            val bodyText = run {
                val instructions = pushContent.instructions
                if (instructions == null) {
                    title
                } else {
                    val titlePrefix = if (meldung.type == MeldungType.ALARM) R.string.title_verhaltensanweisungen else R.string.title_verhaltensempfehlungen
                    StringBuilder()
                        .append(title)
                        .append("\n")
                        .append(context.getString(titlePrefix))
                        .append(":\n")
                        .append(instructions)
                        .toString()
                }
            }
            // The time shown is the message's sent value, not the time the push arrived.
            val sentTime = meldung.sent

            // Grouping by the message identifier keeps notifications for the same message
            // together. The priority only takes effect on devices without channels, where the
            // channel importance does not apply.
            val builder = NotificationCompat.Builder(context, getChannelId(meldung))
                .setContentIntent(intent) // Set the PendingIntent that gets fired when the notification is tapped
                .setDeleteIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(txt)
                .setContentText(title)
                .setGroup(meldung.identifier)
                .setPriority(getPriority(meldung))
                .setCategory(NotificationCompat.CATEGORY_ALARM) // for Do Not Disturb filters
                .setColor(getWarnColor(meldung))
                .setWhen(sentTime)
                .setNumber(0)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(txt)
                        .bigText(bodyText)

                )
                .setSmallIcon(getIconResId(meldung))
                .setTicker(txt)

            return builder
        }

        /**
         * Silent alarm is checked before Entwarnung, so a message that is both goes to the silent
         * alarm channel. Any type other than ALARM, WARNUNG or INFO falls back to the info
         * channel.
         */
        private fun getChannelId(meldung: MeldungPushModel): String {
            if (meldung.isSilentAlarm) return "channel_040_silent_alarms"
            if (meldung.isEntwarnung) return "channel_050_entwarnung"

            return when (meldung.type) {
                MeldungType.ALARM -> "channel_010_alarms"
                MeldungType.WARNUNG -> "channel_020_warnings"
                MeldungType.INFO -> "channel_030_infos"
                else -> "channel_030_infos" // Fallback
            }
        }

        @JvmStatic
        fun createChannels(context: Context) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // We first delete all existing (old) channels.
            for (id in channelIds) {
                notificationManager.deleteNotificationChannel(id)
            }

            // Alle Channel definieren
            val systemTestColor = Color.parseColor(WarnColorHelper.colorForWarnTypeHex(CapType.SYSTEM_TEST))
            val noWarningColor = Color.parseColor(WarnColorHelper.noWarningColorHex())
            val infoColor = Color.parseColor(WarnColorHelper.colorForWarnTypeHex(CapType.INFORMATION))
            val warningColor = Color.parseColor(WarnColorHelper.colorForWarnTypeHex(CapType.WARNING))
            val alarmColor = Color.parseColor(WarnColorHelper.colorForWarnTypeHex(CapType.ALARM))
            
            // Alarms and silent alarms share the alarm colour, maximum importance and Do Not
            // Disturb bypass, and differ only in sound level. The permissions channel also
            // bypasses Do Not Disturb.
            val channels = arrayOf(
                ChannelSpec("channel_010_alarms", R.string.alarm_plural, R.string.notification_description_alarms, alarmColor, NotificationManager.IMPORTANCE_MAX, true, SoundLevel.SIREN),
                ChannelSpec("channel_020_warnings", R.string.warnung_plural, R.string.notification_description_warnings, warningColor, NotificationManager.IMPORTANCE_HIGH, false, SoundLevel.DEFAULT),
                ChannelSpec("channel_030_infos", R.string.information_plural, R.string.notification_description_infos, infoColor, NotificationManager.IMPORTANCE_DEFAULT, false, SoundLevel.DEFAULT),
                ChannelSpec("channel_040_silent_alarms", R.string.silent_alarms, R.string.notification_description_silent_alarms, alarmColor, NotificationManager.IMPORTANCE_MAX, true, SoundLevel.SILENT),
                ChannelSpec("channel_050_entwarnung", R.string.entwarnung_plural, R.string.notification_description_entwarnungen, noWarningColor, NotificationManager.IMPORTANCE_HIGH, false, SoundLevel.DEFAULT),
                ChannelSpec("channel_060_pushtest", R.string.push_test_title, R.string.notification_description_pushtest, systemTestColor, NotificationManager.IMPORTANCE_HIGH, false, SoundLevel.DEFAULT),
                ChannelSpec("channel_070_permissions", R.string.settings_gps_error_title, R.string.settings_gps_error_message, systemTestColor, NotificationManager.IMPORTANCE_HIGH, true, SoundLevel.DEFAULT),
            )
            
            // The array holds seven specs, so this creates every one of them.
            for (spec in channels.take(7)) {
                val channel = spec.createChannel(context)
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * An immutable description of one channel; createChannel turns it into a
         * NotificationChannel with lights in the given colour, public lock-screen visibility and
         * no badge.
         */
        private class ChannelSpec(
            private val channelId: String,
            private val nameResId: Int,
            private val descriptionResId: Int,
            private val lightColor: Int,
            private val importance: Int,
            private val bypassDnd: Boolean,
            private val soundLevel: SoundLevel
        ) {
            fun createChannel(context: Context): NotificationChannel {
                val channel = NotificationChannel(
                    channelId,
                    context.getString(nameResId),
                    importance
                )
                channel.description = context.getString(descriptionResId)
                channel.enableLights(true)
                channel.lightColor = lightColor
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.setBypassDnd(bypassDnd)
                channel.setShowBadge(false)
                
                // SIREN sets a bundled raw sound, addressed through an android.resource URI, with
                // notification usage. DEFAULT leaves the system default sound untouched. SILENT
                // removes both the sound and the vibration.
                when (soundLevel) {
                    SoundLevel.SIREN -> {
                        channel.enableVibration(true)
                        val audioAttributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                        channel.setSound(
                            Uri.parse("android.resource://" + context.packageName + "/" + R.raw.siren),
                            audioAttributes
                        )
                    }
                    SoundLevel.DEFAULT -> {
                        channel.enableVibration(true)
                    }
                    SoundLevel.SILENT -> {
                        channel.enableVibration(false)
                        channel.setSound(null, null)
                    }
                }
                
                return channel
            }
        }

        /**
         * Unlike the other builders it does not auto-cancel, so the notification stays after it is
         * tapped. The expanded text is parsed from an HTML string in compact mode.
         */
        fun createGpsErrorNotification(context: Context, intent: PendingIntent?): NotificationCompat.Builder {
            val color = Color.parseColor(WarnColorHelper.colorForWarnTypeHex(CapType.INFORMATION))
            val title = context.getString(R.string.android_gps_error_notification_title)
            val shortText = context.getString(R.string.android_gps_error_notification_message_short)
            val longText = Html.fromHtml(context.getString(R.string.android_gps_error_notification_message), Html.FROM_HTML_MODE_COMPACT)

            return NotificationCompat.Builder(context, "channel_070_permissions")
                .setContentIntent(intent)
                .setAutoCancel(false) // not auto-cancel
                .setContentTitle(title)
                .setContentText(shortText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(color)
                .setWhen(System.currentTimeMillis())
                .setNumber(0)
                .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(longText))
                .setSmallIcon(R.drawable.ic_push_meldung_warnung)
        }

        /**
         * Builds a prefix of canton names ending in ": ". Removing "FL" changes the caller's list,
         * so the message's canton list no longer holds FL afterwards. With FL present, up to two
         * cantons are listed and more are counted: ["FL"] gives "FL: ", ["BE","FL"] gives "BE"
         * plus the Liechtenstein suffix, and ["BE","FR","VD","FL"] gives "3 " plus the cantons
         * word and the suffix. Without FL, up to three are listed: ["BE","FR","VD","VS"] gives "4
         * " plus the cantons word. An empty list gives an empty string with no colon.
         */
        private fun formatCantonList(context: Context, cantons: ArrayList<String>): String {
            val canton = StringBuilder()
            if (cantons.remove("FL")) {
                if (cantons.isEmpty()) {
                    canton.append("FL")
                } else {
                    if (cantons.size > 2) {
                        canton.append(cantons.size)
                        canton.append(" ")
                        canton.append(context.getString(R.string.meldungen_kantone))
                        canton.append(context.getString(R.string.push_notification_canton_prefix_and_liechtenstein))
                    } else {
                        canton.append(TextUtils.join("/", cantons))
                        canton.append(context.getString(R.string.push_notification_canton_prefix_and_liechtenstein))
                    }
                }
            } else {
                if (cantons.size > 3) {
                    canton.append(cantons.size)
                    canton.append(" ")
                    canton.append(context.getString(R.string.meldungen_kantone))
                } else {
                    canton.append(TextUtils.join("/", cantons))
                }
            }
            if (canton.isNotEmpty()) {
                canton.append(": ")
            }
            return canton.toString()
        }

        /**
         * Entwarnung is checked first, so it gets the no-warning colour whatever its type. Silent
         * alarms are coloured by their type like any other message.
         */
        private fun getWarnColor(meldung: MeldungPushModel): Int {
            if (meldung.isEntwarnung) return Color.parseColor(WarnColorHelper.noWarningColorHex())
            
            return when (meldung.type) {
                MeldungType.ALARM -> Color.parseColor(WarnColorHelper.colorForWarnTypeHex(CapType.ALARM))
                MeldungType.WARNUNG -> Color.parseColor(WarnColorHelper.colorForWarnTypeHex(CapType.WARNING))
                else -> Color.parseColor(WarnColorHelper.colorForWarnTypeHex(CapType.INFORMATION))
            }
        }

        /**
         * Chosen by type only, so an Entwarnung of type ALARM still shows the alarm icon.
         */
        private fun getIconResId(meldung: MeldungPushModel): Int {
            return when (meldung.type) {
                MeldungType.ALARM -> R.drawable.ic_push_meldung_alarm
                MeldungType.WARNUNG -> R.drawable.ic_push_meldung_warnung
                else -> R.drawable.ic_push_meldung_information
            }
        }

        /**
         * An Entwarnung is always HIGH, even when its type is ALARM, which would otherwise get
         * MAX.
         */
        private fun getPriority(meldung: MeldungPushModel): Int {
            if (meldung.isEntwarnung) return NotificationCompat.PRIORITY_HIGH
            return when (meldung.type) {
                MeldungType.ALARM -> NotificationCompat.PRIORITY_MAX
                MeldungType.WARNUNG -> NotificationCompat.PRIORITY_HIGH
                else -> NotificationCompat.PRIORITY_DEFAULT
            }
        }

        /**
         * A national message has no canton prefix. The type word follows, with Entwarnung taking
         * precedence over the type. A type outside the three checked gives no word, which leaves
         * the text as the prefix followed by " – " and the location.
         */
        private fun buildContentText(context: Context, meldung: MeldungPushModel): String {
            val txt = StringBuilder()
            if (!meldung.national) {
                txt.append(formatCantonList(context, meldung.cantons))
            }
            if (meldung.isEntwarnung) {
                txt.append(context.getString(R.string.entwarnung_singular))
            } else if (meldung.type == MeldungType.ALARM) {
                txt.append(context.getString(R.string.alarm_singular))
            } else if (meldung.type == MeldungType.WARNUNG) {
                txt.append(context.getString(R.string.warnung_singular))
            } else if (meldung.type == MeldungType.INFO) {
                txt.append(context.getString(R.string.information_singular))
            }
            txt.append(" – ")
            txt.append(meldung.eventLocation)
            return txt.toString()
        }
    }

    /**
     * Decides how ChannelSpec.createChannel configures sound and vibration for each channel.
     */
    private enum class SoundLevel { SIREN, SILENT, DEFAULT }
}

/**
 * The log tag used by handleRemoteMessage for payload logging.
 */
private const val TAG = "PushReceiverService"
