/*
 * Persists emergency plans as Gson-serialised JSON files under the app's files directory, one file
 * per plan named identifier plus ".json". load and loadAll share read, which rejects any file
 * without a plan identifier. save writes to a temporary file and renames it over the target. save
 * and delete are synchronized on the class, so neither runs while the other is in progress.
 */
package app.storage;

import android.content.Context;
import android.util.Log;

import ch.admin.babs.alertswiss.model.Aldavia;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The emergency plans, one JSON file per plan in filesDir/aldavia, named by its identifier.
 */
public final class AldaviaStore {
    private static final String TAG = "AldaviaStore";
    private static final String FOLDER = "aldavia";
    private static final String SUFFIX = ".json";

    private AldaviaStore() {
    }

    /**
     * Creates the plan folder; called once by the Application.
     */
    public static void initialize(Context context) {
        folder(context).mkdirs();
    }

    private static File folder(Context context) {
        return new File(context.getFilesDir(), FOLDER);
    }

    private static File file(Context context, String identifier) {
        return new File(folder(context), identifier + SUFFIX);
    }

    public static Aldavia load(Context context, String identifier) throws IOException {
        // Throws IOException when the file is missing, unparseable, or lacks metadata.identifier.
        return read(file(context, identifier));
    }

    private static Aldavia read(File file) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Aldavia plan = new Gson().fromJson(reader, Aldavia.class);
            // Gson yields null for an empty file. A plan without metadata or an identifier is
            // rejected too, because save needs metadata.identifier to name the file.
            if (plan == null || plan.metadata == null || plan.metadata.identifier == null) {
                throw new IOException("No plan in " + file.getName());
            }
            return plan;
        } catch (JsonParseException e) {
            throw new IOException("Unreadable plan " + file.getName(), e);
        }
    }

    /**
     * All readable plans, oldest first. A file that cannot be read is left out.
     */
    public static Aldavia[] loadAll(Context context) throws IOException {
        File[] files = folder(context).listFiles((dir, name) -> name.endsWith(SUFFIX));
        // listFiles returns null when the folder does not exist or cannot be listed, and that
        // reads as having no plans.
        if (files == null) {
            return new Aldavia[0];
        }
        List<Aldavia> plans = new ArrayList<>();
        for (File f : files) {
            try {
                plans.add(read(f));
            } catch (IOException e) {
                Log.w(TAG, "Skipping plan file", e);
            }
        }
        Aldavia[] result = plans.toArray(new Aldavia[0]);
        // Plans are sorted by metadata.created in ascending order, so a plan created at 100 comes
        // before one created at 250.
        Arrays.sort(result, Comparator.comparingLong(p -> p.metadata.created));
        return result;
    }

    /**
     * Writes the plan. A new plan must not exist yet; an update needs its file, so a plan deleted
     * meanwhile is not written back by a late save.
     */
    public static synchronized void save(Context context, Aldavia plan, boolean isNew) throws IOException {
        File target = file(context, plan.metadata.identifier);
        // Two cases fail here: isNew true with an existing file, and isNew false with a missing
        // file. For example, saving an update after delete removed the file gives "Plan no longer
        // exists".
        if (isNew == target.exists()) {
            throw new IOException(isNew ? "Plan exists already" : "Plan no longer exists");
        }
        target.getParentFile().mkdirs();
        // A failed write leaves the existing plan file untouched. The temporary name ends in
        // ".json.tmp", so loadAll's ".json" filter does not pick it up.
        File temp = new File(target.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            new Gson().toJson(plan, writer);
        }
        // renameTo reports failure by returning false. The temporary file is then removed so it
        // does not linger.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Could not write " + target.getName());
        }
    }

    public static synchronized void delete(Context context, String identifier) {
        file(context, identifier).delete();
    }
}
