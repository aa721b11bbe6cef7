/*
 * Drives checkForUpdates through three overviews in a single test and reads the dangers bundle
 * after each. First, versions whose MD5 is replaced keep the packaged bundle and create no bundle
 * folder. Next, overviews fetched while a backend with other keys is running change nothing. Last,
 * the backend with the packaged data installs the newer bundle with its images and its version.
 * The providers' singletons are dropped first, so the manager is built fresh against the test's
 * cache folder.
 */
package app.data

import alerts.RemoteObjectLoader
import app.data.DataManagerProvider.BundleType
import backend.Backend
import backend.BackendFixture
import ch.admin.babs.alertswiss.model.Gefahr
import ch.admin.babs.alertswiss.shared.data.BaseData
import com.google.gson.Gson
import http.RemoteRequest
import loader.LoaderConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Paths

/** Bundle updates as StatusMessageManager drives them: the signed overview, then checkForUpdates. */
@RunWith(RobolectricTestRunner::class)
class DataManagerProviderTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val backend = Backend.start(0, Paths.get("stubs/backend/data"))
    private var otherKeys: Backend? = null

    @After fun tearDown() {
        otherKeys?.stop()
        BackendFixture.stop(backend)
    }

    private fun serveFrom(server: Backend) = System.setProperty("alertswiss.baseUrl", server.baseUrl())

    /**
     * Reads the titles from whatever dangers file openBundleFile returns, so the assertions see
     * the bundle the app would use.
     */
    private fun dangers() = DataManagerProvider.openBundleFile(context, BundleType.dangers, "dangers.de.json").reader()
        .use { Gson().fromJson(it, Array<Gefahr>::class.java).map { d -> d.title } }

    @Test
    fun newerBundleReplacesThePackagedOneOnlyWhenMd5AndSignatureHold() {
        FreshProviders.reset()
        LoaderConfig.setCacheDir(context.cacheDir)
        serveFrom(backend)
        val overview = RemoteObjectLoader(context, RemoteRequest(OVERVIEW), BaseData::class.java).load()
        val manager = DataManagerProvider.getDataManager(context)
        val packaged = listOf("Hochwasser", "Stromausfall")

        // Each version keeps its other data, but its MD5 is replaced, so the check of the
        // downloaded files fails and nothing is installed.
        manager.checkForUpdates(BaseData(ArrayList(overview.versions.map { it.copy(md5 = "0".repeat(32)) })))
        assertEquals(packaged, dangers())
        assertNull(DataManagerProvider.getBundleFolder(context, BundleType.dangers))

        // The unchanged titles after the next call show that nothing is taken while this backend,
        // whose documents carry other signatures, is running.
        otherKeys = BackendFixture.start(tmp.newFolder().toPath())
        manager.checkForUpdates(overview)
        assertEquals(packaged, dangers())

        serveFrom(backend)
        manager.checkForUpdates(overview)
        // The newer bundle adds one danger after the packaged two.
        assertEquals(packaged + "Hitzewelle", dangers())
        assertEquals(listOf("hitze.png", "hochwasser.png", "stromausfall.png"),
            DataManagerProvider.getBundleFolder(context, BundleType.dangers).list()!!.filter { it.endsWith(".png") }.sorted())
        // Only the dangers entry is checked, and it must now report version 2.
        assertEquals(listOf("dangers 2"), manager.versionsString().split(", ").filter { it.startsWith("dangers") })
    }

    private companion object {
        const val OVERVIEW = "https://static.service.example/v1/metadata/metadata_overview.xml"
    }
}
