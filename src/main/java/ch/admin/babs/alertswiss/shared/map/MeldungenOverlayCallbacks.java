package ch.admin.babs.alertswiss.shared.map;

import ch.admin.babs.alertswiss.shared.cap.MeldungDetail;
import ch.admin.babs.alertswiss.shared.cap.MeldungIcon;

import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface;

import java.util.ArrayList;

public abstract class MeldungenOverlayCallbacks {

    /**
     * Returns whether the click was handled; success is passed through as the caller reports it.
     */
    public abstract boolean clickMeldungen(ArrayList<MeldungDetail> meldungDetails, boolean success);

    public abstract TextureHolderInterface meldungIcon(MeldungIcon icon);

    public abstract void resetSelectedRegion(boolean success);
}
