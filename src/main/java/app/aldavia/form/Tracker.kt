package app.aldavia.form

import android.content.Context
import android.util.Log
import app.alerts.ui.EventLogger

/**
 * Usage tracking of screens and events. No analytics service is bundled: screens go to the log,
 * events to the app's event sink (EventLogger).
 */
object Tracker {

    private const val TAG = "Tracker"

    private var initialized = false

    @JvmStatic
    fun initialize(context: Context) {
        initialized = true
    }

    /** A screen was shown; name is its path, e.g. "Meldungen/Karte". */
    @JvmStatic
    fun trackScreen(name: String) {
        if (initialized) Log.d(TAG, "screen $name")
    }

    @JvmStatic
    @JvmOverloads
    fun trackEvent(category: String, action: String, name: String? = null) {
        if (initialized) EventLogger.logEvent(action, category)
    }
}
