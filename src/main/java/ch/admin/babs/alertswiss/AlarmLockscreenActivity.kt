/*
 * Shows incoming alarm messages over the lock screen. onCreate wakes the screen and lifts the
 * keyguard, then checks for a user location. It decodes the JSON "meldungen" extra into push
 * models and converts each one to a MeldungDetail. The details go to a BlockingAlarmDialog that
 * finishes this activity when dismissed. A finish runnable is registered with GpsPushNotifications
 * for the activity's lifetime and removed in onDestroy.
 */
package ch.admin.babs.alertswiss

import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail
import ch.admin.babs.alertswiss.shared.cap.MeldungPushModel
import ch.admin.babs.alertswiss.shared.cap.PushContentHelper
import app.push.GpsPushNotifications
import com.google.gson.Gson

class AlarmLockscreenActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("AlarmLockscreenActivity", "onCreate()")

        // Registered before any early finish() below, so GpsPushNotifications can close this
        // screen; onDestroy removes this same instance.
        GpsPushNotifications.addPendingRunnable(finishRunnable)

        // Display over lockscreen

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // From API 27 these activity methods replace the window flags that older devices get
            // in the else branch.
            setShowWhenLocked(true)
            setTurnScreenOn(true)

            val keyguard = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            keyguard.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_alarm_lockscreen)

        if(GpsPushNotifications.findUserLocation(this) == null) {
            Log.d("AlarmLockscreenActivity", "location not found")
            finish()
            return
        }

        // Show alarm details

        val meldungenJson = intent.getStringExtra("meldungen")
        val meldungen = Gson().fromJson(meldungenJson, MeldungPushModelListType().type) as ArrayList<MeldungPushModel>
        val meldungenDetails: ArrayList<MeldungDetail> = ArrayList()

        meldungen.forEach {
            meldungenDetails.add(PushContentHelper.meldungDetailFromPushModel(it))
        }

        // An empty list, e.g. from an extra of "[]", leaves nothing to show, so the activity
        // closes. Passing true makes dismissing the dialog end this activity too.
        if (meldungenDetails.size > 0) {
            BlockingAlarmDialog.newInstance(meldungenDetails, true).show(supportFragmentManager, "blockingalarm")
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("AlarmLockscreenActivity", "onDestroy()")
        GpsPushNotifications.removePendingRunnable(finishRunnable)
    }

    /**
     * Property initializers run during construction, so this exists before onCreate uses it even
     * though it is declared afterwards; one instance keeps add and remove paired.
     */
    private val finishRunnable = Runnable {
        finish()
    }
}
