package app.settings

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import app.util.device.isTabletOrLandscape

/**
 * Whether sheets open expanded: on tablets and in landscape, where the sheet sits beside the map.
 */
object SettingsCheck {
    fun isEnabled(context: Context): Boolean = isTabletOrLandscape(context)

    /** Calls back with the new value whenever the configuration of context changes. */
    fun observe(context: Context, callback: (Boolean) -> Unit) {
        context.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) = callback(isEnabled(context))

            override fun onLowMemory() = Unit
        })
    }
}
