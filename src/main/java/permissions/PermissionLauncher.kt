package permissions

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks for one runtime permission from a fragment. Must be created before the fragment is created
 * (as a property), because it registers for the activity result.
 */
class PermissionLauncher internal constructor(
    private val fragment: Fragment,
    private val permission: String,
    private val callback: Callback,
) {

    interface Callback {
        /** The request ended; granted tells whether the permission is now held. */
        fun onPermissionResult(granted: Boolean)

        /** The system will no longer ask; intent opens the app's settings page. */
        fun onSettingsRequired(intent: Intent)
    }

    private val launcher: ActivityResultLauncher<String> =
        fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted && !fragment.shouldShowRequestPermissionRationale(permission)) {
                callback.onSettingsRequired(settingsIntent())
            }
            callback.onPermissionResult(granted)
        }

    fun launch() {
        // Notifications need no runtime permission before Android 13.
        if (permission == Manifest.permission.POST_NOTIFICATIONS &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        ) {
            callback.onPermissionResult(true)
            return
        }
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            callback.onPermissionResult(true)
            return
        }
        launcher.launch(permission)
    }

    private fun settingsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", fragment.requireContext().packageName, null))
}

object PermissionLauncherFactory {
    @JvmStatic
    fun create(fragment: Fragment, permission: String, callback: PermissionLauncher.Callback): PermissionLauncher =
        PermissionLauncher(fragment, permission, callback)
}
