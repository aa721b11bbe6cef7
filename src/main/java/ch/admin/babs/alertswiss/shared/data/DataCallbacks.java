/*
 * Abstract hooks for a data update: download a newer bundle, extract its zip into a folder, run
 * post-save work, and delete folders or temporary files.
 */
package ch.admin.babs.alertswiss.shared.data;

public abstract class DataCallbacks {

    public abstract void deleteFolder(String folder);

    public abstract void deleteTemporaryFile(String tempFile);

    public abstract DownloadedData downloadNewerVersion(DataBundle dataBundle);

    public abstract boolean extractZipAndSaveDataFile(DownloadedData data, String folderName);

    public abstract void postSave(String folderName);
}
