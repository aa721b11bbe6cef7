package theme

import android.graphics.Color
import ch.admin.babs.alertswiss.shared.cap.CapType
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail
import ch.admin.babs.alertswiss.shared.cap.MeldungOverview
import ch.admin.babs.alertswiss.shared.map.WarnColorHelper

/** Text colour (ARGB) of a warning: its type's font colour, green for an all-clear. */
object MeldungColors {
    @JvmStatic
    fun colorOf(meldung: MeldungDetail): Int = fontColor(meldung.type, meldung.isEntwarnung)

    @JvmStatic
    fun contentColor(meldung: MeldungOverview): Int = fontColor(meldung.type, meldung.isEntwarnung)

    private fun fontColor(type: CapType, isEntwarnung: Boolean) = Color.parseColor(
        if (isEntwarnung) WarnColorHelper.noWarningFontColorHex() else WarnColorHelper.fontColorForWarnTypeHex(type)
    )
}

/** Colours of the meeting-point detail. */
object Colors {
    val addressTextColor = androidx.compose.ui.graphics.Color(0xFF4A4A4A)
    val cantonTagBackground = androidx.compose.ui.graphics.Color(0xFFEDEDED)
}
