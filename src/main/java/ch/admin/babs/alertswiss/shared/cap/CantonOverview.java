/*
 * Mutable serializable value for one canton: the canton itself, the MeldungOverview entries that
 * belong to it and a flag requesting a special layout. The constructor and setters store
 * references as given, with no copies or null checks, so later changes to a passed list show
 * through here. toString prints all three fields.
 */
package ch.admin.babs.alertswiss.shared.cap;

import java.io.Serializable;
import java.util.ArrayList;

public final class CantonOverview implements Serializable {
    
    public CantonOverview(
        Canton canton,
        ArrayList<MeldungOverview> meldungen,
        boolean useSpecialLayout)
    {
        this.canton = canton;
        this.meldungen = meldungen;
        this.useSpecialLayout = useSpecialLayout;
    }

    public Canton getCanton() {
        return canton;
    }

    public ArrayList<MeldungOverview> getMeldungen() {
        return meldungen;
    }

    public boolean getUseSpecialLayout() {
        return useSpecialLayout;
    }

    public void setCanton(Canton canton) {
        this.canton = canton;
    }

    public void setMeldungen(ArrayList<MeldungOverview> meldungen) {
        this.meldungen = meldungen;
    }

    public void setUseSpecialLayout(boolean useSpecialLayout) {
        this.useSpecialLayout = useSpecialLayout;
    }

    @Override
    public String toString() {
        // The list is printed through its own toString, which includes each MeldungOverview's
        // string form.
        return "CantonOverview{" + "canton=" + canton + "," + "meldungen=" + meldungen + "," + "useSpecialLayout=" + useSpecialLayout + "}";
    }

    protected Canton canton;

    protected ArrayList<MeldungOverview> meldungen;

    protected boolean useSpecialLayout;
}
