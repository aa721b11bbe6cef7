/*
 * Runs a warnings refresh through StatusMessageManager against a backend with the packaged data,
 * and checks what it leaves behind: the home list's warnings, a posted RECEIVED statistic and the
 * heartbeat state. refresh() registers its listeners, starts the manager and waits until a message
 * or an error arrives. It then cancels the next scheduled refresh and rethrows any error, so a
 * failed load fails the test. JUnit builds a new instance for each test, so each test gets its own
 * backend.
 */
package alerts

import app.data.CapManagerProvider
import backend.Backend
import backend.BackendFixture
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.model.StatusMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Paths

/** The warnings refresh as the app runs it, against the replacement backend and its own keys. */
@RunWith(RobolectricTestRunner::class)
class StatusMessageManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The base URL is set as the field is built, before any manager in the test is created.
     */
    private val backend = Backend.start(0, Paths.get("stubs/backend/data"))
        .also { System.setProperty("alertswiss.baseUrl", it.baseUrl()) }
    private var refreshed = 0

    @After
    fun tearDown() = BackendFixture.stop(backend)

    private fun refresh(): StatusMessage {
        var message: StatusMessage? = null
        var error: Exception? = null
        val manager = StatusMessageManager(context)
        manager.setStateListener(object : StatusMessageManager.StateListener {
            override fun onError(exception: Exception, hasPreviousData: Boolean, lastUpdated: Long) { error = exception }
            override fun onStateChanged(loadState: LoadState, lastUpdated: Long) {}
            override fun onStatusMessage(statusMessage: StatusMessage) { message = statusMessage }
        })
        manager.addRefreshListener { refreshed++ }
        manager.start()
        BackendFixture.idleUntil { message != null || error != null }
        // Keeps the manager from refreshing again on its schedule once the test has its result.
        manager.cancelScheduledRefresh()
        error?.let { throw it }
        return message!!
    }

    @Test
    fun aRefreshFillsTheHomeListAndPostsStatistics() {
        val message = refresh()
        assertFalse(message.isHeartbeatFailed)
        // A single refresh must call the refresh listener exactly once.
        assertEquals(1, refreshed)
        val home = CapManagerProvider.getCapManager(context).homescreenContent().meldungen.map { it.identifier }
        assertEquals(setOf("CH-ZH-2026-001", "CH-BE-2026-002", "CH-LU-2026-001", "CH-AG-2026-002", "CH-CH-2026-001"), home.toSet())
        // Statistics can reach the backend after the message, so the test waits for them on their
        // own.
        BackendFixture.idleUntil { backend.posted("/v1/stats").isNotEmpty() }
        assertTrue(backend.posted("/v1/stats")[0].contains("{\"statisticType\":\"RECEIVED\",\"reference\":\"CH-ZH-2026-001\"}"))
    }

    @Test
    fun aStaleHeartbeatGivesTheFailureMessage() {
        // 3,600,000 ms is one hour; the test expects a heartbeat that old to count as failed.
        backend.setHeartbeatAge(3_600_000)
        val message = refresh()
        assertTrue(message.isHeartbeatFailed)
        assertEquals(context.getString(R.string.polyalert_fail_text), message.message)
    }
}
