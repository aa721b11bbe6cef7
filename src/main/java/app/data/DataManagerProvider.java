/*
 * Creates and holds the single DataManager that tracks versioned data bundles, and resolves where
 * each bundle's files are read from. When the manager reports "packaged", files come from the
 * assets under metadata/<bundle>; otherwise they come from a subfolder of filesDir/dataManager.
 * Its callbacks download a bundle to a temporary cache file through SignedXmlLoader, hash it with
 * MD5 and unzip it into the data folder. They also delete stale folders and reload the metadata
 * database after a save.
 */
package app.data;

import android.content.Context;

import ch.admin.babs.alertswiss.shared.cap.MetadataDatabase;
import ch.admin.babs.alertswiss.shared.data.BaseData;
import ch.admin.babs.alertswiss.shared.data.DataBundle;
import ch.admin.babs.alertswiss.shared.data.DataCallbacks;
import ch.admin.babs.alertswiss.shared.data.DataManager;
import ch.admin.babs.alertswiss.shared.data.DownloadedData;

import alerts.SignedXmlLoader;

import app.aldavia.form.BlogUrls;

import app.alerts.ui.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import http.RemoteRequest;
import com.google.gson.Gson;

public class DataManagerProvider {
    /**
     * Each name maps to a bundle id by replacing '_' with '-', so sharedlib_metadata_db becomes
     * "sharedlib-metadata-db", the form passed to currentFolderPath and used in asset paths.
     */
    public enum BundleType {
        sharedlib_metadata_db,
        dangers,
        information,
        pictograms
    }

    /**
     * Set only inside getDataManager, so getDataFolder returns null until that has run once;
     * getBundleFolder calls getDataManager first and so always sees it set.
     */
    private static File dataFolder;
    private static DataManager dataManager;

    static File getDataFolder() {
        return dataFolder;
    }
    static String md5(File file) throws IOException, NoSuchAlgorithmException {
        return computeMd5(file);
    }
    static void extractZip(File file, File folder) throws IOException {
        unzip(file, folder);
    }

    /**
     * Returns null when the asset cannot be opened or read; the exception is only printed.
     */
    public static BaseData readVersionMetadata(Context context) {
        BaseData baseData = null;

        try {
            try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("metadata/version.json"))) {
                baseData = new Gson().fromJson(reader, BaseData.class);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return baseData;
    }

    public static File getBundleFolder(Context context, BundleType bundleType) {
        String folder = getDataManager(context).currentFolderPath(bundleType.name().replace('_', '-'));

        // "packaged" means the bundle shipped in the assets is current; returning null sends
        // callers such as openBundleFile to the assets instead of the data folder.
        if (folder.equals("packaged")) {
            return null;
        }

        return new File(dataFolder, folder);
    }

    public static InputStream openBundleFile(Context context, BundleType bundleType, String fileName) throws IOException {
        File folder = getBundleFolder(context, bundleType);

        if (folder == null) {
            // For example, dangers with fileName "list.json" opens the asset
            // "metadata/dangers/list.json".
            return context.getAssets().open("metadata/" + bundleType.name().replace('_', '-') + "/" + fileName);
        } else {
            return new FileInputStream(new File(folder, fileName));
        }
    }

    public static synchronized DataManager getDataManager(Context applicationContext) {
        if (dataManager == null) {
            // The application context, not the caller's, is what the long-lived callbacks below
            // capture.
            Context context = applicationContext.getApplicationContext();
            BaseData baseData = readVersionMetadata(context);
            File dataManagerFolder = new File(applicationContext.getFilesDir(), "db");
            // Creates the db folder so the DataManager's database file has a parent directory.
            dataManagerFolder.mkdirs();
            File dataManagerData = new File(dataManagerFolder, "dataManager.db");

            dataFolder = new File(applicationContext.getFilesDir(), "dataManager");

            dataManager = DataManager.dataManager(baseData, dataManagerData.getPath(), new DataCallbacks() {
                @Override
                public void deleteFolder(String folder) {
                    FileUtils.deleteRecursively(new File(getDataFolder(), folder));
                }

                @Override
                public void deleteTemporaryFile(String file) {
                    FileUtils.deleteRecursively(new File(file));
                }

                @Override
                public DownloadedData downloadNewerVersion(DataBundle bundle) {
                    // A random UUID in the name keeps separate downloads from writing to the same
                    // temporary file.
                    File destinationFile = new File(context.getCacheDir(), "metadata_tmp_" + UUID.randomUUID().toString());
                    SignedXmlLoader loader = new SignedXmlLoader(context, new RemoteRequest(BlogUrls.bundleUrl(bundle.getBundle())), destinationFile);
                    String md5;
                    boolean err;

                    try {
                        loader.load();
                        md5 = md5(destinationFile);
                        err = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        md5 = "";
                        err = true;
                    }

                    return new DownloadedData(destinationFile.getPath(), md5, err);
                }

                @Override
                public boolean extractZipAndSaveDataFile(DownloadedData data, String folder) {
                    try {
                        // Returns false instead of throwing, so extraction failures, including a
                        // rejected entry, reach the DataManager as a result.
                        extractZip(new File(data.getFilePath()), new File(getDataFolder(), folder));
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                @Override
                public void postSave(String folder) {
                    MetadataDatabase metadataDatabase = MetadataDatabaseProvider.getMetadataDatabase(context);

                    // Re-resolves the file through getMetadataFile, which asks the DataManager for
                    // the current metadata bundle folder, rather than using the folder argument.
                    metadataDatabase.reloadDatabase(MetadataDatabaseProvider.getMetadataFile(context).getPath());
                }
            });
        }

        return dataManager;
    }

    private static String computeMd5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] byteArray = new byte[1024];
            int bytesCount;

            // Bytes are hashed in 1024-byte chunks until read reports the end of the stream with
            // -1.
            do {
                bytesCount = fis.read(byteArray);
                if (bytesCount > 0) {
                    digest.update(byteArray, 0, bytesCount);
                }
            } while (bytesCount != -1);
        }

        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 and dropping the first digit zero-pads each byte to two hex digits:
            // 0x0a becomes 266, then "10a", then "0a".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * Extracts every entry of the archive under folder, creating folders as needed, and throws
     * IOException for any entry whose canonical path leaves folder.
     */
    private static void unzip(File file, File folder) throws IOException {
        folder.mkdirs();

        ZipInputStream zis = null;

        try {
            FileInputStream fileInputStream = new FileInputStream(file);

            zis = new ZipInputStream(new BufferedInputStream(fileInputStream));

            int BUFFER = 8192;
            ZipEntry ze;
            String folderPath = folder.getCanonicalPath();

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                File entryFile = new File(folder, filename);

                // Reject entries that would end up outside the target folder
                String entryPath = entryFile.getCanonicalPath();
                // The separator suffix stops a sibling with a shared prefix from passing: with
                // folder /d/x, an entry resolving to /d/xy/f fails, and "../f" resolving to /d/f
                // fails too.
                if (!entryPath.equals(folderPath) && !entryPath.startsWith(folderPath + File.separator)) {
                    throw new IOException("Zip entry outside target folder: " + filename);
                }

                if (ze.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }

                // Parent folders are created because an archive may hold a file entry without
                // separate directory entries.
                entryFile.getParentFile().mkdirs();
                try (FileOutputStream outputStream = new FileOutputStream(entryFile)) {
                    int count;
                    byte[] bytes = new byte[BUFFER];

                    while ((count = zis.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, count);
                    }
                }
                zis.closeEntry();
            }

            zis.close();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }
}
