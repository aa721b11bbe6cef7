/*
 * Sorts the app's location grants into a LocationPermissionState and derives yes/no answers from
 * it. It also checks whether push, Google Play services and notifications together allow alerts,
 * and stores the user's GPS push choice in the user database. getLocationState is the single
 * source for the location helpers, so hasAnyLocationPermission and hasBackgroundLocation each
 * query the package manager again on every call. setGpsPushEnabled writes the database setting and
 * then passes the same flag to GpsPushNotifications, and wantsGpsPush reads the setting back. The
 * remaining helpers open system UI: the Play services resolution dialog and this app's settings
 * page.
 */
package app.alerts.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.data.UserDatabaseProvider
import app.push.GpsPushNotifications
import ch.admin.babs.alertswiss.push.PushService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object LocationPermissions {

    /** Returns the appropriate location permission string based on the Android version. */
    val locationPermissionName: String get() {
        // Below Q there is no separate background permission, so this returns fine location as the
        // permission that covers background use.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
    }

    /** Returns the current location permission state. */
    fun getLocationState(context: Context): LocationPermissionState {
        val hasFine = hasFineLocationPermission(context)
        val hasCoarse = hasCoarseLocationPermission(context)
        // Below Q background access follows fine access, so on those versions a fine grant yields
        // Background(true) and never Foreground(true).
        val hasBackground = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBackgroundLocationPermission(context)
        } else {
            hasFine  // For older versions
        }

        // The branches are tried in order, so background wins even without fine: on Q or later,
        // with background and coarse but no fine, the result is Background(false).
        return when {
            hasBackground -> LocationPermissionState.Background(hasFine)
            hasFine -> LocationPermissionState.Foreground(hasFineLocationPermission = true)
            hasCoarse -> LocationPermissionState.Foreground(hasFineLocationPermission = false)
            else -> LocationPermissionState.None
        }
    }

    fun hasFineLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasCoarseLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasBackgroundLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasAnyLocationPermission(context: Context): Boolean {
        // True for any Foreground or Background result, including the coarse-only
        // Foreground(false).
        return getLocationState(context) !is LocationPermissionState.None
    }

    fun hasBackgroundLocation(context: Context): Boolean {
        return getLocationState(context) is LocationPermissionState.Background
    }

    /** Updates the GPS push notification setting in the database. */
    fun updateWantsGpsPush(context: Context, wantsGpsPush: Boolean) {
        UserDatabaseProvider.getUserDatabase(context).run {
            // Copies the current settings and replaces only wantsGpsPush, so every other setting
            // is written back as it was read.
            updateUserSettings(userSettings().copy(wantsGpsPush = wantsGpsPush))
        }
    }

    /** Checks if all required permissions and settings are enabled. */
    fun canReceiveAlerts(context: Context): Boolean {
        // Short-circuits left to right, so the Play services and notification checks run only
        // after push is reported enabled.
        return isPushEnabled(context) &&
                isPlayServicesAvailable(context) &&
                isNotificationEnabled(context)
    }

    fun isNotificationEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun isPushEnabled(context: Context): Boolean {
        return PushStatus.isEnabled(PushService.getGcmToken(context))
    }

    fun isPlayServicesAvailable(context: Context): Boolean {
        // SERVICE_UPDATING counts as available, just like SUCCESS.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS ||
                GoogleApiAvailability
                    .getInstance()
                    .isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SERVICE_UPDATING
    }

    fun showPlayServicesErrorDialog(context: Context, fragmentActivity: FragmentActivity) {
        val availability = GoogleApiAvailability.getInstance()
        val errorCode = availability
            .isGooglePlayServicesAvailable(context)
        // Only errors the user can resolve get a dialog, and others show nothing. If
        // getErrorDialog returns null nothing is shown. A shown dialog cannot be cancelled, and it
        // uses request code 0.
        if (availability.isUserResolvableError(errorCode)) {
            availability
                .getErrorDialog(fragmentActivity, errorCode, 0)
                ?.apply {
                    setCancelable(false)
                    show()
                }
        }
    }

    fun openAppSettings(context: Context) {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The "package" scheme with this app's own package name opens this app's details page
            // in system settings.
            data = Uri.fromParts("package", context.packageName, null)
            context.startActivity(this)
        }
    }

    fun wantsGpsPush(context: Context): Boolean {
        return UserDatabaseProvider.getUserDatabase(context).userSettings().wantsGpsPush
    }

    fun setGpsPushEnabled(context: Context, enabled: Boolean) {
        // The database setting is written before background location is switched, and both receive
        // the same flag.
        LocationPermissions.updateWantsGpsPush(context, enabled)
        GpsPushNotifications.setBackgroundLocationEnabled(context, enabled)
    }
}
