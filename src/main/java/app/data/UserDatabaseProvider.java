/*
 * Keeps one UserDatabase at filesDir/db/UserDatabase.sqlite, linked to the metadata database, and
 * rebuilds it when its language differs from the language resource.
 */
package app.data;

import android.content.Context;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.shared.user.UserDatabase;

import java.io.File;

/**
 * UserDatabase provider, singleton based.
 *
 */
public class UserDatabaseProvider {
    private static UserDatabase userDatabase;

    private static String getUserDatabasePath(Context context) {
        File folder = new File(context.getFilesDir(), "db");
        folder.mkdirs();
        File file = new File(folder, "UserDatabase.sqlite");

        return file.getAbsolutePath();
    }

    public static synchronized UserDatabase getUserDatabase(Context context) {
        if (userDatabase != null && !userDatabase.getLanguage().equalsIgnoreCase(context.getString(R.string.language)))
            userDatabase = null;
        if (userDatabase == null) {
            String userDatabasePath = getUserDatabasePath(context);

            userDatabase = UserDatabase.userDatabase(
                    userDatabasePath,
                    context.getString(R.string.language),
                    MetadataDatabaseProvider.getMetadataDatabase(context));
        }

        // The language is set upper-cased on every call, while creation passes it unchanged; the
        // case-insensitive check above keeps this from forcing a rebuild.
        userDatabase.setLanguage(context.getString(R.string.language).toUpperCase());
        return userDatabase;
    }
}
