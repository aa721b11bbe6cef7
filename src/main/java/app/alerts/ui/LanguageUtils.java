/*
 * Returns the value of the localized language string resource for the given context.
 */
package app.alerts.ui;

import android.content.Context;

import ch.admin.babs.alertswiss.R;

public class LanguageUtils {

    public static String getLanguage(Context context) {
        return context.getString(R.string.language);
    }
}
