package loader;

import alerts.CacheKeys;

import errors.CoroutineSuspension;

import http.Request;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Downloads a request into a cache file under {@link LoaderConfig#getCacheDir()}, named by its
 * cache key (by default the hash of the URL). A cached file younger than the max age is used
 * without a download; when a download fails, an existing cached file is used instead and
 * {@link #isLoading()} stays true.
 */
public class CachedFileLoader<T> extends FileDownloadLoader<T> {
    private String cacheKey;
    private long maxAge = getDefaultOptions().getMaxAge();
    private boolean forceRefresh;
    private boolean useCache = true;
    private volatile boolean loading;

    public CachedFileLoader(Request request) {
        super(request, null);
        this.cacheKey = CacheKeys.hashUrl(request.getOriginalUrl());
    }

    public CachedFileLoader<T> setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return this;
    }

    public CachedFileLoader<T> setMaxAge(long maxAgeMillis) {
        this.maxAge = maxAgeMillis;
        return this;
    }

    /**
     * Downloads even when the cached file is younger than the max age.
     */
    public CachedFileLoader<T> setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        return this;
    }

    /**
     * Whether a cached file may be used at all.
     */
    public CachedFileLoader<T> setUseCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }

    @Override
    public File getFile() {
        return new File(LoaderConfig.getCacheDir(), cacheKey);
    }

    /**
     * True while a download runs, and after a load that had to fall back to the cached file.
     */
    public boolean isLoading() {
        return loading;
    }

    public boolean removeFromCache() {
        return getFile().delete();
    }

    @Override
    public T load() throws IOException, CoroutineSuspension {
        File file = getFile();
        boolean cached = useCache && file.exists();
        if (cached && !forceRefresh && System.currentTimeMillis() - file.lastModified() <= maxAge) {
            return null;
        }
        loading = true;
        try {
            download(file);
            loading = false;
            trimCache(file);
        } catch (IOException e) {
            if (!cached) {
                loading = false;
                throw e;
            }
        }
        return null;
    }

    /**
     * Deletes the least recently written files until the cache fits {@link LoaderConfig#getCacheSize()}.
     */
    private static void trimCache(File keep) {
        File[] files = LoaderConfig.getCacheDir().listFiles(File::isFile);
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > LoaderConfig.getCacheSize(); i++) {
            if (!files[i].equals(keep)) {
                total -= files[i].length();
                files[i].delete();
            }
        }
    }
}
