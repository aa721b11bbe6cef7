/*
 * Entry screen for onboarding. start() launches it from any Context, and onCreate locks phones to
 * portrait, leaves tablets free to rotate, sets the modal layout and installs
 * OnboardingHostFragment, which runs the pages.
 */
package ch.admin.babs.alertswiss.onboarding

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import ch.admin.babs.alertswiss.R
import app.alerts.ui.DeviceUtils

class OnboardingActivity : FragmentActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, OnboardingActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (DeviceUtils.isTablet(this)) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_modal)
        // Only on first creation: after recreation the fragment manager restores the existing
        // host, so another replace would create a second host.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_frame_controller, OnboardingHostFragment.newInstance())
                .commit()
        }
    }

}
