package ch.admin.babs.alertswiss.shared.cap

import ch.admin.babs.alertswiss.shared.models.MeldungRequestModel
import ch.admin.babs.alertswiss.shared.signing.VerifyResult
import ch.admin.babs.alertswiss.shared.signing.XmlVerifierInterface
import ch.admin.babs.alertswiss.shared.user.Favorite
import ch.admin.babs.alertswiss.shared.user.GpsPosition
import ch.admin.babs.alertswiss.shared.user.UserDatabase
import ch.admin.babs.alertswiss.shared.user.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.time.OffsetDateTime

/** Runs the CAP samples of the replacement backend through the Kotlin CapManager. */
class CapManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val rejected = HashSet<String>()
    private val removed = ArrayList<String>()
    private val zurich = Location(47.37, 8.54)

    // In-test stand-ins until the real verifier and user database are merged.
    private val verifier = object : XmlVerifierInterface() {
        override fun verify(xmlString: String) = VerifyResult(xmlString !in rejected, null)
        override fun verifyAndReturnEmbeddedContent(xmlString: String) = TODO()
    }

    private object Users : UserDatabase() {
        override fun userSettings() = UserSettings(CapType.INFORMATION)
        override fun setIosDebugMode() = TODO()
        override fun setLanguage(language: String) = TODO()
        override fun getLanguage() = TODO()
        override fun updateUserSettings(userSettings: UserSettings) = TODO()
        override fun quadrantId(latitude: Double, longitude: Double) = TODO()
        override fun updateFavorites(favorites: ArrayList<Favorite>) = TODO()
        override fun settingsCantonList() = TODO()
        override fun openMeldungDetail(identifier: String, fav: Boolean) = TODO()
        override fun pushConfiguration(pushToken: String, deviceId: String, position: GpsPosition?) = TODO()
    }

    private fun manager(): CapManager = CapManagerImpl("fr", Users, verifier,
        object : DateParser() {
            override fun parseDate(date: String) = OffsetDateTime.parse(date).toInstant().toEpochMilli()
        },
        object : CacheRemover() {
            override fun removeUrlFromCache(url: String) { removed.add(url) }
        }, File(tmp.root, "caps"))

    private fun cap(name: String) = File("stubs/backend/data/cap/$name").readText()

    private fun load(m: CapManager, vararg names: String) = m.updateCapFiles(ArrayList(names.map { CapXml(cap(it), it) }), null)

    @Test
    fun detailFieldsComeFromTheCapFile() {
        val m = manager()
        load(m, "01-alarm-zh.xml")
        val translated = m.meldungDetail("CH-ZH-2026-001")!!
        assertEquals("Accident chimique à Zurich-Ouest", translated.headline)
        assertTrue(translated.usesGoogleTranslationService)
        assertEquals(MeldungInstruction("P01", "Restez à l'intérieur."), translated.instruction[0])
        val d = m.meldungDetailOriginal("CH-ZH-2026-001")!!
        assertEquals(CapType.ALARM, d.type)
        assertEquals("Chemieunfall in Zürich-West", d.headline)
        assertEquals("Kantonspolizei Zürich", d.sender)
        assertEquals(listOf(Canton("ZH", "Zürich")), d.cantons)
        assertEquals(MeldungIcon("al_chemie", "al_generic"), d.icon)
        assertEquals(listOf("https://www.example.ch/zh", "https://www.example.ch/chemie"), d.webUrls.map { it.url })
        assertEquals("zh-rauch.png", d.images[0].urlKey + "." + d.images[0].mimeType)
    }

    @Test
    fun updateAndAllClearReplaceTheirPredecessors() {
        val m = manager()
        load(m, "03-warnung-be-update.xml", "02-warnung-be.xml", "05-alarm-ag.xml", "06-entwarnung-ag.xml")
        val home = m.homescreenContent().meldungen
        assertEquals(listOf("CH-AG-2026-002", "CH-BE-2026-002"), home.map { it.identifier })
        assertTrue(home[0].isEntwarnung)
        assertEquals(setOf("02-warnung-be.xml", "05-alarm-ag.xml"), removed.toSet())
        assertEquals("CH-BE-2026-002", m.meldungDetailFromPush("CH-BE-2026-001")!!.identifier)
    }

    @Test
    fun meldungenToLoadSkipsWhatIsKeptAndUnwantedTests() {
        val m = manager()
        rejected.add(cap("04-info-lu.xml"))
        assertEquals(CapUpdateResultType.VERIFY_ERROR, load(m, "02-warnung-be.xml", "04-info-lu.xml").result)
        val all = arrayListOf(MeldungRequestModel("02-warnung-be.xml"), MeldungRequestModel("04-info-lu.xml"),
            MeldungRequestModel("08-systemtest.xml", true))
        assertEquals(listOf("04-info-lu.xml"), m.meldungenToLoad(all)!!.map { it.url })
        assertEquals(listOf("CH-BE-2026-001"), m.homescreenContent().meldungen.map { it.identifier })
    }

    @Test
    fun alarmsNearTheLocationUntilCheckedAlsoAfterARestart() {
        val m = manager()
        load(m, "01-alarm-zh.xml")
        assertTrue(m.alarms(Location(46.20, 6.14)).isEmpty())
        assertEquals(1, m.alarms(Location(47.45, 8.54)).size)
        assertEquals(listOf("CH-ZH-2026-001"), m.alarms(zurich).map { it.identifier })
        m.userCheckedAlarm("CH-ZH-2026-001")
        val restarted = manager()
        assertEquals(listOf("CH-ZH-2026-001"), restarted.homescreenContent().meldungen.map { it.identifier })
        assertTrue(restarted.alarms(zurich).isEmpty())
    }

    @Test
    fun aStaleOrUnsignedHeartbeatIsDetected() {
        val m = manager()
        val stale = "<heartbeat><timestamp>${System.currentTimeMillis() - 3_600_000}</timestamp></heartbeat>"
        val result = m.verifyHeartbeatXmlAndReturnTimestamp(stale)
        assertEquals(CapUpdateResultType.OKAY, result.result)
        assertTrue(CapManager.isPolyAlertDown(result.timestamp!!))
        assertFalse(CapManager.isPolyAlertDown(System.currentTimeMillis()))
        rejected.add(stale)
        assertEquals(CapUpdateResultType.VERIFY_ERROR, m.verifyHeartbeatXmlAndReturnTimestamp(stale).result)
    }
}
