/*
 * Shows the legal disclaimer step and keeps its acceptance in a private "disclaimer" preferences
 * file under "accepted", mirrored into the shared view model's primaryButtonEnabled flag. Each
 * checkbox click writes both, and when the view model's current page reaches the LEGAL ordinal the
 * flag is reloaded from preferences. Events for the LEGAL step either advance through showNextPage
 * when the box is checked or scroll the text to its end. A scroll-down button is offered only on
 * phones without accessibility enabled, and a scroll listener hides it once the end of the content
 * is visible.
 */
package ch.admin.babs.alertswiss.onboarding

import accessibility.OnboardingPageContract
import accessibility.AccessibilityState
import app.aldavia.form.Tracker
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ch.admin.babs.alertswiss.R
import model.OnboardingStep
import model.OnboardingStepEvent
import model.OnboardingViewModel
import accessibility.AccessibilityUtils
import app.alerts.ui.DeviceUtils

/**
 * Onboarding step: Legal disclaimer acceptance.
 */
class LegalOnboardingFragment : Fragment(R.layout.fragment_onboarding_legal),
    OnboardingPageContract {

    /**
     * Scoped to the host activity, so the primaryButtonEnabled flag set here is the same one the
     * other onboarding pages set.
     */
    private val viewModel: OnboardingViewModel by activityViewModels()
    /**
     * Kept in a field so onDestroyView can pass the same listener instance to the remove call.
     */
    private var scrollChangedListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * Does nothing if the view is not created yet or is already destroyed, because view is then
     * null.
     */
    override fun focusTitle() {
        view?.findViewById<TextView>(R.id.onboarding_title)?.apply {
            AccessibilityUtils.markAsHeading(this)
            // post delays the focus request until the view's queued work has run, rather than
            // focusing in the middle of the current call.
            post { focusAndAnnounce(this) }
        }
    }

    private fun focusAndAnnounce(view: TextView) {
        view.requestFocus()
        // The focus event makes a screen reader announce the title, not just move input focus to
        // it.
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val preferences = requireContext().getSharedPreferences("disclaimer", Context.MODE_PRIVATE)
        // Falls back to false when nothing is stored, so on first run the box starts unchecked.
        val prevValue = preferences.getBoolean("accepted", false)

        // Checkbox
        val checkbox = view.findViewById<CheckBox>(R.id.checkbox).apply {
            isChecked = prevValue
        }

        // Restore the stored acceptance when this step becomes current
        viewModel.currentPage.observe(viewLifecycleOwner) { stepIndex ->
            if (stepIndex == OnboardingStep.LEGAL.ordinal) {
                // The button flag is shared across pages, so it is reset to the stored acceptance
                // each time this step becomes current: a stored true enables the button on arrival
                // and a missing value disables it.
                viewModel.primaryButtonEnabled.value = preferences.getBoolean("accepted", false)
            }
        }

        // Checkbox click handler
        checkbox.setOnClickListener {
            // apply writes to disk in the background but updates the in-memory value at once, so a
            // later read in the page observer already sees the new state.
            with(preferences.edit()) {
                putBoolean("accepted", checkbox.isChecked)
                apply()
            }
            // Unchecking also disables the primary button, so acceptance can be withdrawn before
            // moving on.
            viewModel.primaryButtonEnabled.value = checkbox.isChecked
        }

        // Help link
        view.findViewById<TextView>(R.id.further_info_button).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            AccessibilityUtils.makeLink(this)
            contentDescription = getString(R.string.accessibility_banner_external_link)
            setOnClickListener {
                val openURL = Intent(Intent.ACTION_VIEW)
                // The target address comes from a string resource, so it can differ per locale.
                openURL.data = Uri.parse(getString(R.string.settings_help_rechtliches_url))
                requireContext().startActivity(openURL)
            }
        }

        // Scroll button
        val scrollView = view.findViewById<ScrollView>(R.id.legal_scroll_view)
        val scrollButton = view.findViewById<ImageButton>(R.id.scroll_down_button)
        
        // The button is only wired up for phones with no accessibility service running; otherwise
        // it is hidden for good.
        if (!DeviceUtils.isTablet(requireContext()) && !AccessibilityState.isEnabled(requireContext())) {
            scrollButton.setOnClickListener {
                // Asking for the child's full height scrolls to the end, because ScrollView limits
                // the target to its largest valid scroll offset.
                scrollView.smoothScrollTo(0, scrollView.getChildAt(0).height)
            }
        } else {
            scrollButton.visibility = View.GONE
        }

        scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
            // Example: a viewport of 800, scrollY of 400 and content of 1200 give 1200 >= 1200, so
            // the end counts as reached.
            val isScrolledToBottom = scrollView.height + scrollView.scrollY >=
                    scrollView.getChildAt(0).height
            // Repeats the tablet and accessibility checks so that scrolling never brings back a
            // button hidden during setup.
            scrollButton.visibility = if (isScrolledToBottom || DeviceUtils.isTablet(requireContext()) ||
                AccessibilityState.isEnabled(requireContext())) View.GONE else View.VISIBLE
        }
        scrollView.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)

        // Proceed when accepted, otherwise scroll to the bottom
        viewModel.events.observe(viewLifecycleOwner) { event: OnboardingStepEvent? ->
            if (event?.step == OnboardingStep.LEGAL) {
                // A checked box means acceptance is already saved by the click handler, so all
                // that remains is to advance.
                if (checkbox.isChecked) {
                    updateAcceptance()
                } else {
                    // When the box is unchecked, the primary action scrolls to the end of the text
                    // instead, where the checkbox presumably sits.
                    scrollView.smoothScrollTo(0, scrollView.getChildAt(0).height)
                }
            }
        }

        Tracker.trackScreen("Onboarding/Legal")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once attached, the listener sits on the window's observer, which outlives this page's
        // views; the scroll view may be detached from the window by now.
        requireActivity().window.decorView.viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
    }

    private fun updateAcceptance() {
        // Only advances the pager; it neither saves nor reads the acceptance.
        viewModel.showNextPage()
    }

    companion object {
        fun newInstance(): LegalOnboardingFragment {
            return LegalOnboardingFragment()
        }
    }
}
