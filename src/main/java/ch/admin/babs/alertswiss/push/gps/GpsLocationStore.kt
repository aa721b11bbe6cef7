/*
 * Keeps one latitude/longitude pair as a comma-joined string in the "gpslocation" preferences;
 * saveLocation writes it, or clears it when given null, and loadLocation turns it back into
 * floats.
 */
package ch.admin.babs.alertswiss.push.gps

import android.content.Context

class GpsLocationStore {
    companion object {
        private const val prefsFileName = "gpslocation"
        private const val locationKey = "reglatlon"

        fun loadLocation(context: Context): Pair<Float, Float>? {
            val stored: String? = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
                .getString(locationKey, null)

            // The text is split at the comma, with the first part read as latitude and the last as
            // longitude; null is returned when nothing was saved.
            if (stored != null) {
                return Pair(
                    stored.split(",").first()
                        .toFloat(),
                    stored.split(",").last().toFloat()
                )
            }
            return null
        }

        fun saveLocation(context: Context, location: Pair<Float, Float>?) {
            context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit()
                .putString(
                    locationKey,
                    if (location != null) "${location.first} , ${location.second}" else null
                ).apply()
        }
    }
}
