package maps

import android.content.Context
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail
import ch.admin.babs.alertswiss.view.map.MeldungenSelectionCallback

/**
 * Overlay callbacks of a display-only warnings map (the blocking alarm dialog): icons come from
 * the context, taps select nothing.
 */
class MapConfig(context: Context) : MeldungenSelectionCallback(context) {

    override fun clickMeldungen(meldungen: ArrayList<MeldungDetail>, fromCluster: Boolean): Boolean = false

    override fun resetSelectedRegion(dimBackground: Boolean) = Unit
}
