package ch.admin.babs.alertswiss

import app.data.CapManagerProvider
import app.fragments.NewsFragment
import app.fragments.PreparednessFragment
import app.fragments.SettingsFragment
import backend.BackendFixture
import ch.admin.babs.alertswiss.onboarding.OnboardingActivity
import ch.admin.babs.alertswiss.view.TabbarView
import meldungen.MeldungenFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration

/** The app's start as Android does it: the launcher activity, first and later starts. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendFixture.start()

    @After
    fun stop() {
        BackendFixture.stop(backend)
    }

    @Test
    fun firstStartShowsTheOnboarding() {
        Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun laterStartShowsFourTabsEachOpensAndTheWarningsLoad() {
        app.getSharedPreferences("onboarding", 0).edit().putBoolean("completed", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabbar = activity.findViewById<TabbarView>(R.id.bottom_navigation)
        assertEquals(4, tabbar.childCount)
        val tabs = mapOf(R.id.tab_vorbereitung to PreparednessFragment::class.java, R.id.tab_news to NewsFragment::class.java,
            R.id.tab_settings to SettingsFragment::class.java, R.id.tab_meldungen to MeldungenFragment::class.java)
        for ((id, fragment) in tabs) {
            tabbar.setTabSelected(id)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(fragment, activity.supportFragmentManager.findFragmentById(R.id.main_frame_controller)!!.javaClass)
        }
        val end = System.currentTimeMillis() + 10_000
        val capManager = CapManagerProvider.getCapManager(app)
        while (capManager.homescreenContent().meldungen.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        assertTrue(capManager.homescreenContent().meldungen.any { it.identifier == "CH-ZH-2026-001" })
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        assertTrue(texts(activity.window.decorView).contains("Chemieunfall in Zürich-West"))
    }

    /** The texts on screen, views and Compose nodes alike. */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is RootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
