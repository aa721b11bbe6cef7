/*
 * Builds the onboarding page that asks for precise location access and then moves the shared
 * onboarding flow on. Button taps arrive as events on the activity-scoped view model, and the
 * handler reacts only to the foreground-location step: it either launches the permission request
 * or records the choice directly. A granted request and both direct paths end in
 * applyLocationPreference, which stores the GPS push wish and picks how far to advance. A denied
 * request leaves this page showing.
 */
package ch.admin.babs.alertswiss.onboarding

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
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
import app.alerts.ui.LocationPermissionState
import app.alerts.ui.LocationPermissions

class ForegroundLocationOnboardingFragment :
    Fragment(R.layout.fragment_onboarding_base),
    OnboardingPageContract {

    companion object {
        private const val FOCUS_EVENT_TYPE = AccessibilityEvent.TYPE_VIEW_FOCUSED

        fun newInstance() = ForegroundLocationOnboardingFragment()

        /**
         * Called through post from focusTitle, so focus is requested only after already queued UI
         * work has run; the focused event lets screen readers announce the title.
         */
        private fun focusAndAnnounce(titleView: TextView) {
            titleView.requestFocus()
            titleView.sendAccessibilityEvent(FOCUS_EVENT_TYPE)
        }

        private fun handleLocationEvent(
            fragment: ForegroundLocationOnboardingFragment,
            event: OnboardingStepEvent?,
        ) {
            // A fragment without a context is detached, so the event is dropped rather than
            // reaching requireContext in applyLocationPreference.
            val context = fragment.context ?: return

            // Every onboarding page observes the same view model, so events for other steps are
            // ignored; a null event also fails this test.
            if (event?.step == OnboardingStep.LOCATION_FOREGROUND) {
                when (event.button) {
                    // The system request is made only when no location permission exists;
                    // otherwise the choice is applied at once as accepted.
                    OnboardingButton.PRIMARY -> if (LocationPermissions
                            .getLocationState(context) is LocationPermissionState.None
                    ) {
                        fragment.locationPermissionRequester.launch()
                    } else {
                        fragment.applyLocationPreference(true)
                    }

                    // Declining requests nothing, and the stored GPS push wish still follows
                    // whatever permission is already present.
                    OnboardingButton.SECONDARY -> fragment.applyLocationPreference(false)
                }
            }
        }
    }

    /**
     * Does nothing when the view or its title is missing.
     */
    override fun focusTitle() {
        val rootView = view ?: return
        val titleView = rootView.findViewById<TextView>(R.id.onboarding_title) ?: return
        AccessibilityUtils.markAsHeading(titleView)
        titleView.post { focusAndAnnounce(titleView) }
    }

    private val viewModel: OnboardingViewModel by activityViewModels()

    /**
     * A grant applies the choice as accepted, while a denial does nothing, so the user stays here.
     * When settings are required, a dialog offers to start the supplied intent.
     */
    @SuppressLint("InlinedApi")
    private val locationPermissionRequester = PermissionLauncherFactory.create(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION,
        object : PermissionLauncher.Callback {
            override fun onPermissionResult(granted: Boolean) {
                if (granted) {
                    applyLocationPreference(true)
                }
            }

            override fun onSettingsRequired(intent: Intent) {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.onboarding_permission_location_services)
                    .setMessage(R.string.gps_disabled_subtitle)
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
        view.findViewById<TextView>(R.id.header).setText(R.string.onboarding_v2_location_header_title)

        view.findViewById<ImageView>(R.id.background_image)
            .setImageResource(if (DeviceUtils.isTablet(requireContext())) R.drawable.onboarding_bg_location_tablet else R.drawable.onboarding_bg_location)
        val descriptionView = view.findViewById<TextView>(R.id.onboarding_description)
        descriptionView.text = Html.fromHtml(
            view.context.getResources().getString(R.string.onboarding_v2_location_text_android),
        )

        view.findViewById<TextView>(R.id.onboarding_title).setText(R.string.onboarding_v2_location_title)

        // Bound to the view lifecycle, so the observer goes away with the view and a recreated
        // view registers a new one.
        viewModel.events.observe(viewLifecycleOwner) { event -> handleLocationEvent(this, event) }
        OnboardingViewHelper.setupOnboardingViewContent(view)

        Tracker.trackScreen("Onboarding/LocationForeground")
    }

    /**
     * The GPS push wish comes from the permission state, not from the argument: it is true
     * whenever any location permission exists. The argument only steers navigation. From Android
     * 10 (Q), accepting moves one page and declining skips two. Below Q both skip two, so on API
     * 28 either button advances by two.
     */
    private fun applyLocationPreference(allowForegroundLocation: Boolean) {
        LocationPermissions.updateWantsGpsPush(
            requireContext(),
            LocationPermissions.getLocationState(requireContext()) != LocationPermissionState.None,
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (allowForegroundLocation) {
                viewModel.showNextPage()
            } else {
                viewModel.advancePages(2)
            }
        } else {
            viewModel.advancePages(2)
        }
    }

}
