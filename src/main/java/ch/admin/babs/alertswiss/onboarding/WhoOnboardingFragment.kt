/*
 * Shows one onboarding page on the shared base layout: it sizes the white frame for a single
 * button, hides the header and logo, sets the header, title and description texts, and picks a
 * tablet or phone background. It observes the event stream of a view model shared with the
 * activity and moves to the next page only when an event for the WHO step arrives. A host can call
 * focusTitle after the page is shown to move accessibility focus onto the title.
 */
package ch.admin.babs.alertswiss.onboarding

import app.aldavia.form.Tracker
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ch.admin.babs.alertswiss.R
import accessibility.AccessibilityUtils
import model.OnboardingStep
import model.OnboardingStepEvent
import model.OnboardingViewHelper
import model.OnboardingViewModel
import app.alerts.ui.DeviceUtils
import accessibility.OnboardingPageContract

class WhoOnboardingFragment : Fragment(R.layout.fragment_onboarding_base), OnboardingPageContract {

    companion object {
        fun newInstance(): WhoOnboardingFragment {
            return WhoOnboardingFragment()
        }

        /**
         * Sets input focus first, then sends a focused accessibility event, so accessibility
         * services treat the title as the focused element.
         */
        private fun focusAndAnnounce(view: TextView) {
            view.requestFocus()
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    /**
     * Scoped to the activity, so this page sees the same event stream and page state as the other
     * onboarding pages.
     */
    private val viewModel: OnboardingViewModel by activityViewModels()

    override fun focusTitle() {
        // The view is null before onCreateView and after onDestroyView; in that case nothing is
        // marked or focused.
        view?.findViewById<TextView>(R.id.onboarding_title)?.apply {
            AccessibilityUtils.markAsHeading(this)
            // Posting defers focus until the view's message queue runs, after pending layout, so
            // focus lands on a laid-out title.
            post {
                focusAndAnnounce(this)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val whiteFramePlaceholder: View = view.findViewById(R.id.white_frame_placeholder)
        // The existing params are changed and assigned back; assigning them requests a new layout
        // with the fixed pixel height.
        whiteFramePlaceholder.layoutParams = whiteFramePlaceholder.layoutParams.apply {
            height = resources.getDimensionPixelSize(R.dimen.onboarding_white_frame_one_button_height)
        }
        view.findViewById<View>(R.id.babs_header).visibility = View.GONE
        view.findViewById<View>(R.id.alertswiss_logo).visibility = View.GONE

        view.findViewById<TextView>(R.id.header).setText(R.string.onboarding_v2_general_header_title)
        // background drawable for tablets or phones
        view.findViewById<ImageView>(R.id.background_image).setImageResource(
            if (DeviceUtils.isTablet(requireContext())) R.drawable.onboarding_bg_who_tablet else R.drawable.onboarding_bg_who
        )
        view.findViewById<TextView>(R.id.onboarding_description).setText(R.string.onboarding_v2_general_text)
        view.findViewById<TextView>(R.id.onboarding_title).setText(R.string.onboarding_v2_general_title)

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view does not add a second one.
        viewModel.events.observe(viewLifecycleOwner) { event ->
            handleWhoEvent(event)
        }

        OnboardingViewHelper.setupOnboardingViewContent(view)

        Tracker.trackScreen("Onboarding/Who")
    }

    /**
     * Null events and events for other steps are ignored.
     */
    private fun handleWhoEvent(whoEvent: OnboardingStepEvent?) {
        if (whoEvent?.step == OnboardingStep.WHO) {
            viewModel.showNextPage()
        }
    }
}
