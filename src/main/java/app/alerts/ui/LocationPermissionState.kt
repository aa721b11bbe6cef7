package app.alerts.ui

/**
 * Represents the current state of location permissions for the app.
 */
sealed class LocationPermissionState {
    /**
     * Foreground with false means only coarse location is granted.
     */
    data class Foreground(val hasFineLocationPermission: Boolean) : LocationPermissionState()
    data class Background(val hasFineLocationPermission: Boolean) : LocationPermissionState()
    data object None : LocationPermissionState()
}
