package ch.admin.babs.alertswiss.shared.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/**
 * DataManager keeping, per bundle, its version and folder in SQLite at [path]. The folder is
 * [PACKAGED] while the app's own copy (assets) is current, else a folder the callbacks extracted.
 */
internal class SqliteDataManager(
    packaged: BaseData,
    path: String,
    private val callbacks: DataCallbacks,
) : DataManager() {

    private class Current(val version: Int, val folder: String)

    private val db = SQLiteDatabase.openOrCreateDatabase(path, null).apply {
        execSQL("CREATE TABLE IF NOT EXISTS bundle (bundle TEXT PRIMARY KEY, version INTEGER NOT NULL, folder TEXT NOT NULL)")
    }

    init {
        // A bundle the app ships in the same or a newer version than the downloaded one replaces it.
        for (bundle in packaged.versions) {
            val current = current(bundle.bundle)
            if (current == null || current.version <= bundle.bundleVersion) {
                save(bundle.bundle, bundle.bundleVersion, PACKAGED)
                if (current != null && current.folder != PACKAGED) {
                    callbacks.deleteFolder(current.folder)
                }
            }
        }
    }

    /**
     * For each bundle the app knows in a newer version: download, check the MD5, extract into a
     * new folder, switch to it and drop the old folder. Any failure keeps the current bundle.
     */
    @Synchronized
    override fun checkForUpdates(downloadedBaseData: BaseData) {
        for (bundle in downloadedBaseData.versions) {
            val current = current(bundle.bundle) ?: continue
            if (current.version >= bundle.bundleVersion) {
                continue
            }
            val data = callbacks.downloadNewerVersion(bundle)
            if (!data.hasDownloadError && data.md5Data.equals(bundle.md5, ignoreCase = true)) {
                val folder = "${bundle.bundle}-${bundle.bundleVersion}"
                if (callbacks.extractZipAndSaveDataFile(data, folder)) {
                    save(bundle.bundle, bundle.bundleVersion, folder)
                    if (current.folder != PACKAGED) {
                        callbacks.deleteFolder(current.folder)
                    }
                    callbacks.postSave(folder)
                } else {
                    callbacks.deleteFolder(folder)
                }
            }
            callbacks.deleteTemporaryFile(data.filePath)
        }
    }

    override fun currentFolderPath(bundle: String): String = current(bundle)?.folder ?: PACKAGED

    /** For example "dangers 1, information 2, pictograms 1". */
    override fun versionsString(): String {
        val versions = ArrayList<String>()
        db.rawQuery("SELECT bundle, version FROM bundle ORDER BY bundle", null).use { c ->
            while (c.moveToNext()) {
                versions.add("${c.getString(0)} ${c.getInt(1)}")
            }
        }
        return versions.joinToString(", ")
    }

    private fun current(bundle: String): Current? =
        db.rawQuery("SELECT version, folder FROM bundle WHERE bundle = ?", arrayOf(bundle)).use { c ->
            if (c.moveToFirst()) Current(c.getInt(0), c.getString(1)) else null
        }

    private fun save(bundle: String, version: Int, folder: String) {
        val values = ContentValues().apply {
            put("bundle", bundle)
            put("version", version)
            put("folder", folder)
        }
        db.insertWithOnConflict("bundle", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private companion object {
        const val PACKAGED = "packaged"
    }
}
