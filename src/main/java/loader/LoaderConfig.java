package loader;

import java.io.File;

/**
 * Where loaders keep their cache files, and how large that cache may grow.
 */
public final class LoaderConfig {
    private static File cacheDir = new File(System.getProperty("java.io.tmpdir"), "loader-cache");
    private static long cacheSize = 100L * 1024 * 1024;

    private LoaderConfig() {
    }

    public static synchronized void setCacheDir(File dir) {
        cacheDir = dir;
    }

    public static synchronized File getCacheDir() {
        return cacheDir;
    }

    public static synchronized void setCacheSize(long bytes) {
        cacheSize = bytes;
    }

    public static synchronized long getCacheSize() {
        return cacheSize;
    }
}
