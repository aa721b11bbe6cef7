/*
 * Tests of the CapManager that CapManagerProvider returns, fed with sample CAP files that
 * XmlSigner signs with a PEM key. Each test loads files through load, which first names the wanted
 * URLs with meldungenToLoad and then hands the signed XML to updateCapFiles. The tests then read
 * the detail, homescreen, push and alarm views. The manager is cleared with invalidateAllData when
 * the test instance is built, so no earlier data shows up.
 */
package ch.admin.babs.alertswiss.shared.cap

import app.data.CapManagerProvider
import backend.XmlSigner
import ch.admin.babs.alertswiss.shared.models.MeldungRequestModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Paths

/** The CAP samples of the replacement backend, signed with the polyalert key, through the app's CapManager. */
@RunWith(RobolectricTestRunner::class)
class CapManagerTest {
    /**
     * The key and sample paths are relative, so the tests must run with the project root as the
     * working directory.
     */
    private val signer = XmlSigner.fromPem(Paths.get("stubs/backend/keys/polyalert.key.pem"))
    /**
     * JUnit builds a new instance for each test method, so this clearing runs before every test.
     */
    private val m = CapManagerProvider.getCapManager(RuntimeEnvironment.getApplication()).also { it.invalidateAllData() }
    /**
     * A point that the ZH sample alarm reaches, as alarmsNearTheLocationUntilChecked expects.
     */
    private val zurich = Location(47.37, 8.54)

    /**
     * The same name must give the same URL in cap and in a MeldungRequestModel, so that a
     * requested URL matches a handed-over file.
     */
    private fun url(name: String) = "https://static.service.example/v1/cap/$name"

    /**
     * The text is signed as read from disk, so any change made after this call breaks its
     * signature.
     */
    private fun cap(name: String) = CapXml(signer.sign(File("stubs/backend/data/cap/$name").readText()), url(name))

    /** As StatusMessageLoader does: the overview names the files, then they are handed over. */
    private fun load(vararg caps: CapXml): CapUpdateResult {
        // The overview step comes first, as in StatusMessageLoader; the copies are needed because
        // both calls take an ArrayList.
        m.meldungenToLoad(ArrayList(caps.map { MeldungRequestModel(it.url) }))
        return m.updateCapFiles(ArrayList(caps.toList()), null)
    }

    @Test
    fun detailFieldsComeFromTheCapFile() {
        load(cap("01-alarm-zh.xml"))
        // The !! fails the test with a NullPointerException if the identifier was not stored.
        val d = m.meldungDetail("CH-ZH-2026-001")!!
        assertEquals(CapType.ALARM, d.type)
        assertEquals("Chemieunfall in Zürich-West", d.headline)
        assertEquals("Kantonspolizei Zürich", d.sender)
        assertEquals(listOf(Canton("ZH", "Zürich")), d.cantons)
        assertEquals(MeldungIcon("al_chemie", "al_generic"), d.icon)
        assertEquals(MeldungInstruction("P01", "Bleiben Sie im Haus."), d.instruction[0])
        assertEquals(listOf("https://www.example.ch/zh", "https://www.example.ch/chemie"), d.webUrls.map { it.url })
        assertEquals("zh-rauch.png", d.images[0].urlKey + "." + d.images[0].mimeType)
        // After setLanguage the same identifier is expected to give the French headline.
        m.setLanguage("fr")
        assertEquals("Accident chimique à Zurich-Ouest", m.meldungDetail("CH-ZH-2026-001")!!.headline)
        assertTrue(m.meldungDetail("CH-ZH-2026-001")!!.usesGoogleTranslationService)
    }

    @Test
    fun updateAndAllClearReplaceTheirPredecessors() {
        // The files are handed over out of order, with the update before its original and the
        // all-clear after its alarm. Each chain is still expected to end as one entry.
        load(cap("03-warnung-be-update.xml"), cap("02-warnung-be.xml"), cap("05-alarm-ag.xml"), cap("06-entwarnung-ag.xml"))
        val home = m.homescreenContent().meldungen
        assertEquals(listOf("CH-AG-2026-002", "CH-BE-2026-002"), home.map { it.identifier })
        assertTrue(home[0].isEntwarnung)
        // A push naming the original BE warning is expected to lead to its update.
        assertEquals("CH-BE-2026-002", m.meldungDetailFromPush("CH-BE-2026-001")!!.identifier)
    }

    @Test
    fun meldungenToLoadSkipsWhatIsKeptAndUnwantedTests() {
        // The text is changed after signing, so verification of this file fails.
        val tampered = cap("04-info-lu.xml").let { CapXml(it.xml.replace("Trinkwasser abkochen", "Entwarnung"), it.url) }
        assertEquals(CapUpdateResultType.VERIFY_ERROR, load(cap("02-warnung-be.xml"), tampered).result)
        // The third request is built with true; the expected result leaves it out, together with
        // the BE file already kept.
        val all = arrayListOf(MeldungRequestModel(url("02-warnung-be.xml")), MeldungRequestModel(url("04-info-lu.xml")),
            MeldungRequestModel(url("08-systemtest.xml"), true))
        // Only the rejected LU file is asked for again.
        assertEquals(listOf(url("04-info-lu.xml")), m.meldungenToLoad(all)!!.map { it.url })
        assertEquals(listOf("CH-BE-2026-001"), m.homescreenContent().meldungen.map { it.identifier })
    }

    @Test
    fun alarmsNearTheLocationUntilChecked() {
        load(cap("01-alarm-zh.xml"))
        // A point far from Zürich gets no alarm.
        assertTrue(m.alarms(Location(46.20, 6.14)).isEmpty())
        assertEquals(listOf("CH-ZH-2026-001"), m.alarms(zurich).map { it.identifier })
        // Once checked, the alarm no longer appears for the same location.
        m.userCheckedAlarm("CH-ZH-2026-001")
        assertTrue(m.alarms(zurich).isEmpty())
    }
}
