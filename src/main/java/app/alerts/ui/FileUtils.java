/*
 * Deletes a file or a whole directory tree depth-first, removing children before the directory
 * that holds them, and reports whether everything was removed.
 */
package app.alerts.ui;

import java.io.File;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class FileUtils {
    public static final FileUtils instance = new FileUtils();

    private FileUtils() {
    }

    public static final boolean deleteRecursively(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        boolean success = true;
        File[] files = file.listFiles();
        if (file.isDirectory() && files != null) {
            Iterator iterator = kotlin.jvm.internal.ArrayIteratorKt.iterator(files);
            while (iterator.hasNext()) {
                File f = (File) iterator.next();
                Intrinsics.checkNotNull(f);
                // The non-short-circuit & keeps deleting the remaining children after a failure;
                // the directory itself is then left in place and false is returned.
                success = success & deleteRecursively(f);
            }
        }
        if (success) {
            return file.delete();
        }

        return false;
    }
}
