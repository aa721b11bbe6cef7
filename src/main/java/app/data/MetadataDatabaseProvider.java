/*
 * Resolves the metadata database file and keeps one MetadataDatabase for the current language. A
 * downloaded bundle's file is read in place. The packaged one is copied from the assets to
 * filesDir/tmpDB, and the copied bundle version is recorded in "DBPrefs" so the copy is redone
 * only when that version changes. getMetadataDatabase rebuilds its instance when the stored
 * language no longer matches the language resource.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.shared.cap.MetadataDatabase;
import ch.admin.babs.alertswiss.shared.data.BaseData;
import ch.admin.babs.alertswiss.shared.data.DataBundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.alerts.ui.StreamUtils;

/**
 * Provides metadata database and the related metadata version, singleton based.
 *
 */
public class MetadataDatabaseProvider {
    private static MetadataDatabase metadataDatabase;

    public static File getMetadataFile(Context context) {
        File folder = DataManagerProvider.getBundleFolder(context, DataManagerProvider.BundleType.sharedlib_metadata_db);
        File metadataFile;

        if (folder == null) {
            SharedPreferences preferences = context.getSharedPreferences("DBPrefs", Context.MODE_PRIVATE);
            BaseData metadataManifest = DataManagerProvider.readVersionMetadata(context);
            // Stays 0 if the manifest lists no metadata bundle; the stored default of -1 still
            // differs from 0, so the first run copies.
            int version = 0;

            for (DataBundle bundle : metadataManifest.getVersions()) {
                if (bundle.getBundle().equals(DataManagerProvider.BundleType.sharedlib_metadata_db.name().replace('_', '-'))) {
                    version = bundle.getBundleVersion();
                    break;
                }
            }

            metadataFile = new File(context.getFilesDir(), "tmpDB");

            if (preferences.getInt("version", -1) != version) {
                try {
                    metadataFile.getParentFile().mkdirs();
                    // Copied beside the file and renamed over it, so a failed copy leaves no partial
                    // database where the previous one was.
                    File partFile = new File(metadataFile.getPath() + ".part");
                    try (InputStream in = DataManagerProvider.openBundleFile(context, DataManagerProvider.BundleType.sharedlib_metadata_db, "metadata.db");
                         FileOutputStream out = new FileOutputStream(partFile)) {
                        StreamUtils.copyStream(in, out);
                    }
                    // renameTo reports failure by returning false, so that case is turned into an
                    // exception to skip recording the version.
                    if (!partFile.renameTo(metadataFile)) {
                        throw new IOException("Could not replace " + metadataFile.getName());
                    }
                    // The version is saved only after the rename succeeds; on any failure it stays
                    // unchanged, so the next call tries the copy again.
                    preferences.edit().putInt("version", version).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            metadataFile = new File(folder, "metadata.db");
        }

        return metadataFile;
    }

    public static MetadataDatabase getMetadataDatabase(Context context) {
        // A cached instance whose language differs, compared case-insensitively, is dropped and
        // rebuilt.
        if (metadataDatabase != null && !metadataDatabase.getLanguage().equalsIgnoreCase(context.getString(R.string.language)))
            metadataDatabase = null;
        if (metadataDatabase == null) {
            File metadataFile = getMetadataFile(context);

            metadataDatabase = MetadataDatabase.metadataDatabase(metadataFile.getPath(), context.getString(R.string.language));
        }

        metadataDatabase.setLanguage(context.getString(R.string.language));
        return metadataDatabase;
    }
}
