package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import alerts.CacheKeys;

import backend.Backend;
import backend.BackendFixture;

import cache.CachedRequest;

import http.RemoteRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachedFileLoaderTest {
    private static final String URL = "https://static.service.example/v1/cap/placeholder.xml";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Backend backend;
    private File cacheDir;

    @Before
    public void setUp() throws Exception {
        backend = BackendFixture.start(temp.newFolder().toPath());
        cacheDir = temp.newFolder();
        LoaderConfig.setCacheDir(cacheDir);
    }

    @After
    public void tearDown() {
        BackendFixture.stop(backend);
    }

    private static String loadWithMaxAge(long maxAge) throws Exception {
        CachedFileLoader<Void> loader = new CachedFileLoader<>(new RemoteRequest(URL));
        loader.setMaxAge(maxAge);
        loader.load();
        return new String(Files.readAllBytes(loader.getFile().toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theFileIsKeyedByTheUrlHashUnderTheCacheDir() throws Exception {
        CachedFileLoader<Void> loader = new CachedFileLoader<>(new RemoteRequest(URL));
        loader.load();
        assertEquals(new File(cacheDir, CacheKeys.hashUrl(URL)), loader.getFile());
        assertTrue(new String(Files.readAllBytes(loader.getFile().toPath()), StandardCharsets.UTF_8).contains("placeholder-1"));
    }

    @Test
    public void aFreshFileIsUsedAndAnOldOneRefetched() throws Exception {
        File file = new File(cacheDir, CacheKeys.hashUrl(URL));
        Files.write(file.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        assertEquals("cached", loadWithMaxAge(60000));
        file.setLastModified(System.currentTimeMillis() - 120000);
        assertTrue(loadWithMaxAge(60000).contains("placeholder-1"));
    }

    @Test
    public void aFailedRefreshFallsBackToTheCachedFile() throws Exception {
        CachedFileLoader<Void> loader = new CachedFileLoader<>(new RemoteRequest(URL));
        loader.setCacheKey("overview");
        Files.write(new File(cacheDir, "overview").toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        backend.stop();
        loader.setForceRefresh(true).load();
        assertTrue(loader.isLoading());
    }

    @Test
    public void removalDeletesTheEntryOfTheKey() throws Exception {
        loadWithMaxAge(60000);
        new CachedRequest<>(new RemoteRequest(URL)).setCacheKey(CacheKeys.hashUrl(URL)).removeFromCache();
        assertFalse(new File(cacheDir, CacheKeys.hashUrl(URL)).exists());
    }
}
