/*
 * Tests MainActivity's settings tab against a Backend served from stub data, with Play-services
 * availability supplied by the PlayServices shadow. Before each test it resets the providers,
 * Firebase and the cached view-model factory. It then points the app at the backend through a
 * system property, marks onboarding as done and sets one favourite canton. Tests open settings
 * through the tab bar, click views by id and idle the main looper. Banner and slider checks call
 * SettingsFragment.onResume directly after changing the notification, GPS, permission or token
 * state. Requests the app sends are read back through what the backend records as posted per path.
 */
package app.fragments

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.graphics.PixelFormat
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import app.data.DataManagerProvider
import app.data.FreshProviders
import app.data.UserDatabaseProvider
import app.push.FcmFixture
import backend.Backend
import backend.BackendFixture
import backend.PushPayloads
import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.push.PushService
import ch.admin.babs.alertswiss.shared.cap.CapType
import ch.admin.babs.alertswiss.shared.user.Favorite
import ch.admin.babs.alertswiss.view.TabbarView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.file.Paths

/** The settings tab as MainActivity opens it, with the replacement backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SettingsTest.PlayServices::class])
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new backend for each test instance, served from the stub data directory. Its baseUrl is
     * handed to the app in start.
     */
    private val backend = Backend.start(0, Paths.get("stubs/backend/data"))
    /**
     * Set by openSettings. tab, click and shown all read it, so openSettings must run first.
     */
    private lateinit var activity: MainActivity

    /** Play services as the host reports them (Robolectric has none). */
    @Implements(GoogleApiAvailability::class)
    class PlayServices {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = result

        companion object {
            /**
             * Companion state outlives a test, so start puts it back to SUCCESS each time.
             */
            var result = ConnectionResult.SUCCESS
        }
    }

    @Before
    fun start() {
        FreshProviders.reset()
        // Firebase keeps app instances across tests in the same process, so they are cleared
        // before FcmFixture or the app creates one.
        FirebaseApp.clearInstancesForTest()
        // The view-model factory keeps the first test's Application (one per process on a device).
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        PlayServices.result = ConnectionResult.SUCCESS
        // The app reads its backend address from this property, here the test backend's URL.
        System.setProperty("alertswiss.baseUrl", backend.baseUrl())
        app.getSharedPreferences("onboarding", 0).edit().putBoolean("completed", true).commit()
        // Takes the first canton that is not yet a favourite and makes it the only favourite, at
        // INFORMATION level. Tests that count favourites start from this one.
        val canton = UserDatabaseProvider.getUserDatabase(app).settingsCantonList().notFavorites.first().canton
        UserDatabaseProvider.getUserDatabase(app).updateFavorites(arrayListOf(Favorite(canton, CapType.INFORMATION)))
    }

    @After
    fun stop() {
        // Cleared again so a Firebase app made during this test does not leak into the next.
        FirebaseApp.clearInstancesForTest()
        BackendFixture.stop(backend)
    }

    /** A push token registered earlier (PushService keeps it). */
    private fun registered(token: String?) =
        app.getSharedPreferences(PushService.SHARED_PREF, 0).edit().putString(PushService.KEY_GCMTOKEN, token).commit()

    private fun openSettings() {
        // setup runs the activity up to resumed and visible before the tab is switched.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tab(R.id.tab_settings)
    }

    private fun tab(id: Int) {
        activity.findViewById<TabbarView>(R.id.bottom_navigation).setTabSelected(id)
        // Idles so the fragment for the chosen tab is attached before the test looks up its views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idles so work the click posts has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * isShown is false if the view or any of its ancestors is not visible, so hidden containers
     * count as not shown.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id).isShown

    /** Pages lie over the map (and over the page they were pushed on): their roots must hide what is under them. */
    private inline fun <reified T : Fragment> opaque() =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().single().requireView().background?.opacity == PixelFormat.OPAQUE

    @Test
    fun alertLevelIsSavedAndSentWhenLeaving() {
        // Sets up FCM holding this token, so the registration sent later can carry it.
        FcmFixture.holdToken(app, "token-0123456789")
        openSettings()
        click(R.id.settings_push_warning)
        // The chosen level must be in the user settings at once, before the tab is left.
        assertEquals(CapType.WARNING, UserDatabaseProvider.getUserDatabase(app).userSettings().meldungMinType)
        // The test expects that leaving the settings tab sends the registration, so it waits for a
        // post to /v2/register.
        tab(R.id.tab_news)
        BackendFixture.idleUntil { backend.posted("/v2/register").isNotEmpty() }
        val body = backend.posted("/v2/register").last()
        // minType is sent as the CapType ordinal, for example WARNING.ordinal, next to the token.
        // Passing body as the message prints it if the check fails.
        assertTrue(body, body.contains("\"minType\":${CapType.WARNING.ordinal}") && body.contains("token-0123456789"))
    }

    @Test
    fun favouritesEditedInTheEditorShowOnReturn() {
        registered("token")
        openSettings()
        click(R.id.settings_edit_favorites)
        val settings = activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        val editor = settings.childFragmentManager.fragments.filterIsInstance<OnboardingDialogFragment>().single()
        val others = editor.requireView().findViewById<ListView>(R.id.settings_favorites_deselected_listview)
        // Item 1 of the list of cantons that are not favourites. Its canton name is what the
        // summary must show.
        val added = (others.adapter.getItem(1) as Favorite).canton.name
        // Clicking the row moves that canton into the favourites.
        others.performItemClick(others.getChildAt(1), 1, 1)
        editor.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        val summary = activity.findViewById<ViewGroup>(R.id.settings_favoriten_layout)
        // The one favourite from start plus the added one gives two rows, with the added canton
        // second, found by its content description.
        assertEquals(2, summary.childCount)
        assertEquals(added, summary.getChildAt(1).contentDescription)
    }

    @Test
    fun eachHintAppearsForItsCause() {
        val db = UserDatabaseProvider.getUserDatabase(app)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        registered("token")
        openSettings()
        fun hint(): String? {
            // Calls onResume by hand so the banner is worked out again from the current state. The
            // result is "title|description", or null while the banner is hidden.
            activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single().onResume()
            return if (shown(R.id.banner)) activity.findViewById<TextView>(R.id.banner_title).text.toString() + "|" +
                activity.findViewById<TextView>(R.id.banner_description).text else null
        }
        fun text(id: Int) = app.getString(id)
        val deactivated = text(R.string.settings_notifications_deactivated_title) + "|"
        // With a token, Play services, notifications allowed and one favourite, no banner shows.
        assertEquals(null, hint())
        PlayServices.result = ConnectionResult.SERVICE_MISSING
        // SERVICE_MISSING maps to the resolvable Play-services text, SERVICE_MISSING_PERMISSION to
        // the unresolvable one.
        assertEquals(deactivated + text(R.string.settings_push_error_message_android_playservices_resolvable), hint())
        PlayServices.result = ConnectionResult.SERVICE_MISSING_PERMISSION
        assertEquals(deactivated + text(R.string.settings_push_error_message_android_playservices_unresolvable), hint())
        PlayServices.result = ConnectionResult.SUCCESS
        notifications.setNotificationsEnabled(false)
        assertEquals(deactivated + text(R.string.error_push_permission_missing_text), hint())
        notifications.setNotificationsEnabled(true)
        // Each step keeps the state of the steps before it, so their order sets which cause is
        // reported. Here notifications are allowed again and only the token is gone.
        registered(null)
        assertEquals(deactivated + text(R.string.settings_push_error_message_android_nopushtoken), hint())
        db.updateUserSettings(db.userSettings().copy(wantsGpsPush = true))
        // With GPS pushes wanted and still no token, the GPS and notification titles are joined by
        // "\n \n" above a shared subtitle.
        assertEquals(text(R.string.settings_gps_error_title) + "\n \n" + text(R.string.notifications_disabled_error_title) + "|" +
            text(R.string.gps_and_notifications_disabled_subtitle), hint())
        registered("token")
        // The token is back, so with the GPS provider off only the GPS-disabled banner is left.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(text(R.string.gps_disabled_title) + "|" + text(R.string.gps_disabled_subtitle), hint())
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals(text(R.string.settings_gps_error_title) + "|" + text(R.string.settings_gps_error_message), hint())
        // Fine location alone gives the banner asking for background location; both grants
        // together clear it on the next check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(text(R.string.onboarding_v2_location_title_background_android) + "|" + text(R.string.settings_gps_error_message), hint())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(null, hint())
        db.updateFavorites(arrayListOf())
        db.updateUserSettings(db.userSettings().copy(wantsGpsPush = false))
        // With no favourites and GPS pushes off, the banner reports that there is neither a
        // favourite nor a location.
        assertEquals(text(R.string.error_no_favorites_or_location_title) + "|" + text(R.string.error_no_favorites_or_location_subtitle), hint())
    }

    @Test
    fun theAlertLevelSliderComesBackOnceNotificationsAreAllowed() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        registered("token")
        notifications.setNotificationsEnabled(false)
        openSettings()
        // With notifications off the slider is hidden from the first layout.
        assertTrue(!shown(R.id.settings_push_slider_layout))
        notifications.setNotificationsEnabled(true)
        // Only the manual onResume re-checks the permission; the slider must then be shown.
        activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single().onResume()
        assertTrue(shown(R.id.settings_push_slider_layout))
    }

    /**
     * Shared setup for both push-test cases. The test page must be opaque over settings.
     */
    private fun sendPushTest() {
        registered("token-0123456789")
        openSettings()
        click(R.id.settings_push_test_button)
        assertTrue(opaque<PushTestFragment>())
        // Clicked without idling, so the sending state checked next must appear synchronously on
        // the click.
        activity.findViewById<View>(R.id.settings_push_test_submit).performClick()
        assertTrue(shown(R.id.pushtest_request_sending))
    }

    @Test
    fun pushTestWaitsForItsPushAndSucceeds() {
        sendPushTest()
        // Waits until the app shows that it is waiting for the test push.
        BackendFixture.idleUntil { shown(R.id.pushtest_waiting) }
        assertTrue(shown(R.id.pushtest_request_success) && shown(R.id.pushtest_countdown_waiting))
        // The push-test request must carry the registered token.
        assertTrue(backend.posted("/v1/pushtest").single().contains("token-0123456789"))
        // A push-test payload signed with the stub key, whose test id t1 must come back in the
        // result report.
        val payload = PushPayloads.fromPem(Paths.get("stubs/backend/keys/alertswiss_app.key.pem")).pushTest("t1")
        Robolectric.setupService(PushService::class.java)
            .onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("isPushTest" to "true", "payload" to payload)).build())
        shadowOf(Looper.getMainLooper()).idle()
        // The waiting view must be gone once the push has arrived.
        assertTrue(shown(R.id.pushtest_lasttry_success) && shown(R.id.pushtest_countdown_success) && !shown(R.id.pushtest_waiting))
        // The app reports the outcome to /v1/pushtest/result with the test id.
        BackendFixture.idleUntil { backend.posted("/v1/pushtest/result").isNotEmpty() }
        assertTrue(backend.posted("/v1/pushtest/result").single().contains("t1"))
    }

    @Test
    fun pushTestShowsAnErrorWhenTheBackendFails() {
        // With the backend stopped, the push-test request cannot succeed.
        backend.stop()
        sendPushTest()
        BackendFixture.idleUntil { shown(R.id.pushtest_lasttry_error_request) }
        // After the error, the submit button is shown again and the waiting view is not.
        assertTrue(shown(R.id.settings_push_test_submit) && !shown(R.id.pushtest_waiting))
    }

    @Test
    fun imprintShowsTheBundlesPage() {
        FcmFixture.holdToken(app, "token-0123456789")
        openSettings()
        click(R.id.settings_help_imprint)
        // Both fragments must be opaque, and the settings imprint entry must be hidden under the
        // info page.
        assertTrue(opaque<SettingsFragment>() && opaque<InfoFragment>() && !shown(R.id.settings_help_imprint))
        val webView = activity.findViewById<WebView>(R.id.info_webview)
        // The page is loaded asynchronously, so the test waits until the WebView has received its
        // HTML.
        BackendFixture.idleUntil { shadowOf(webView).lastLoadDataWithBaseURL != null }
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("<h1>Impressum</h1>") &&
            html.contains("Version: 3456789 / 2.13.0 / " + DataManagerProvider.getDataManager(app).versionsString()))
    }

    @Test
    fun aLinkNoAppOpensLeavesTheEmergencyNumbersShown() {
        registered("token")
        openSettings()
        click(R.id.settings_help_emergency_numbers)
        val webView = activity.findViewById<WebView>(R.id.info_webview)
        // checkActivities(true) makes starting an intent that no activity resolves throw, and no
        // handler is registered for tel: links.
        shadowOf(app).checkActivities(true)
        @Suppress("DEPRECATION")
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, "tel:117"))
        shadowOf(Looper.getMainLooper()).idle()
        // The info page stays shown after the failed start.
        assertTrue(shown(R.id.info_webview))
    }
}
