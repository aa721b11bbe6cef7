package ch.admin.babs.alertswiss.push

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import app.alerts.ui.LocationPermissions
import app.data.FreshProviders
import app.push.FcmFixture
import app.push.TestPushNotifier
import app.warnungen.WarnungenDetailBottomSheet
import app.data.CapManagerProvider
import app.push.GpsPushNotifications
import backend.BackendFixture
import backend.PushPayloads
import ch.admin.babs.alertswiss.AlarmLockscreenActivity
import ch.admin.babs.alertswiss.BlockingAlarmDialog
import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.push.gps.BackgroundLocationJobService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import viewmodel.NotificationDispatcher
import java.nio.file.Paths
import java.time.Duration

/** Pushes as FCM delivers them to PushService, registration with the backend, the two jobs. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendFixture.start().also {
        FreshProviders.reset()
    }
    private val payloads = PushPayloads.fromPem(Paths.get("stubs/backend/keys/alertswiss_app.key.pem"))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun stop() {
        BackendFixture.stop(backend)
        FirebaseApp.clearInstancesForTest()
    }

    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        assertTrue(condition())
    }

    @Test
    fun favouritePushPostsNotificationWhoseTapOpensTheDetail() {
        push("payload" to payloads.favourite(mapOf("identifier" to "CH-LU-2026-001", "type" to 0, "cantons" to listOf("LU"), "eventLocation" to "Luzern")))
        val notification = notifications.allNotifications.single()
        assertEquals("channel_030_infos", notification.channelId)
        assertEquals("LU: Information – Luzern", notification.extras.getString(Notification.EXTRA_TITLE))
        push("payload" to payloads.favourite(mapOf("identifier" to "CH-GR-FL", "type" to 0, "cantons" to listOf("GR", "FL"), "eventLocation" to "Chur")))
        assertTrue(notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "GR und Liechtenstein: Information – Chur" })

        app.getSharedPreferences("onboarding", 0).edit().putBoolean("completed", true).commit()
        // The app has loaded the warnings before the tap, as when it ran before the push came.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { CapManagerProvider.getCapManager(app).meldungDetailFromPush("CH-LU-2026-001") != null }
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        val map = activity.supportFragmentManager.findFragmentByTag("warnungenMapFragment")!!
        waitFor { map.childFragmentManager.findFragmentByTag(WarnungenDetailBottomSheet.CLASS_NAME) != null }
        waitFor { backend.posted("/v1/stats").any { "CH-LU-2026-001" in it && "OPEN_DETAIL_FROM_PUSH" in it } }
    }

    @Test
    fun cancelPushRemovesTheNotification() {
        push("payload" to payloads.favourite(mapOf("identifier" to "w1")))
        push("isCancel" to "true", "cancelPayload" to payloads.cancel(listOf("w1")))
        assertEquals(emptyList<Notification>(), notifications.allNotifications)
    }

    @Test
    fun cancelledLocationWarningStaysGoneAtTheNextSync() {
        LocationPermissions.updateWantsGpsPush(app, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(47.56, 7.59))
        push("isQuadrant" to "true", "payload" to payloads.location(mapOf("identifier" to "bs1", "circles" to listOf("47.56,7.59 5"))))
        push("isCancel" to "true", "cancelPayload" to payloads.cancel(listOf("bs1")))
        GpsPushNotifications.generateNotifications(app)
        assertEquals(emptyList<Notification>(), notifications.allNotifications)
    }

    @Test
    fun tamperedPushPostsNothing() {
        val other = Regex("<content>(.*)</content>").find(payloads.favourite(mapOf("identifier" to "w2")))!!.groupValues[1]
        push("payload" to payloads.favourite(mapOf("identifier" to "w1")).replace(Regex("<content>.*</content>"), "<content>$other</content>"))
        assertEquals(emptyList<Notification>(), notifications.allNotifications)
    }

    @Test
    fun badlySignedPushTestReportsASignatureError() {
        app.getSharedPreferences(PushService.SHARED_PREF, 0).edit().putString(PushService.KEY_GCMTOKEN, "token-1").commit()
        val screen = NotificationDispatcher(app).apply { sendTestPush() }
        waitFor { screen.waitingState.value == NotificationDispatcher.WaitingState.WAITING }
        val other = Regex("<content>(.*)</content>").find(payloads.pushTest("t2"))!!.groupValues[1]
        push("isPushTest" to "true", "payload" to payloads.pushTest("t1").replace(Regex("<content>.*</content>"), "<content>$other</content>"))
        waitFor { backend.posted("/v1/pushtest/result").any { "SIGNATURE_ERROR" in it } }
    }

    @Test
    fun locationAlarmOpensTheLockScreenAlarm() {
        LocationPermissions.updateWantsGpsPush(app, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(46.2, 6.15))
        push("isQuadrant" to "true", "payload" to payloads.location(mapOf("identifier" to "a1", "type" to 2,
            "polygons" to listOf("46.1,6.1 46.1,6.2 46.3,6.2 46.3,6.1 46.1,6.1"))))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val alarm = shadowOf(notifications.allNotifications.single().fullScreenIntent).savedIntent
        val activity = Robolectric.buildActivity(AlarmLockscreenActivity::class.java, alarm).setup().get()
        val dialog = activity.supportFragmentManager.findFragmentByTag("blockingalarm") as BlockingAlarmDialog
        // "Gelesen" marks the alarm read where the lock screen reads from, so its notification goes.
        dialog.requireView().findViewById<View>(R.id.confirm_button).performClick()
        assertEquals(emptyList<Notification>(), notifications.allNotifications)
    }

    @Test
    fun newTokenRegistersWithTheBackend() {
        FcmFixture.holdToken(app, "token-1")
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("token-1")
        waitFor { backend.posted("/v2/register").size == 1 }
        assertTrue(backend.posted("/v2/register")[0].contains("\"token-1\""))
    }

    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis()
    }

    @Test
    fun locationJobReRegistersOnAQuadrantChangeOnly() {
        FcmFixture.holdToken(app, "token-1")
        LocationPermissions.updateWantsGpsPush(app, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        for ((location, registrations) in listOf(fix(46.95, 7.45) to 1, fix(46.96, 7.46) to 1, fix(47.37, 8.54) to 2)) {
            val job = Robolectric.buildService(BackgroundLocationJobService::class.java).create().get()
            assertTrue(job.onStartJob(JobParameters(null, null, 42, null, null, null, 0, false, false, false, null, null, null)))
            // The fused location provider (a host) hands its fix to the callback the job registered.
            val callback = BackgroundLocationJobService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
            (callback.get(job) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
            waitFor { shadowOf(job).isJobFinished }
            assertEquals(false, shadowOf(job).isRescheduleNeeded)
            assertEquals(registrations, backend.posted("/v2/register").size)
        }
        assertTrue(backend.posted("/v2/register")[1].contains("473_85"))
    }

    @Test
    fun permissionJobNotifiesWhenBackgroundLocationIsMissing() {
        LocationPermissions.updateWantsGpsPush(app, true)
        app.getSharedPreferences("permission_error_service", 0).edit().putLong("has_error_since", System.currentTimeMillis() - 600_000).commit()
        TestPushNotifier.showTestNotification(app)
        Robolectric.buildService(PermissionCheckJobService::class.java).create().get().onStartJob(null)
        val notification = notifications.getNotification(284358198)
        assertEquals("channel_070_permissions", notification.channelId)
        // Each notification opens the app with its own extra.
        assertNotEquals(notifications.getNotification(284358197).contentIntent, notification.contentIntent)
    }
}
