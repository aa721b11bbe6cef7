/*
 * Tests the emergency-plan screens under Robolectric. Plans are created from the preparedness tab
 * or saved straight to AldaviaStore, then opened in AldaviaActivity by their identifier in the
 * "uuid" extra. Each test edits them through their form views and reads the result back from the
 * store or from a reopened activity. After every click or activity start the main looper is idled,
 * so posted UI work has run before the next assertion. Saves that finish in the background are
 * awaited with waitFor, which polls the store while advancing the main looper. The export test
 * installs RecordingWebView so the page's JavaScript callback can be called by hand.
 */
package app.fragments

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Address
import android.os.Bundle
import android.os.Looper
import android.text.Editable
import android.text.SpannableStringBuilder
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import app.storage.AldaviaStore
import backend.BackendFixture
import com.google.android.gms.maps.model.LatLng
import ch.admin.babs.alertswiss.AldaviaActivity
import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.MapsActivity
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.model.Aldavia
import ch.admin.babs.alertswiss.view.PagerPositionIndicatorView
import ch.admin.babs.alertswiss.view.TabbarView
import loader.LoadListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Locale

/** The emergency plans, from the preparedness tab and the plan activity. */
@RunWith(RobolectricTestRunner::class)
class EmergencyPlanTest {
    /**
     * The application Robolectric built for this test. Preferences, the plan store and started
     * activities all go through it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs once per test, because JUnit builds a new instance of the class for each test. It is
     * stopped in stop.
     */
    private val backend = BackendFixture.start()

    @After
    fun stop() {
        // Runs after every test, so the fixture started by the field initializer does not outlive
        // its test.
        BackendFixture.stop(backend)
    }

    /**
     * Runs every task now queued on the main looper, so work posted by a click or a tab change has
     * happened before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The started app on the preparedness tab, whose first page lists the plans. */
    private fun overview(): View {
        // commit writes the onboarding flag synchronously, so it is in place before the activity
        // on the next line is built.
        app.getSharedPreferences("onboarding", 0).edit().putBoolean("completed", true).commit()
        // setup drives the activity through create, start, resume and becoming visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TabbarView>(R.id.bottom_navigation).setTabSelected(R.id.tab_vorbereitung)
        idle()
        // Returns the decor view so callers can search the whole window, fragment views included.
        return activity.window.decorView
    }

    /**
     * Builds and resumes the plan activity, then idles so its pages are laid out before the test
     * touches them.
     */
    private fun open(intent: Intent): ActivityController<AldaviaActivity> =
        Robolectric.buildActivity(AldaviaActivity::class.java, intent).setup().also { idle() }

    /**
     * The plan to show is chosen by its identifier in the "uuid" extra.
     */
    private fun open(id: String) = open(Intent(app, AldaviaActivity::class.java).putExtra("uuid", id))

    /**
     * Saves the new plan at once, so both the plan activity and the overview can find it by
     * identifier.
     */
    private fun newPlan(name: String) = Aldavia.create(name, app).also { AldaviaStore.save(app, it, true) }

    /** Waits for the form's background saves. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after ten seconds. The caller's own assertion then reports the failure instead
        // of the loop hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each round sleeps 50 ms of wall time so worker threads progress, then runs
            // main-looper tasks due within the next 50 ms of its clock. At most about 200 rounds
            // fit into the 10 s limit.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * Clicks the descendant with the given id on this root view, then idles so the click's effects
     * can be checked.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /**
     * Presses OK in the most recently shown dialog. Callers use it right after an action that asks
     * for confirmation.
     */
    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick().also { idle() }

    @Test
    fun createdPlanKeepsContactAndChecklistItem() {
        // Creating from the overview must store exactly one plan, since single throws otherwise.
        // It also starts an activity whose intent is reused below to open that plan twice.
        overview().click(R.id.aldavia_create_create)
        val started = shadowOf(app).nextStartedActivity
        val id = AldaviaStore.loadAll(app).single().metadata.identifier
        val plan = open(started)
        val screen = plan.get().window.decorView
        screen.findViewById<EditText>(R.id.aldavia_form_contact_name).setText("Anna")
        screen.findViewById<EditText>(R.id.aldavia_form_contact_mobile).setText("079 123 45 67")
        // Ticks the first checklist item, which the store later reports as supplies[0].checked.
        screen.findViewById<CheckBox>(R.id.aldavia_form_checkmark_box).performClick()
        // Moves the pager away from the edited pages before the activity is torn down.
        screen.findViewById<ViewPager>(R.id.aldavia_detail_viewpager).currentItem = 2
        idle()
        // Ends the activity, then polls until both the contact and the ticked first supply item
        // show up in the store.
        plan.pause().stop().destroy()
        waitFor { AldaviaStore.load(app, id).let { it.contacts.isNotEmpty() && it.supplies[0].checked } }

        // Reopens with the same intent; the fields must be filled from the stored plan, because
        // the old views are gone.
        val again = open(started).get().window.decorView
        assertEquals("Anna", again.findViewById<EditText>(R.id.aldavia_form_contact_name).text.toString())
        assertEquals("079 123 45 67", again.findViewById<EditText>(R.id.aldavia_form_contact_mobile).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.aldavia_form_checkmark_box).isChecked)
    }

    @Test
    fun leftPageIsReadOnTheUiThreadAndSaved() {
        val id = newPlan("Familie").metadata.identifier
        val screen = open(id).get().window.decorView
        val name = screen.findViewById<EditText>(R.id.aldavia_form_contact_name)
        val readOn = mutableSetOf<Thread>()
        // The factory wraps the field's text so every toString records the calling thread. A save
        // that read the text on a worker thread would add that thread to readOn.
        name.setEditableFactory(object : Editable.Factory() {
            override fun newEditable(source: CharSequence) = object : SpannableStringBuilder(source) {
                override fun toString() = super.toString().also { readOn += Thread.currentThread() }
            }
        })
        name.setText("Anna")
        // The test expects that switching pages saves the page that was left, which here holds the
        // name field.
        screen.findViewById<ViewPager>(R.id.aldavia_detail_viewpager).currentItem = 1
        waitFor { AldaviaStore.load(app, id).contacts.isNotEmpty() }
        assertEquals("Anna", AldaviaStore.load(app, id).contacts.single().name)
        // readOn holds each thread that read the text. Equality with this one-element set means
        // only the main thread read it.
        assertEquals(setOf(Looper.getMainLooper().thread), readOn)
    }

    @Test
    fun leftStepTurnsCompleteAndStaysFilledOnReopen() {
        val id = newPlan("Familie").metadata.identifier
        val screen = open(id).get().window.decorView
        val indicator = screen.findViewById<PagerPositionIndicatorView>(R.id.aldavia_detail_indicator)
        // A new plan starts with indicator element 1 unfilled.
        assertFalse(indicator.isElementFilled(1))

        screen.findViewById<ViewPager>(R.id.aldavia_detail_viewpager).currentItem = 1
        waitFor { indicator.isElementFilled(1) }
        assertTrue(indicator.isElementFilled(1))
        // Indicator element 1 is filled while incomplete_steps still lists step 1, so the two use
        // different numbering.
        assertArrayEquals(intArrayOf(1, 2, 3, 4, 5, 6, 7, 8), AldaviaStore.load(app, id).metadata.incomplete_steps)

        // A fresh activity on the same plan must rebuild the indicator from the store: element 1
        // filled, element 2 not.
        val reopened = open(id).get().findViewById<PagerPositionIndicatorView>(R.id.aldavia_detail_indicator)
        assertTrue(reopened.isElementFilled(1))
        assertFalse(reopened.isElementFilled(2))
    }

    @Test
    fun positionPickedOnTheMapFillsTheLocationRow() {
        val id = newPlan("Familie").metadata.identifier
        // The "page" extra opens the plan at page 5, where the location row is.
        val plan = open(Intent(app, AldaviaActivity::class.java).putExtra("uuid", id).putExtra("page", 5))
        // The choose button's parent is the row; the address field and its tag are then looked up
        // inside it.
        val row = plan.get().window.decorView.findViewById<View>(R.id.aldavia_form_location_choose).parent as View
        row.click(R.id.aldavia_form_location_choose)
        // The click must start MapsActivity for a result; this request is reused both to build the
        // map and to deliver the result.
        val request = shadowOf(plan.get()).nextStartedActivityForResult.intent
        assertEquals(MapsActivity::class.java.name, request.component!!.className)
        val map = Robolectric.buildActivity(MapsActivity::class.java, request).setup().get()
        // Two taps (the map, a host here, hands them to onMapClick): the first one's address
        // resolves, the second one's lookup fails. These are the callbacks of those lookups.
        MapsActivity::class.java.getDeclaredMethod("onAddressResolved", Address::class.java, LoadListener::class.java)
            .apply { isAccessible = true }.invoke(map, Address(Locale.GERMAN), null)
        MapsActivity::class.java.getDeclaredMethod("onReverseGeocodeError", Exception::class.java)
            .apply { isAccessible = true }.invoke(map, IOException("offline"))
        // After the second lookup has failed, submitting must still return RESULT_OK but without
        // an ADDRESS extra. So the address from the first tap is not handed back.
        map.findViewById<View>(R.id.map_action_submit).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)
        assertNull(shadowOf(map).resultIntent.getParcelableExtra<Address>("ADDRESS"))

        val address = Address(Locale.GERMAN).apply { setAddressLine(0, "Bundesplatz 3, 3003 Bern") }
        // Feeds the plan activity a result built by hand, separate from the one the map activity
        // set above.
        shadowOf(plan.get()).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra("LOCATION", LatLng(46.9466, 7.4441)).putExtra("ADDRESS", address))
        assertEquals("Bundesplatz 3, 3003 Bern", row.findViewById<EditText>(R.id.aldavia_form_location_address).text.toString())
        // The chosen coordinates are kept as the address field's tag, not in its text.
        assertEquals(LatLng(46.9466, 7.4441), row.findViewById<View>(R.id.aldavia_form_location_address).tag)
    }

    @Test
    fun deletedPlanGoesAndTheOtherStaysListed() {
        val gone = newPlan("Familie").metadata.identifier
        val kept = newPlan("Ferien")
        val screen = overview()
        // Each overview row carries its plan's identifier as tag, so findViewWithTag picks the row
        // whose delete button is clicked.
        screen.findViewWithTag<View>(gone).click(R.id.aldavia_overview_item_delete)
        confirm()

        assertEquals(kept.metadata.identifier, AldaviaStore.loadAll(app).single().metadata.identifier)
        // With one plan left, the overview frame stays visible and lists exactly one row.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.aldavia_overview_frame).visibility)
        assertEquals(1, screen.findViewById<android.view.ViewGroup>(R.id.aldavia_overview_list).childCount)
    }

    @Test
    @Config(shadows = [RecordingWebView::class])
    fun exportSavesThePdfAndOffersIt() {
        newPlan("Familie")
        // A PDF viewer registered for ACTION_VIEW of type application/pdf, so a view intent for
        // the exported file resolves.
        val viewer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.pdf"; name = "Viewer" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer)
        val screen = overview()
        // With a single plan saved, the first export button found is that plan's.
        screen.click(R.id.aldavia_overview_item_export)
        confirm()

        // The export renders through a WebView. last is the shadow of the WebView that most
        // recently got a JavaScript interface.
        val web = RecordingWebView.last!!
        // The page's HTML must carry the plan as JSON and a script that hands its encoded output
        // to AndroidCallback.pdf.
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("\"name\":\"Familie\""))
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("AndroidCallback.pdf(encodedString)"))
        val pdf = "%PDF-1.4\n%%EOF\n".toByteArray()
        val callback = web.getJavascriptInterface("AndroidCallback")
        // Robolectric runs no script, so the bridge's pdf method is invoked by reflection with the
        // Base64 text the page would pass.
        callback.javaClass.getMethod("pdf", String::class.java).apply { isAccessible = true }
            .invoke(callback, Base64.encodeToString(pdf, Base64.DEFAULT))

        // The decoded bytes must land unchanged in files/export/aldavia.pdf.
        assertArrayEquals(pdf, File(app.filesDir, "export/aldavia.pdf").readBytes())
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The file is offered through the app's file-provider content URI, keeping the
        // export/aldavia.pdf path.
        assertEquals("content://ch.admin.babs.alertswiss.fileprovider/export/aldavia.pdf", view.data.toString())
        // Masking with the flag checks that read permission is granted, whatever other flags are
        // set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun unreadablePlanShowsTheErrorWithoutCrash() {
        File(app.filesDir, "aldavia").mkdirs()
        // The JSON breaks off after its first key, so reading this plan fails.
        File(app.filesDir, "aldavia/broken.json").writeText("{\"metadata\":")
        // Runs the whole lifecycle, state saving included, on a plan that never loaded. The test
        // expects no crash and only an error toast.
        open("broken").pause().saveInstanceState(Bundle()).stop().destroy()
        assertEquals("Error: Could not open file", ShadowToast.getTextOfLatestToast())
    }
}

/** Keeps the last WebView given a JavaScript interface, as Robolectric runs no script. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun addJavascriptInterface(obj: Any?, name: String?) {
        // Calling super keeps the shadow's own record of interfaces, which getJavascriptInterface
        // reads in the export test.
        super.addJavascriptInterface(obj, name)
        // Each call overwrites last, so only the most recent WebView is reachable.
        last = this
    }

    companion object {
        /**
         * Companion state, so the test can reach the shadow without a handle on the WebView
         * itself.
         */
        var last: RecordingWebView? = null
    }
}
