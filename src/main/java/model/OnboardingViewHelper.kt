package model

import accessibility.AccessibilityUtils
import android.view.View
import android.widget.TextView
import ch.admin.babs.alertswiss.R

/** Setup shared by the pages built on fragment_onboarding_base. */
object OnboardingViewHelper {

    /** Lets screen readers treat the page title as its heading. */
    @JvmStatic
    fun setupOnboardingViewContent(view: View) {
        view.findViewById<TextView>(R.id.onboarding_title)?.let(AccessibilityUtils::markAsHeading)
    }
}
