/*
 * Checks PushManager's handling of payloads signed by PushPayloads with the stub backend key, and
 * the push database's location matching. A favourite payload must yield a model, a RECEIVED
 * statistic and display content. Content swapped in from another signed payload must give
 * VERIFY_ERROR with an ERROR statistic. Cancel and push-test payloads must parse into their
 * models. Location pushes must be found near their area until they are deleted or clicked.
 */
package app.push

import backend.PushPayloads
import ch.admin.babs.alertswiss.shared.cap.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import pushdatabase.PushDatabaseProvider
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class PushEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Payloads are signed with the same key file the stub backend uses.
     */
    private val payloads = PushPayloads.fromPem(Paths.get("stubs/backend/keys/alertswiss_app.key.pem"))
    private val pushManager = PushManagerProvider.getPushManager(context)

    @Test
    fun favouritePushGivesModelAndContent() {
        val result = pushManager.verifyAndReturnMeldung(payloads.favourite(mapOf(
            "identifier" to "w1", "title" to "Hochwasser", "type" to 2, "behavior" to listOf("Keller meiden", "Radio hören"))))
        assertEquals(CapUpdateResultType.OKAY, result.result)
        assertEquals(StatisticModel("RECEIVED", "w1"), result.statisticsToPost!!.statistics.single())
        val content = PushContentHelper.pushContentFromPushModel(result.pushMeldung!!)
        assertEquals(PushContent("Hochwasser", "Keller meiden\nRadio hören", MeldungIcon("al_generic", "al_generic")), content)
        // The same model with type 1 and iconType hochwasser yields wa_hochwasser, with wa_generic
        // as the second icon.
        val detail = PushContentHelper.meldungDetailFromPushModel(result.pushMeldung!!.copy(type = 1, iconType = "hochwasser"))
        assertEquals(MeldungIcon("wa_hochwasser", "wa_generic"), detail.icon)
    }

    @Test
    fun tamperedPushIsRefused() {
        val signed = payloads.favourite(mapOf("identifier" to "w1"))
        // Takes the content of a validly signed w2 payload and puts it into the signed w1 payload.
        // Both parts stay well formed; only their pairing changes.
        val other = Regex("<content>(.*)</content>").find(payloads.favourite(mapOf("identifier" to "w2")))!!.groupValues[1]
        val result = pushManager.verifyAndReturnMeldung(signed.replace(Regex("<content>.*</content>"), "<content>$other</content>"))
        assertEquals(CapUpdateResultType.VERIFY_ERROR, result.result)
        assertNull(result.pushMeldung)
        // A refused push still yields exactly one statistic, of type ERROR.
        assertEquals("ERROR", result.statisticsToPost!!.statistics.single().statisticType)
    }

    @Test
    fun cancelPushNamesWarnings() {
        val result = pushManager.verifyAndReturnPushCancel(payloads.cancel(listOf("w1", "w2")))
        assertEquals(PushCancelResult(CapUpdateResultType.OKAY, CancelPushModel(arrayListOf("w1", "w2"))), result)
    }

    @Test
    fun pushTestIsRecognised() {
        val result = pushManager.verifyAndReturnPushTest(payloads.pushTest("t7"))
        assertEquals(PushTestResult(CapUpdateResultType.OKAY, PushTestPushModel("t7")), result)
    }

    @Test
    fun locationPushesActiveNearTheirAreaUntilClicked() {
        val gps = PushDatabaseProvider.getPushDatabase(context)
        gps.addReceivedPushMessage(payloads.location(mapOf("identifier" to "bern",
            "polygons" to listOf("46.9,7.4 46.9,7.5 47.0,7.5 47.0,7.4 46.9,7.4"))))
        // A circle is given as a centre followed by one more number.
        gps.addReceivedPushMessage(payloads.location(mapOf("identifier" to "zh", "circles" to listOf("47.37,8.54 5"))))
        val bern = Location(46.95, 7.45)
        // 46.95,7.45 lies inside the Bern square, so only that push is returned.
        assertEquals(listOf("bern"), gps.activeUnreadQuadrantMeldungen(bern).map { it.identifier })
        // 47.38,8.55 is 0.01 from the circle's centre in each coordinate, so only the zh push is
        // returned there.
        assertEquals(listOf("zh"), gps.activeUnreadQuadrantMeldungen(Location(47.38, 8.55)).map { it.identifier })
        // After Bern is marked deleted or clicked, it is no longer returned for a point inside its
        // area.
        gps.deleteOrClickedPushMessage("bern")
        assertEquals(emptyList<MeldungPushModel>(), gps.activeUnreadQuadrantMeldungen(bern))
    }
}
