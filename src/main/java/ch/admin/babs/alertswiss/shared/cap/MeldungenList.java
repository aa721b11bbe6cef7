/*
 * Serializable container that splits messages into one country-wide list of MeldungOverview for
 * Switzerland and one list of CantonOverview, each holding its own entries. Both lists are stored
 * by reference, with no copies or null checks.
 */
package ch.admin.babs.alertswiss.shared.cap;

import java.io.Serializable;
import java.util.ArrayList;

public final class MeldungenList implements Serializable {
    
    public MeldungenList(
        ArrayList<MeldungOverview> switzerland,
        ArrayList<CantonOverview> cantons)
    {
        this.switzerland = switzerland;
        this.cantons = cantons;
    }

    public ArrayList<CantonOverview> getCantons() {
        return cantons;
    }

    public ArrayList<MeldungOverview> getSwitzerland() {
        return switzerland;
    }

    public void setCantons(ArrayList<CantonOverview> cantons) {
        this.cantons = cantons;
    }

    public void setSwitzerland(ArrayList<MeldungOverview> switzerland) {
        this.switzerland = switzerland;
    }

    @Override
    public String toString() {
        // The lists print through their own toString, so CantonOverview output appears nested
        // inside.
        return "MeldungenList{" + "switzerland=" + switzerland + "," + "cantons=" + cantons + "}";
    }

    protected ArrayList<MeldungOverview> switzerland;

    protected ArrayList<CantonOverview> cantons;
}
