package network;

import static org.junit.Assert.assertEquals;

import backend.Backend;
import backend.BackendFixture;

import http.RemoteRequest;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {
    private static final String IMAGE = "https://blog.service.example/v1/images/post-1.png?size=1";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theBaseUrlReplacesOnlySchemeHostAndPort() throws Exception {
        assertEquals(IMAGE, new RemoteRequest(IMAGE).getUrl().toString());
        Backend backend = BackendFixture.start(temp.newFolder().toPath());
        try {
            assertEquals(backend.baseUrl() + "/v1/images/post-1.png?size=1", new RemoteRequest(IMAGE).getUrl().toString());
            Request request = new Request.Builder().url(IMAGE).build();
            try (Response response = HttpClientFactory.INSTANCE.getClient().newCall(request).execute()) {
                assertEquals(200, response.code());
                assertEquals(69, response.body().bytes().length);
            }
        } finally {
            BackendFixture.stop(backend);
        }
    }
}
