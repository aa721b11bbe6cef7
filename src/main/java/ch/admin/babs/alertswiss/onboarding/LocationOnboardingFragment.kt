/*
 * Turns the shared base onboarding layout into the background-location step and runs a two-stage
 * permission request. On the primary button it reads the current permission state: with none it
 * asks for fine location, with foreground only it asks for background location, and with
 * background already granted it records the choice and advances. The secondary button skips asking
 * and records whatever state exists. Recording sets the wants-GPS-push setting to whether any
 * location permission is held, then calls showNextPage. A granted fine-location result does
 * nothing itself; the background request happens when the primary button is pressed again and the
 * state reads Foreground.
 */
package ch.admin.babs.alertswiss.onboarding

import accessibility.OnboardingPageContract
import app.aldavia.form.Tracker
import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ch.admin.babs.alertswiss.R
import model.OnboardingStep
import model.OnboardingButton
import model.OnboardingStepEvent
import model.OnboardingViewHelper
import model.OnboardingViewModel
import permissions.PermissionLauncher
import permissions.PermissionLauncherFactory
import accessibility.AccessibilityUtils
import app.alerts.ui.DeviceUtils
import app.alerts.ui.LocationPermissionState
import app.alerts.ui.LocationPermissions

/**
 * Onboarding step: Background location permission request.
 */
class LocationOnboardingFragment : Fragment(R.layout.fragment_onboarding_base),
    OnboardingPageContract {

    private val viewModel: OnboardingViewModel by activityViewModels()

    /**
     * Created as a property initializer, so the launcher exists from construction, before any view
     * or event.
     */
    @SuppressLint("InlinedApi")
    private val foregroundPermissionHelper: PermissionLauncher =
        PermissionLauncherFactory.create(
            fragment = this,
            permission = Manifest.permission.ACCESS_FINE_LOCATION,
            callback = object : PermissionLauncher.Callback {
                // Grants and denials are ignored here; the page stays put and the next primary
                // press re-reads the permission state.
                override fun onPermissionResult(granted: Boolean) = Unit
                // The dialog only offers to start the intent supplied by the launcher; cancelling
                // dismisses it and leaves the page unchanged.
                override fun onSettingsRequired(intent: Intent) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.onboarding_permission_location_services)
                        .setMessage(R.string.gps_disabled_subtitle)
                        .setPositiveButton(R.string.permission_dialog_open_settings_button) { _, _ ->
                            startActivity(intent)
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        .show()
                }
            }
        )

    @SuppressLint("InlinedApi")
    private val backgroundPermissionHelper: PermissionLauncher =
        PermissionLauncherFactory.create(
            fragment = this,
            permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            callback = object : PermissionLauncher.Callback {
                // Only a grant advances the page; a denial keeps the user on this step.
                override fun onPermissionResult(granted: Boolean) {
                    if (granted) applyLocationPreference()
                }

                override fun onSettingsRequired(intent: Intent) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.onboarding_permission_location_services)
                        .setMessage(R.string.gps_disabled_subtitle)
                        .setPositiveButton(R.string.permission_dialog_open_settings_button) { _, _ ->
                            startActivity(intent)
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        .show()
                }
            }
        )

    private fun applyLocationPreference() {
        // The state is read fresh here instead of passed in, so it reflects what the user actually
        // granted.
        val state = LocationPermissions.getLocationState(requireContext())
        // Any state other than None counts as wanting GPS pushes, so both Foreground and
        // Background give true.
        LocationPermissions.updateWantsGpsPush(requireContext(), state != LocationPermissionState.None)
        viewModel.showNextPage()
    }

    override fun focusTitle() {
        view?.findViewById<TextView>(R.id.onboarding_title)?.apply {
            AccessibilityUtils.markAsHeading(this)
            post { focusAndAnnounce(this) }
        }
    }

    private fun focusAndAnnounce(view: TextView) {
        view.requestFocus()
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.white_frame_placeholder).apply {
            // Sets the height for the layout with two buttons in place of the base layout's
            // default.
            layoutParams.height = resources.getDimensionPixelSize(
                R.dimen.onboarding_white_frame_two_buttons_height
            )
            // Assigning the params back to the view makes it request a new layout; changing the
            // height field alone would not be applied.
            layoutParams = layoutParams
        }
        // The base layout shows branding that this step hides.
        view.findViewById<View>(R.id.babs_header).visibility = View.GONE
        view.findViewById<View>(R.id.alertswiss_logo).visibility = View.GONE
        view.findViewById<TextView>(R.id.header).setText(R.string.onboarding_v2_location_header_title)
        view.findViewById<ImageView>(R.id.background_image).apply {
            // Drawable resource ids: tablet variant, then phone variant
            setImageResource(
                if (DeviceUtils.isTablet(requireContext())) R.drawable.onboarding_bg_location_background_tablet
                else R.drawable.onboarding_bg_location_background
            )
        }
        view.findViewById<TextView>(R.id.onboarding_description).apply {
            // From Android 10 (Q) background location is a separate permission, so the text and
            // title explain that second request there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The string contains HTML markup, which fromHtml turns into styled text.
                setText(
                    Html.fromHtml(
                        view.context.resources.getString(R.string.onboarding_v2_location_text_background_android)
                    )
                )
            } else {
                setText(
                    Html.fromHtml(
                        view.context.resources.getString(R.string.onboarding_v2_location_text_android)
                    )
                )
            }
        }
        view.findViewById<TextView>(R.id.onboarding_title).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setText(R.string.onboarding_v2_location_title_background_android)
            } else {
                setText(R.string.onboarding_v2_location_title)
            }
        }

        viewModel.events.observe(viewLifecycleOwner) { event: OnboardingStepEvent? ->
            if (event?.step == OnboardingStep.LOCATION_BACKGROUND) {
                // Only the primary and secondary buttons are handled.
                when (event.button) {
                    OnboardingButton.PRIMARY -> {
                        // Each press moves one stage further, as described above: None asks for
                        // fine location, Foreground asks for background location, and Background
                        // advances at once.
                        when (LocationPermissions.getLocationState(requireContext())) {
                            is LocationPermissionState.None -> foregroundPermissionHelper.launch()
                            is LocationPermissionState.Foreground -> backgroundPermissionHelper.launch()
                            is LocationPermissionState.Background -> applyLocationPreference()
                        }
                    }

                    OnboardingButton.SECONDARY -> {
                        // Skipping still records the current state, so a permission granted
                        // earlier keeps GPS pushes enabled.
                        applyLocationPreference()
                    }
                }
            }
        }

        OnboardingViewHelper.setupOnboardingViewContent(view)
        // Reports the page to the tracker under a fixed screen name.
        Tracker.trackScreen("Onboarding/LocationBackground")
    }

    companion object {
        fun newInstance(): LocationOnboardingFragment {
            return LocationOnboardingFragment()
        }
    }
}
