/*
 * Builds the first onboarding page, an introduction with a single button. It hides the step
 * header, sizes the white frame for one button, and fills in the title, description and
 * background. Any event for its step moves the shared view model to the next page.
 */
package ch.admin.babs.alertswiss.onboarding

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import accessibility.AccessibilityUtils
import ch.admin.babs.alertswiss.R
import model.OnboardingStep
import model.OnboardingStepEvent
import model.OnboardingViewHelper
import model.OnboardingViewModel
import accessibility.OnboardingPageContract
import app.aldavia.form.Tracker
import app.alerts.ui.DeviceUtils

class StartOnboardingFragment :
    Fragment(R.layout.fragment_onboarding_base),
    OnboardingPageContract {

    companion object {
        private const val FOCUS_EVENT_TYPE = AccessibilityEvent.TYPE_VIEW_FOCUSED

        fun newInstance() = StartOnboardingFragment()

        private fun focusAndAnnounce(titleView: TextView) {
            titleView.requestFocus()
            titleView.sendAccessibilityEvent(FOCUS_EVENT_TYPE)
        }

        private fun handleWhatEvent(
            fragment: StartOnboardingFragment,
            event: OnboardingStepEvent?,
        ) {
            // The button is not checked, so any button of the WHAT step advances; events of other
            // steps and null events are ignored.
            if (event?.step == OnboardingStep.WHAT) {
                fragment.viewModel.showNextPage()
            }
        }
    }

    /**
     * Activity-scoped, so it is the same instance the other onboarding pages observe and drive.
     */
    private val viewModel: OnboardingViewModel by activityViewModels()

    override fun focusTitle() {
        val rootView = view ?: return
        val titleView = rootView.findViewById<TextView>(R.id.onboarding_title) ?: return
        AccessibilityUtils.markAsHeading(titleView)
        titleView.post { focusAndAnnounce(titleView) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.white_frame_placeholder)
            .updateLayoutParams<ViewGroup.LayoutParams> {
                // One-button height, where the location and push pages use the two-button size.
                height = resources.getDimensionPixelSize(R.dimen.onboarding_white_frame_one_button_height)
            }
        view.findViewById<View>(R.id.header).visibility = View.GONE

        // Tablets get a separate background drawable.
        view.findViewById<ImageView>(R.id.background_image)
            .setImageResource(if (DeviceUtils.isTablet(requireContext())) R.drawable.onboarding_bg_what_tablet else R.drawable.onboarding_bg_what)
        view.findViewById<TextView>(R.id.onboarding_description)
            .setText(R.string.onboarding_v2_start_text)
        view.findViewById<TextView>(R.id.onboarding_title).setText(R.string.onboarding_v2_start_title)

        // Tied to the view lifecycle, so the observer goes away with the view.
        viewModel.events.observe(viewLifecycleOwner) { event -> handleWhatEvent(this, event) }
        OnboardingViewHelper.setupOnboardingViewContent(view)

        Tracker.trackScreen("Onboarding/What")
    }

}
