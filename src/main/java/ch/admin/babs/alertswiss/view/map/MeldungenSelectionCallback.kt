package ch.admin.babs.alertswiss.view.map

import android.content.Context
import app.alerts.ui.MapTypeIconLoader
import ch.admin.babs.alertswiss.shared.cap.MeldungIcon
import ch.admin.babs.alertswiss.shared.map.MeldungenOverlayCallbacks
import io.openmobilemaps.mapscore.graphics.BitmapTextureHolder
import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface

/** Overlay callbacks of the warnings map; the icons of the warnings come from the app's icon set. */
abstract class MeldungenSelectionCallback(private val context: Context) : MeldungenOverlayCallbacks() {
    override fun meldungIcon(icon: MeldungIcon): TextureHolderInterface =
        BitmapTextureHolder(MapTypeIconLoader(context).loadIcon(context, icon, false))
}
