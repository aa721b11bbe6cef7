/*
 * Checks that sending the statistics of a CapUpdateResult makes a POST to the backend's stats
 * path. The post must carry the statistics as JSON, a User-Agent and a JSON content type. Each
 * test starts its own fixture backend over a fresh temporary folder and stops it afterwards.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import backend.Backend;
import backend.BackendFixture;

import ch.admin.babs.alertswiss.shared.cap.CapUpdateResult;
import ch.admin.babs.alertswiss.shared.cap.CapUpdateResultType;
import ch.admin.babs.alertswiss.shared.cap.StatisticModel;
import ch.admin.babs.alertswiss.shared.cap.StatisticsRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapUpdateResultHelperTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendFixture.start(temp.newFolder().toPath());
    }

    @After
    public void tearDown() {
        BackendFixture.stop(backend);
    }

    @Test
    public void statisticsArePostedAsJsonWithTheUserAgent() throws Exception {
        StatisticsRequest statistics = new StatisticsRequest(new ArrayList<>(Collections.singletonList(new StatisticModel("RECEIVED", "cap-1"))));
        // The result type is simply the enum's first constant; the assertions look only at what
        // reaches the backend.
        CapUpdateResultHelper.sendStatistics(new CapUpdateResult(CapUpdateResultType.values()[0], statistics, null));
        // The test waits until the backend has recorded the post, rather than assuming
        // sendStatistics finished it before returning.
        BackendFixture.idleUntil(() -> !backend.posted("/v1/stats").isEmpty());
        assertEquals("{\"statistics\":[{\"statisticType\":\"RECEIVED\",\"reference\":\"cap-1\"}]}", backend.posted("/v1/stats").get(0));
        // Package, app version, platform and SDK level are joined by semicolons, and the last
        // field follows the SDK level that Robolectric emulates.
        assertEquals("org.example.warnapp;2.13.0;Android;" + Build.VERSION.SDK_INT, backend.postedHeader("/v1/stats", "User-Agent").get(0));
        // Only the prefix is checked, so a charset parameter after the media type is allowed.
        assertTrue(backend.postedHeader("/v1/stats", "Content-Type").get(0).startsWith("application/json"));
    }
}
