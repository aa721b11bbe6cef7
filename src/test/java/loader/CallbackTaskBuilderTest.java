package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import backend.Backend;
import backend.BackendFixture;

import http.RemoteRequest;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackTaskBuilderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendFixture.start(temp.newFolder().toPath());
        LoaderConfig.setCacheDir(temp.newFolder());
    }

    @After
    public void tearDown() {
        BackendFixture.stop(backend);
    }

    @Test
    public void successArrivesOnTheMainThreadWithTheLoader() throws Exception {
        CachedFileLoader<Void> loader = new CachedFileLoader<>(new RemoteRequest("https://static.service.example/v1/cap/placeholder.xml"));
        AtomicReference<Object> delivered = new AtomicReference<>();
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        new CallbackTaskBuilder<Void>()
                .onSuccess((result, l) -> {
                    onMain.set(Looper.getMainLooper().isCurrentThread());
                    delivered.set(l);
                })
                .execute(loader);
        BackendFixture.idleUntil(() -> delivered.get() != null);
        assertTrue(onMain.get());
        assertEquals(loader, delivered.get());
        assertTrue(loader.getFile().length() > 0);
    }

    @Test
    public void aFailedLoadReachesOnlyTheErrorCallback() throws Exception {
        AtomicReference<Exception> error = new AtomicReference<>();
        AtomicReference<Object> success = new AtomicReference<>();
        new CallbackTaskBuilder<Void>()
                .onSuccess((result, l) -> success.set(l))
                .onError(error::set)
                .execute(new CachedFileLoader<>(new RemoteRequest("https://static.service.example/v1/cap/missing.xml")));
        BackendFixture.idleUntil(() -> error.get() != null);
        assertTrue(error.get().getMessage().contains("404"));
        assertNull(success.get());
    }

    @Test
    public void aCancelledLoadDeliversNothing() throws Exception {
        CachedFileLoader<Void> loader = new CachedFileLoader<>(new RemoteRequest("https://static.service.example/v1/cap/placeholder.xml"));
        AtomicReference<Object> any = new AtomicReference<>();
        new CallbackTaskBuilder<Void>()
                .onSuccess((result, l) -> any.set(l))
                .onError(any::set)
                .execute(loader);
        loader.getSignal().cancel();
        Thread.sleep(500);
        BackendFixture.idleUntil(() -> true);
        assertNull(any.get());
    }
}
