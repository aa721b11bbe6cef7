package app.util.device

import android.content.Context
import android.content.res.Configuration

/**
 * Tablet (smallest width 600 dp or more) or any device held in landscape.
 */
fun isTabletOrLandscape(context: Context): Boolean {
    val configuration = context.resources.configuration
    return configuration.smallestScreenWidthDp >= 600 ||
        configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
