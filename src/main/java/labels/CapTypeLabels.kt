/*
 * Maps a warning type to the string resource of its singular label; the when has no else branch,
 * so it must cover every CapType value.
 */
package labels

import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.shared.cap.CapType

/** The singular label of each warning type. */
object CapTypeLabels {
    @JvmStatic
    fun titleRes(type: CapType): Int = when (type) {
        CapType.INFORMATION -> R.string.information_singular
        CapType.WARNING -> R.string.warnung_singular
        CapType.ALARM -> R.string.alarm_singular
        CapType.SYSTEM_TEST -> R.string.systemtest_singular
    }
}
