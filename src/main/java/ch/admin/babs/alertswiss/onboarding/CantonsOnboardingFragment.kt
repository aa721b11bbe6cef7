/*
 * Builds the cantons step of the onboarding pager on the shared base layout. It sets the header,
 * title, icon and description text, hides two logo views and gives a placeholder the two-button
 * frame height, then records the screen view. Button taps are not wired here: the host's buttons
 * report to the activity-scoped OnboardingViewModel, and this page reacts only to the step events
 * tagged CANTONS. The host calls focusTitle when accessibility is enabled, and it posts the focus
 * request to the title.
 */
package ch.admin.babs.alertswiss.onboarding

import accessibility.OnboardingPageContract
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ch.admin.babs.alertswiss.R
import app.fragments.OnboardingDialogFragment
import model.OnboardingStep
import model.OnboardingStepEvent
import model.OnboardingButton
import model.OnboardingViewHelper
import model.OnboardingViewModel
import app.aldavia.form.Tracker
import accessibility.AccessibilityUtils

class CantonsOnboardingFragment : Fragment(R.layout.fragment_onboarding_base), OnboardingPageContract {

    /**
     * Scoped to the activity, so this page receives the same events that the host fragment's
     * buttons produce.
     */
    private val viewModel: OnboardingViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // button row
        val buttonRowHeight = resources.getDimensionPixelSize(R.dimen.onboarding_white_frame_two_buttons_height)
        val whiteFramePlaceholder = view.findViewById<View>(R.id.white_frame_placeholder)
        whiteFramePlaceholder.updateLayoutParams<ViewGroup.LayoutParams> {
            height = buttonRowHeight
        }
        val babsLogo = view.findViewById<View>(R.id.babs_header)
        babsLogo.visibility = View.GONE
        val alertswissWordmark = view.findViewById<View>(R.id.alertswiss_logo)
        alertswissWordmark.visibility = View.GONE

        // header
        val header = view.findViewById<TextView>(R.id.header)
        header.text = getString(R.string.onboarding_header_kantone)

        // header icon
        val headerImage = view.findViewById<ImageView>(R.id.background_image)
        headerImage.setImageResource(R.drawable.ic_onboarding_cantons)

        // description
        val textDescription = view.findViewById<TextView>(R.id.onboarding_description)
        // The three trailing newlines leave blank space below the description text.
        textDescription.text = getString(R.string.onboarding_description_kantone) + "\n\n\n"

        // title
        val titleView = view.findViewById<TextView>(R.id.onboarding_title)
        titleView.text = getString(R.string.onboarding_title_kantone)
        // Every page observes this same stream, so handleCantonsEvent must filter by step; the
        // view lifecycle owner removes the observer when the view is destroyed.
        viewModel.events.observe(viewLifecycleOwner, ::handleCantonsEvent)

        OnboardingViewHelper.setupOnboardingViewContent(view)

        Tracker.trackScreen("Onboarding/Cantons")
    }

    override fun focusTitle() {
        // Returns silently if the view is already destroyed or the title is absent from the
        // layout.
        val view = view ?: return
        val textView = view.findViewById<TextView?>(R.id.onboarding_title)
        if (textView != null) {
            AccessibilityUtils.markAsHeading(textView)
            // Posting defers focus until the view's queued work, such as pending layout, has run.
            textView.post { textView.focusAndAnnounce() }
        }
    }

    // Moves focus to the view and lets accessibility services announce it
    private fun TextView.focusAndAnnounce() {
        requestFocus()
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    private fun handleCantonsEvent(event: OnboardingStepEvent?) {
        // Null events and events for other steps are ignored, because the shared ViewModel emits
        // them to every page.
        if (event == null || event.step != OnboardingStep.CANTONS) return
        when (event.button) {
            OnboardingButton.PRIMARY -> {
                // Shown through the child fragment manager under the tag "favorites", so the
                // dialog is tied to this page.
                OnboardingDialogFragment.newInstance(true).show(childFragmentManager, "favorites")
            }

            OnboardingButton.SECONDARY -> {
                // The ViewModel decides what the secondary action does for this step.
                viewModel.onCantonsSecondaryAction()
            }
        }
    }

    companion object {
        fun newInstance() = CantonsOnboardingFragment()
    }
}
