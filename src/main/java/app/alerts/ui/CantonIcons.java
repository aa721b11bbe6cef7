/*
 * Resolves a drawable resource id for a canton at runtime, from a resource named after its
 * identifier.
 */
package app.alerts.ui;

import android.content.Context;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.shared.cap.Canton;

public class CantonIcons {

    public static int getCantonIcon(Context context, Canton canton) {
        return getCantonIconId(context, canton.getIdentifier());
    }

    /**
     * An identifier equal to the localized current-location title gets the navigation icon; any
     * other identifier, for example "XY", looks up ic_canton_xy, and getIdentifier returns 0 when
     * no such drawable exists.
     */
    public static int getCantonIconId(Context context, String identifier) {
        if (identifier.equals(context.getString(R.string.settings_items_title_location))) {
            return R.drawable.ic_navigation;
        }
        return context.getResources().getIdentifier("ic_canton_" + identifier.toLowerCase(), "drawable", context.getPackageName());
    }
}
