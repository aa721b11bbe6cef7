/*
 * Builds the onboarding page that asks for permission to post notifications. Button events from
 * the activity-scoped view model are handled only for the push step. The primary button launches
 * the permission request, and the secondary button moves to the next page without asking. A grant
 * also moves on, a denial keeps the page shown, and when the request needs system settings, a
 * dialog offers to open them.
 */
package ch.admin.babs.alertswiss.onboarding

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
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
import model.OnboardingButton
import model.OnboardingStep
import model.OnboardingStepEvent
import model.OnboardingViewHelper
import model.OnboardingViewModel
import accessibility.OnboardingPageContract
import permissions.PermissionLauncher
import permissions.PermissionLauncherFactory
import app.aldavia.form.Tracker
import app.alerts.ui.DeviceUtils

class PushOnboardingFragment :
    Fragment(R.layout.fragment_onboarding_base),
    OnboardingPageContract {

    companion object {
        private const val FOCUS_EVENT_TYPE = AccessibilityEvent.TYPE_VIEW_FOCUSED

        fun newInstance() = PushOnboardingFragment()

        private fun focusAndAnnounce(titleView: TextView) {
            titleView.requestFocus()
            titleView.sendAccessibilityEvent(FOCUS_EVENT_TYPE)
        }

        private fun handlePushEvent(
            fragment: PushOnboardingFragment,
            event: OnboardingStepEvent?,
        ) {
            // Events of other steps, and a null event, fail this check and are ignored.
            if (event?.step == OnboardingStep.PUSH) {
                when (event.button) {
                    OnboardingButton.PRIMARY -> fragment.notificationPermissionRequester.launch()
                    OnboardingButton.SECONDARY -> fragment.viewModel.showNextPage()
                }
            }
        }
    }

    /**
     * Skips silently when the view or title is missing; posting defers the focus request until
     * queued UI work has run.
     */
    override fun focusTitle() {
        val rootView = view ?: return
        val titleView = rootView.findViewById<TextView>(R.id.onboarding_title) ?: return
        AccessibilityUtils.markAsHeading(titleView)
        titleView.post { focusAndAnnounce(titleView) }
    }

    private val viewModel: OnboardingViewModel by activityViewModels()

    /**
     * The lint suppression covers referring to the inlined POST_NOTIFICATIONS constant, which
     * exists only from Android 13.
     */
    @SuppressLint("InlinedApi")
    private val notificationPermissionRequester = PermissionLauncherFactory.create(
        this,
        Manifest.permission.POST_NOTIFICATIONS,
        object : PermissionLauncher.Callback {
            // Only a grant advances; after a denial the user stays on this page and can choose
            // again.
            override fun onPermissionResult(granted: Boolean) {
                if (granted) {
                    viewModel.showNextPage()
                }
            }

            // The positive button starts the intent handed over by the launcher, and cancel only
            // closes the dialog.
            override fun onSettingsRequired(intent: Intent) {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.settings_push_notifications)
                    .setMessage(R.string.settings_push_error_message_android_no_notifications)
                    .setPositiveButton(R.string.permission_dialog_open_settings_button) { _, _ ->
                        startActivity(intent)
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            }
        }
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.white_frame_placeholder)
            .updateLayoutParams<ViewGroup.LayoutParams> {
                height = resources.getDimensionPixelSize(R.dimen.onboarding_white_frame_two_buttons_height)
            }

        view.findViewById<View>(R.id.babs_header).visibility = View.GONE
        view.findViewById<View>(R.id.alertswiss_logo).visibility = View.GONE
        view.findViewById<TextView>(R.id.header).setText(R.string.onboarding_v2_push_header_title)

        view.findViewById<ImageView>(R.id.background_image)
            .setImageResource(if (DeviceUtils.isTablet(requireContext())) R.drawable.onboarding_bg_push_tablet else R.drawable.onboarding_bg_push)
        val baseDescription = getString(R.string.onboarding_v2_push_text)
        // From Android 13 (TIRAMISU), a paragraph about allowing notifications is appended after a
        // blank line; on Android 12 only the base text shows.
        val fullDescription = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            "$baseDescription\n\n${getString(R.string.onboarding_allow_notifications)}"
        } else {
            baseDescription
        }
        view.findViewById<TextView>(R.id.onboarding_description).text = fullDescription

        view.findViewById<TextView>(R.id.onboarding_title).setText(R.string.onboarding_v2_push_title)

        // Bound to the view lifecycle, so the observer is removed together with the view.
        viewModel.events.observe(viewLifecycleOwner) { event -> handlePushEvent(this, event) }
        OnboardingViewHelper.setupOnboardingViewContent(view)

        Tracker.trackScreen("Onboarding/Push")
    }

}
