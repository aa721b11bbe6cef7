/*
 * Loads signed documents and checksummed images the way the app does. The overview from the
 * backend with the packaged data parses into BaseData. The fixture backend's overview, signed with
 * other keys, fails verification. An image loads only when its SHA checksum matches. Each test
 * points the loader cache at a new temporary folder and stops its backend afterwards.
 */
package alerts

import app.aldavia.form.BlogUrls
import backend.Backend
import backend.BackendFixture
import ch.admin.babs.alertswiss.shared.data.BaseData
import ch.admin.babs.alertswiss.shared.signing.ShaChecksum
import http.RemoteRequest
import loader.LoaderConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class SignedLoadersTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    /**
     * A fresh, empty cache for each test, so no file downloaded in an earlier test can answer this
     * one's request.
     */
    @Before fun setUp() = LoaderConfig.setCacheDir(tmp.newFolder())

    @After fun tearDown() = BackendFixture.stop(backend)

    private fun overview() = RemoteObjectLoader(context, RemoteRequest(OVERVIEW), BaseData::class.java).load()

    @Test
    fun verifiedPayloadIsParsedIntoItsClass() {
        backend = Backend.start(0, Paths.get("stubs/backend/data"))
        // Points the requests at this backend before overview() builds its RemoteRequest.
        System.setProperty("alertswiss.baseUrl", backend.baseUrl())
        // The dangers bundle must appear exactly once among the versions, or single throws.
        assertEquals(2, overview().versions.single { it.bundle == "dangers" }.bundleVersion)
    }

    @Test
    fun documentSignedWithOtherKeysFails() {
        backend = BackendFixture.start(tmp.newFolder().toPath())
        assertThrows(RemoteObjectLoader.VerificationException::class.java) { overview() }
    }

    @Test
    fun imageWhoseShaDiffersIsRefused() {
        backend = BackendFixture.start(tmp.newFolder().toPath())
        // The digest 01-alarm-zh.xml gives for its image.
        val sha = "d01c8bef921cdf53e3d3311e97d72e4758332879552d781caeff485de2b7199d"
        fun load(checksum: String) = ShaVerifiedBitmapLoader(BlogUrls.baseUrl(), "zh-rauch", ShaChecksum(checksum), "png").load()
        // A width of 2 shows that the served image was decoded into a bitmap.
        assertEquals(2, load(sha).width)
        // The reversed digest no longer matches, so the load ends in an IOException with this
        // message instead of a bitmap.
        assertEquals("Sha Checksum does not match", assertThrows(IOException::class.java) { load(sha.reversed()) }.message)
    }

    private companion object {
        const val OVERVIEW = "https://static.service.example/v1/metadata/metadata_overview.xml"
    }
}
