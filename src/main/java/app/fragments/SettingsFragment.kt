/*
 * Shows and edits the user's alert settings: a three-step slider for the lowest alert level, the
 * favorites list with an optional location row, a system-test toggle and help links. Lifecycle
 * callbacks, location availability changes and permission results all lead into refreshPushState.
 * That method picks one message for the single shared error banner and decides whether the
 * push-test section is shown. Each slider or checkbox change is written straight back to the user
 * database. The view binding is only valid between onCreateView and onDestroyView, and the
 * location listener is built in onViewCreated before onStart registers it.
 */
package app.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import app.alerts.ui.CantonIcons
import app.alerts.ui.FragmentTransitions
import app.alerts.ui.LocationPermissionState
import app.alerts.ui.LocationPermissions
import app.alerts.ui.LocationTracker
import app.alerts.ui.TextLinkifier
import app.data.UserDatabaseProvider
import app.aldavia.form.Tracker
import app.ui.binding.SettingsBinding
import app.ui.bottomsheet.BaseFragment
import accessibility.AccessibilityUtils
import permissions.PermissionLauncher
import permissions.PermissionLauncherFactory
import accessibility.OnboardingPageContract

import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.push.PushService
import ch.admin.babs.alertswiss.shared.cap.Canton
import ch.admin.babs.alertswiss.shared.cap.CapType
import ch.admin.babs.alertswiss.shared.map.WarnColorHelper
import ch.admin.babs.alertswiss.shared.user.Favorite
import ch.admin.babs.alertswiss.shared.user.SettingsCantonList
import ch.admin.babs.alertswiss.shared.user.UserSettings

import com.google.android.gms.common.GoogleApiAvailability

/**
 * Also acts as an onboarding page, so it has to supply focusTitle for accessibility focus.
 */
class SettingsFragment : BaseFragment(R.layout.fragment_settings), OnboardingPageContract {

    /**
     * Launcher for the notification permission, used by the banner action in showPushStatus. Its
     * callback runs after the user answers.
     */
    private val notificationPermission =
        PermissionLauncherFactory.create(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
            object : PermissionLauncher.Callback {
                // The permission cannot be asked for in-app any more, so the user is offered the
                // system settings screen through the intent the launcher supplies.
                override fun onSettingsRequired(intent: Intent) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.settings_push_notifications)
                        .setMessage(R.string.settings_push_error_message_android_no_notifications)
                        .setPositiveButton(R.string.permission_dialog_open_settings_button) { _, _ -> startActivity(intent) }
                        .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        .show()
                }

                // The result itself is ignored. The GPS provider is checked again and the whole
                // banner state is rebuilt, because granting or denying can change which message
                // applies.
                override fun onPermissionResult(granted: Boolean) {
                    val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val gpsDisabled = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    refreshPushState(gpsDisabled)
                }
            },
        )

    /**
     * Launcher for background location. handleLocationAction starts it when only foreground
     * location is held.
     */
    private val backgroundLocationPermission =
        PermissionLauncherFactory.create(
            this,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            object : PermissionLauncher.Callback {
                override fun onSettingsRequired(intent: Intent) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.onboarding_permission_location_services)
                        .setMessage(R.string.gps_disabled_subtitle)
                        .setPositiveButton(R.string.permission_dialog_open_settings_button) { _, _ -> startActivity(intent) }
                        .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        .show()
                }

                // Same rebuild as the notification callback: the banner and push-test section are
                // recomputed from the current GPS state whatever the result was.
                override fun onPermissionResult(granted: Boolean) {
                    val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val gpsDisabled = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    refreshPushState(gpsDisabled)
                }
            },
        )

    /**
     * Launcher for fine location. handleLocationAction starts it when no location permission is
     * held at all.
     */
    private val fineLocationPermission =
        PermissionLauncherFactory.create(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
            object : PermissionLauncher.Callback {
                override fun onSettingsRequired(intent: Intent) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.onboarding_permission_location_services)
                        .setMessage(R.string.gps_disabled_subtitle)
                        .setPositiveButton(R.string.permission_dialog_open_settings_button) { _, _ -> startActivity(intent) }
                        .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        .show()
                }

                // Rechecks GPS and rebuilds the banner so a grant clears the location error
                // straight away.
                override fun onPermissionResult(granted: Boolean) {
                    val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val gpsDisabled = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    refreshPushState(gpsDisabled)
                }
            },
        )

    /**
     * Holds the binding only while the view exists. It is set in onCreateView and cleared in
     * onDestroyView so the fragment does not keep the old view tree.
     */
    private var _binding: SettingsBinding? = null

    /**
     * Throws if read outside the view lifetime. Every method that touches the banner or the slider
     * layout must therefore run only while the view exists.
     */
    private val binding get() = _binding!!
    /**
     * Null until onViewCreated assigns it. onStart and onResume register it with LocationTracker,
     * and onStop removes it.
     */
    private var locationListener: LocationTracker.LocationListenerCallback? = null

    /**
     * Assigned in onViewCreated. The item click listeners write to it, so it must be set before
     * any of them can fire.
     */
    private lateinit var pushSlider: SeekBar

    /**
     * Legacy permission-result path. It only acts for request code 1 when background location is
     * still missing after the request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // The fragment may already be detached when the result arrives; in that case there is
        // nothing to show.
        val context = context ?: return
        if (requestCode == 1 &&
            !LocationPermissions.hasBackgroundLocation(context)
        ) {
            val activity = getActivity()
            if (activity != null) {
                // A false value after a denial means the system will not show the request again.
                // The only way left is the app settings page, which the dialog below opens.
                val shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, LocationPermissions.locationPermissionName)
                if (!shouldShowRequestPermissionRationale) {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.settings_gps_error_title)
                        .setMessage(R.string.settings_gps_error_message)
                        .setPositiveButton(
                            getString(R.string.button_title_configure),
                        ) { dialog, _ ->
                            LocationPermissions.openAppSettings(activity)
                            // The dialog is dismissed after starting the settings screen, so it
                            // does not remain when the user returns.
                            dialog.dismiss()
                        }.create()
                        .show()
                }
            }
        }
    }

    /**
     * Marks the three section titles as headings so screen readers can jump between sections.
     * Focus is then moved to the first title.
     */
    override fun focusTitle() {
        val pushTitle = findViewById<TextView>(R.id.settings_push_title)
        AccessibilityUtils.markAsHeading(pushTitle)
        val notificationsTitle = findViewById<TextView>(R.id.settings_notifications_title)
        AccessibilityUtils.markAsHeading(notificationsTitle)
        val helpTitle = findViewById<TextView>(R.id.settings_help_title)
        AccessibilityUtils.markAsHeading(helpTitle)

        // Posted so the focus event is sent after the view is attached and laid out; sent right
        // away it may be ignored.
        pushTitle.post { pushTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflated without attaching because the fragment system adds the returned root to the
        // container itself.
        _binding = SettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so no view reference survives while the fragment sits on the back
        // stack.
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // Push registration is renewed each time the screen is left, so favorite or level changes
        // made here reach the push service.
        PushService.registerPush(requireContext(), true)
    }

    /**
     * Rebuilds everything that may have changed outside the app while it was paused: GPS toggle,
     * permissions and favorites.
     */
    override fun onResume() {
        super.onResume()
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsDisabled = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        refreshPushState(gpsDisabled)
        renderFavorites(UserDatabaseProvider.getUserDatabase(context).userSettings())

        // The location row counts as active only when the GPS provider is on and background
        // location is granted. If either is missing, the row is drawn in the alert color.
        val locationScanning = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
            LocationPermissions.hasBackgroundLocation(requireContext())
        updateLocationRow(locationScanning)
        // Registers the listener again after returning from settings. Whether a double
        // registration with onStart matters depends on LocationTracker.
        LocationTracker.addListener(locationListener, context)
    }

    /**
     * Runs before onResume, so the favorites and banner are already drawn when the screen becomes
     * visible.
     */
    override fun onStart() {
        super.onStart()
        val userSettings = UserDatabaseProvider.getUserDatabase(context).userSettings()
        LocationTracker.addListener(locationListener, context)
        renderFavorites(userSettings)
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsDisabled = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        refreshPushState(gpsDisabled)
    }

    override fun onStop() {
        super.onStop()
        // Stops location availability callbacks while the screen is not visible. They resume in
        // onStart.
        LocationTracker.removeListener(locationListener, context)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Applies only the top system-bar inset as padding and keeps the current left, right and
        // bottom padding. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets: WindowInsetsCompat ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                systemBarsInsets.top,
                view.paddingRight,
                view.paddingBottom,
            )
            insets
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.settings_title)
        val userSettings = UserDatabaseProvider.getUserDatabase(context).userSettings()
        pushSlider = findViewById(R.id.settings_push_slider)
        // Maps the stored lowest level to a slider step: ALARM is 0, WARNING is 1, INFORMATION is
        // 2. Any other value leaves the slider at its layout default and does not call
        // updateWarnCheckboxes.
        when (userSettings.meldungMinType) {
            CapType.INFORMATION -> {
                // The change listener is attached only further down, so updateWarnCheckboxes is
                // called by hand here to paint the initial state.
                pushSlider.progress = 2
                updateWarnCheckboxes(2)
            }

            CapType.WARNING -> {
                pushSlider.progress = 1
                updateWarnCheckboxes(1)
            }

            CapType.ALARM -> {
                pushSlider.progress = 0
                updateWarnCheckboxes(0)
            }

            else -> {}
        }

        // Every progress change, by user or by code, repaints the items and saves the new level at
        // once. Nothing waits for the touch to end.
        pushSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                updateWarnCheckboxes(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        // Sized after layout because the width is 0 before the first layout pass.
        val sliderLayout = findViewById<View>(R.id.settings_push_slider_layout)
        sliderLayout.post {
            // Left and right padding are one sixth of the layout width minus half the thumb width.
            // Example: width 600 px and thumb 40 px give 100 - 20 = 80 px on each side, with 20 px
            // at the top.
            val padding = (sliderLayout.getWidth() / 6)
            val context = getContext()
            val thumb =
                if (context != null) ContextCompat.getDrawable(context, R.drawable.push_slider_thumb) else null
            // If the context is gone the thumb width counts as 0, so the padding is simply width /
            // 6.
            val thumbWidth = thumb?.intrinsicWidth ?: 0

            sliderLayout.setPadding(
                padding - thumbWidth / 2,
                20,
                sliderLayout.getWidth() / 6 - thumbWidth / 2,
                0,
            )
        }
        val context = getContext()
        if (context != null) {
            pushSlider.progressTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.main_color_info),
            )
        }

        val pushAlarm = findViewById<View>(R.id.settings_push_alarm)
        val pushWarning = findViewById<View>(R.id.settings_push_warning)
        val pushInformation = findViewById<View>(R.id.settings_push_information)
        // Tapping a level label moves the slider. That fires onProgressChanged, which repaints and
        // saves just as a drag would.
        pushAlarm.setOnClickListener { pushSlider.progress = 0}
        pushWarning.setOnClickListener { pushSlider.progress = 1 }
        pushInformation.setOnClickListener { pushSlider.progress = 2 }
        val pushTest = findViewById<View>(R.id.settings_push_test_button)
        val favoritesEdit = findViewById<View>(R.id.settings_edit_favorites)
        // Hides this fragment and adds the push test screen on top, instead of replacing it. This
        // keeps this view alive, and back returns here through the "pushtest" entry.
        pushTest.setOnClickListener {
            parentFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.fragment_slide_show,
                    R.anim.fragment_slide_hide,
                    R.anim.fragment_slide_back_show,
                    R.anim.fragment_slide_back_hide,
                ).hide(this)
                .add(
                    R.id.main_frame_controller,
                    PushTestFragment.newInstance(),
                ).addToBackStack("pushtest")
                .commit()
        }
        // The favorites editor is shown as a child dialog, so it is tied to this fragment's
        // lifecycle.
        favoritesEdit.setOnClickListener { OnboardingDialogFragment.newInstance().show(childFragmentManager, "favorites") }

        // Built here rather than as a field because the callback touches views. It exists before
        // onStart first registers it.
        locationListener =
            object : LocationTracker.LocationListenerCallback {
                // Availability covers the location source. It feeds both the banner (as
                // gpsDisabled, hence the negation) and the location row color.
                override fun onAvailabilityChanged(locationAvailable: Boolean) {
                    // Callbacks can arrive after the fragment is detached; continuing would crash
                    // on requireContext and the binding.
                    if (this@SettingsFragment.context == null) {
                        return
                    }

                    refreshPushState(!locationAvailable)
                    updateLocationRow(locationAvailable)
                }

                // Individual fixes are not used on this screen, only availability.
                override fun onLocation(location: Location) {
                }
            }

        val systemTest = findViewById<CheckBox>(R.id.settings_system_test_meldungen)
        // Set before the listener is attached, so the initial value is not saved again.
        systemTest.isChecked = userSettings.wantsSystemTestMeldungen
        // Each toggle is saved right away and triggers a reload of the alert lists in
        // MainActivity.
        systemTest.setOnCheckedChangeListener { _, isChecked: Boolean ->
            saveSystemTestSetting(
                isChecked,
            )
        }


        val faqButton = findViewById<TextView>(R.id.settings_help_faq_button)
        val imprint = findViewById<TextView>(R.id.settings_help_imprint)
        val emergencyNumbers = findViewById<TextView>(R.id.settings_help_emergency_numbers)
        val legal = findViewById<TextView>(R.id.settings_help_legal)
        val support = findTextViewById<TextView>(R.id.settings_help_support_mail)

        // The support text comes from a string resource that TextLinkifier turns into tappable
        // links.
        TextLinkifier.setLinkifiedResource(support, R.string.settings_help_support_mail)
        // Opens the in-app info page for the given key with a slide transition, replacing this
        // fragment.
        emergencyNumbers.setOnClickListener {
            FragmentTransitions.replaceWithTransition(
                this,
                InfoFragment.newInstance("notfallnummern"),
                FragmentTransitions.TransitionType.SLIDE,
            )
        }

        // The screen view is tracked before the FAQ opens in an external viewer through
        // ACTION_VIEW.
        faqButton.setOnClickListener {
            Tracker.trackScreen("Einstellungen/HilfeZurApp/FAQ")
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.faq_url)),
                ),
            )
        }
        // The underline flag is ORed in so any paint flags already set stay in place.
        emergencyNumbers.paintFlags = emergencyNumbers.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        imprint.setOnClickListener {
            FragmentTransitions.replaceWithTransition(
                this,
                InfoFragment.newInstance("impressum"),
                FragmentTransitions.TransitionType.SLIDE,
            )
        }
        imprint.paintFlags = imprint.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Opens the legal page URL from resources in an external viewer and tracks the screen
        // first.
        legal.setOnClickListener {
            Tracker.trackScreen("Einstellungen/HilfeZurApp/Rechtliches")
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(this.getString(R.string.settings_help_rechtliches_url)),
                ),
            )
        }
        legal.paintFlags = legal.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Tracks this screen once per view creation, not on each resume.
        Tracker.trackScreen("Einstellungen")
    }

    /**
     * Builds the special location row that replaces the plain placeholder at index 0 of the
     * favorites layout. Its colors reflect whether location is usable.
     */
    private fun createLocationFavoriteRow(locationScanning: Boolean): View {
        val favoritesLayout = findViewGroupById<ViewGroup>(R.id.settings_favoriten_layout)
        // Inflated with the layout as parent for correct layout params but not attached;
        // updateLocationRow inserts it.
        val view = layoutInflater.inflate(R.layout.item_favorite_settings, favoritesLayout, false)

        val navigation =
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_navigation,
            )
        // Tint example: scanning gives the navigation color, not scanning gives the alert color.
        // getDrawable may return null, so tinting is skipped then.
        navigation?.setTint(
            requireContext().getColor(if (locationScanning) R.color.icon_color_navigation else R.color.surface_alert),
        )
        view
            .findViewById<ImageView>(
                R.id.settings_favorite_icon,
            ).setImageDrawable(navigation)
        // The canton icon background used by other rows is cleared so only the tinted arrow shows.
        view.findViewById<ImageView>(R.id.settings_favorite_icon).setBackgroundColor(Color.TRANSPARENT)
        view
            .findViewById<TextView>(
                R.id.settings_favorite_name,
            ).setText(requireContext().getString(R.string.settings_items_title_location))
        view
            .findViewById<TextView>(
                R.id.settings_favorite_name,
            ).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_canton_title))
        // The name turns red when location is not scanning, and also when scanning is reported but
        // background location is missing. The availability callback can pass true without checking
        // that permission.
        if (locationScanning) {
            val hasBackground = LocationPermissions.hasBackgroundLocation(requireContext())
            if (!hasBackground) {
                view
                    .findViewById<TextView>(
                        R.id.settings_favorite_name,
                    ).setTextColor(ContextCompat.getColor(requireContext(), R.color.surface_alert))
            }
        } else {
            view
                .findViewById<TextView>(
                    R.id.settings_favorite_name,
                ).setTextColor(ContextCompat.getColor(requireContext(), R.color.surface_alert))
        }
        // The content description is set on the row so screen readers announce the location title
        // once, not the inner views.
        view.contentDescription = requireContext().getString(R.string.settings_items_title_location)
        return view
    }

    /**
     * Chooses the banner message when push alerts may not work. The checks run in priority order:
     * alerts unavailable (Play services, then notification permission, then no push token), then
     * nothing subscribed, otherwise the banner is hidden.
     */
    private fun showPushStatus() {
        val context = getContext() ?: return
        // The first banner is replaced by one of the more specific ones below; it only shows if
        // none of them apply.
        if (!LocationPermissions.canReceiveAlerts(context)) {
            showErrorBanner(
                visible = true,
                showAction = false,
                titleRes = R.string.settings_notifications_deactivated_title,
                descriptionRes = R.string.settings_notifications_subtitle,
            )
            // The level slider is hidden while alerts cannot be received. refreshPushState shows
            // it again before each check.
            binding.settingsPushSliderLayout.visibility = View.GONE
            // Play services are checked before notifications because without them no push token
            // can exist, whatever the permission state.
            if (!LocationPermissions.isPlayServicesAvailable(context)) {
                val googleApi = GoogleApiAvailability.getInstance()
                val status = googleApi.isGooglePlayServicesAvailable(requireContext())

                // Resolvable errors, such as an outdated or disabled install, get an action that
                // opens Google's own repair dialog. Other errors only get an explanation.
                if (googleApi.isUserResolvableError(status)) {
                    showErrorBanner(
                        visible = true,
                        showAction = true,
                        titleRes = R.string.settings_notifications_deactivated_title,
                        descriptionRes = R.string.settings_push_error_message_android_playservices_resolvable,
                    )
                    // Set after showErrorBanner on purpose, since showErrorBanner installs its own
                    // click listener and would replace this one.
                    binding.banner.bannerActionButton.setOnClickListener(
                        View.OnClickListener {
                            // The activity may be gone by the time of the tap, in which case
                            // nothing happens.
                            activity?.let { LocationPermissions.showPlayServicesErrorDialog(context, it) }
                        },
                    )
                } else {
                    showErrorBanner(
                        visible = true,
                        showAction = false,
                        titleRes = R.string.settings_notifications_deactivated_title,
                        descriptionRes = R.string.settings_push_error_message_android_playservices_unresolvable,
                    )
                }

            } else if (!LocationPermissions.isNotificationEnabled(context)) {
                // This case gets an action button that asks for the notification permission
                // through the launcher field.
                showErrorBanner(
                    visible = true,
                    showAction = true,
                    titleRes = R.string.settings_notifications_deactivated_title,
                    descriptionRes = R.string.error_push_permission_missing_text,
                )
                // Like the Play services action, this must stay after showErrorBanner or the
                // default no-op action would win.
                binding.banner.bannerActionButton.setOnClickListener { notificationPermission.launch() }
            } else {
                // Play services and the notification permission are both fine, but alerts still
                // cannot be received, so the remaining cause shown is the missing push token.
                showErrorBanner(
                    visible = true,
                    showAction = false,
                    titleRes = R.string.settings_notifications_deactivated_title,
                    descriptionRes = R.string.settings_push_error_message_android_nopushtoken,
                )
            }
        } else if (!UserDatabaseProvider.getUserDatabase(context).userSettings().wantsGpsPush &&
            UserDatabaseProvider.getUserDatabase(context).settingsCantonList().favorites.size == 0
        ) {
            // Alerts work, but nothing is subscribed: neither a location subscription nor any
            // favorite.
            showErrorBanner(
                visible = true,
                showAction = false,
                titleRes = R.string.settings_notifications_deactivated_title,
                descriptionRes = R.string.settings_notifications_subtitle,
            )
        } else {
            // Hidden state. The resource ids are not read because the method returns before using
            // them.
            showErrorBanner(false, false, 0, 0)
        }
    }

    /**
     * Shows or hides the one shared banner. Every call overwrites title, description and click
     * action, so the last caller wins. The default action does nothing.
     */
    private fun showErrorBanner(
        visible: Boolean,
        showAction: Boolean,
        titleRes: Int,
        descriptionRes: Int,
        action: () -> Unit = { },
    ) {
        val banner = binding.banner
        banner.bannerContainer.setVisibility(if (visible) View.VISIBLE else View.GONE)
        // Title and action are left unchanged when hiding, so a later call with visible true must
        // always supply new content.
        if (!visible) return
        banner.bannerActionButton.visibility = if (showAction) View.VISIBLE else View.GONE
        banner.bannerTitle.setText(titleRes)
        banner.bannerDescription.setText(descriptionRes)
        // The action is read at tap time, so the lambda passed in, not a copy of any earlier one,
        // decides what runs.
        banner.bannerActionButton.setOnClickListener(View.OnClickListener { action() })
    }

    /**
     * Same as the resource-based version, for text built at runtime, such as the two-line combined
     * title in refreshPushState.
     */
    private fun showErrorBanner(
        visible: Boolean,
        showAction: Boolean,
        title: String,
        description: String,
        action: () -> Unit,
    ) {
        val banner = binding.banner
        banner.bannerContainer.setVisibility(if (visible) View.VISIBLE else View.GONE)
        if (!visible) return
        banner.bannerActionButton.visibility = if (showAction) View.VISIBLE else View.GONE
        banner.bannerTitle.text =
            title
        banner.bannerDescription.text = description
        banner.bannerActionButton.setOnClickListener(View.OnClickListener { action() })
    }

    /**
     * Shows the location banner unless GPS is on and background location is granted, in which case
     * the banner is hidden.
     */
    private fun showLocationError(gpsDisabled: Boolean) {
        val context = getContext() ?: return
        if (!gpsDisabled && LocationPermissions.hasBackgroundLocation(context)) {
            binding.banner.bannerContainer.visibility = View.GONE
            return
        }
        // Title choice: GPS off gives the GPS-disabled title; GPS on with no permission gives the
        // general location error; GPS on with only foreground permission gives the
        // background-location title.
        showErrorBanner(
            visible = true,
            showAction = true,
            titleRes = if (gpsDisabled) R.string.gps_disabled_title else if (LocationPermissions.getLocationState(requireContext()) is LocationPermissionState.None) R.string.settings_gps_error_title else R.string.onboarding_v2_location_title_background_android,
            descriptionRes = if (gpsDisabled) R.string.gps_disabled_subtitle else R.string.settings_gps_error_message,
            action = {
                handleLocationAction(gpsDisabled)
            },
        )
    }

    /**
     * Rebuilds the favorites list from the database and, when location push is wanted, puts a
     * placeholder at index 0. updateLocationRow then replaces that placeholder with the styled
     * location row.
     */
    private fun renderFavorites(userSettings: UserSettings) {
        val userDatabase = UserDatabaseProvider.getUserDatabase(context)
        val settingsCantonList = userDatabase.settingsCantonList()
        val favorites = settingsCantonList.favorites
        if (userSettings.wantsGpsPush) {
            val title = requireContext().getString(R.string.settings_items_title_location)
            // The placeholder uses the location title as both canton fields and INFORMATION as its
            // level. It only has to fill slot 0 until it is replaced.
            favorites.add(
                0,
                Favorite(Canton(title, title), CapType.INFORMATION),
            )
        }

        val favoritesLayout = findViewGroupById<ViewGroup>(R.id.settings_favoriten_layout)
        // Cleared first so repeated calls from onStart, onResume and others do not stack up rows.
        favoritesLayout.removeAllViews()
        for (favorite in favorites) {
            val view = layoutInflater.inflate(R.layout.item_favorite_settings, favoritesLayout, false)
            val icon = view.findViewById<ImageView>(R.id.settings_favorite_icon)
            // The icon is looked up from the canton. For the location placeholder this result is
            // overwritten when updateLocationRow swaps the row.
            icon.setImageResource(
                CantonIcons.getCantonIcon(
                    context,
                    favorite.canton,
                ),
            )
            val title = view.findViewById<TextView>(R.id.settings_favorite_name)
            title.text = favorite.canton.name
            view.contentDescription = favorite.canton.name
            favoritesLayout.addView(view)
        }
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationScanning =
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                LocationPermissions.hasBackgroundLocation(requireContext())
        // Must run after the loop, because it removes and replaces the view at index 0 that the
        // loop just added.
        updateLocationRow(locationScanning)
    }

    /**
     * Starts the step that fixes the current location problem. It matches the banner titles chosen
     * in showLocationError.
     */
    private fun handleLocationAction(gpsDisabled: Boolean) {
        // Background location is its own runtime permission only from Android 10 (Q) on; on older
        // versions foreground access is not followed by a separate request here.
        val hasApi29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        if (gpsDisabled) {
            // A disabled location provider cannot be turned on by a permission; the system
            // location settings are opened instead.
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } else {
            when (LocationPermissions.getLocationState(requireContext())) {
                is LocationPermissionState.Background -> Unit

                is LocationPermissionState.Foreground -> {
                    if (hasApi29) {
                        backgroundLocationPermission.launch()
                    }
                }

                // Without any location permission, fine location has to be granted before
                // background location can be asked for.
                LocationPermissionState.None -> fineLocationPermission.launch()
            }
        }
    }

    /**
     * Copies the current settings with only the system-test flag changed, so the other fields keep
     * their stored values.
     */
    private fun saveSystemTestSetting(isChecked: Boolean) {
        val userDatabase = UserDatabaseProvider.getUserDatabase(context)
        userDatabase.updateUserSettings(
            userDatabase.userSettings().copy(wantsSystemTestMeldungen = isChecked),
        )
        // Reloads the alert data, if MainActivity has loaded it, so system test alerts appear or
        // disappear without a restart.
        MainActivity.reloadLoaderManagerIfExists()
    }

    /**
     * Central banner decision. The push-test section is hidden and the slider shown first, then
     * exactly one branch sets the banner, and only the last two branches show the push-test
     * section again.
     */
    private fun refreshPushState(gpsDisabled: Boolean) {
        val context = getContext() ?: return
        val userDatabase = UserDatabaseProvider.getUserDatabase(requireContext())
        val settingsCantonList: SettingsCantonList = userDatabase.settingsCantonList()
        val wantsLocation: Boolean = userDatabase.userSettings().wantsGpsPush
        val pushTestSection = findViewById<LinearLayout>(R.id.settings_push_test_section)
        pushTestSection.visibility = View.GONE
        binding.settingsPushSliderLayout.visibility = View.VISIBLE
        // Nothing to be alerted about: no favorites and no location subscription. The banner
        // offers the favorites editor and stops before any permission checks.
        if (settingsCantonList.favorites
                .isNullOrEmpty() && !wantsLocation
        ) {
            showErrorBanner(
                visible = true,
                showAction = true,
                titleRes = R.string.error_no_favorites_or_location_title,
                descriptionRes = R.string.error_no_favorites_or_location_subtitle,
                action = {
                    OnboardingDialogFragment.newInstance().show(childFragmentManager, "favorites")
                },
            )
            return
        }
        // Worst case first: alerts unavailable and location wanted but unusable. Both problems are
        // merged into one banner, with the location fix as the action.
        if (!LocationPermissions.canReceiveAlerts(context) &&
            wantsLocation &&
            (gpsDisabled || !LocationPermissions.hasBackgroundLocation(context))
        ) {
            // The two titles are joined with a blank line so both problems can be read in the one
            // banner title.
            val title: String = (
                getString(R.string.settings_gps_error_title) +
                    "\n \n" +
                    getString(R.string.notifications_disabled_error_title)
                )
            val description: String = getString(R.string.gps_and_notifications_disabled_subtitle)
            showErrorBanner(visible = true, showAction = true, title = title, description = description, action = { handleLocationAction(gpsDisabled) })
        } else if (!LocationPermissions.canReceiveAlerts(context)) {
            showPushStatus()
        } else if (wantsLocation &&
            (gpsDisabled || !LocationPermissions.hasBackgroundLocation(context))
        ) {
            // Alerts work but location does not, so the push test is still offered and the banner
            // explains the location issue.
            pushTestSection.visibility = View.VISIBLE
            showLocationError(gpsDisabled)
        } else {
            // Everything works: the push test is shown and the banner hidden.
            pushTestSection.visibility = View.VISIBLE
            showErrorBanner(false, false, 0, 0)
        }
    }

    /**
     * Swaps the row at index 0 for a freshly styled location row. It relies on the favorites
     * layout already having the location placeholder there, which renderFavorites adds whenever
     * wantsGpsPush is set.
     */
    fun updateLocationRow(locationScanning: Boolean) {
        val userDatabase = UserDatabaseProvider.getUserDatabase(context)
        val userSettings = userDatabase.userSettings()
        if (userSettings.wantsGpsPush) {
            val favoritesLayout = findViewGroupById<ViewGroup>(R.id.settings_favoriten_layout)
            // Removed first so the list does not grow by one row on each availability change.
            favoritesLayout.removeViewAt(0)
            favoritesLayout.addView(createLocationFavoriteRow(locationScanning), 0)
        }
    }

    /**
     * Repaints the three level items for a slider step and saves the matching lowest level. Alarm
     * stays on at every step; the steps only add warning and information.
     */
    private fun updateWarnCheckboxes(progress: Int) {
        val pushAlarm = findViewById<CheckBox>(R.id.settings_push_alarm)
        val pushWarning = findViewById<CheckBox>(R.id.settings_push_warning)
        val pushInformation = findViewById<CheckBox>(R.id.settings_push_information)
        // Alarm is always selected, so its text always uses the alarm font color.
        pushAlarm.setTextColor(Color.parseColor(WarnColorHelper.fontColorForWarnTypeHex(CapType.ALARM)))
        when (progress) {
            0 -> {
                pushAlarm.setChecked(true)
            }

            1 -> {
                pushWarning.setChecked(true)
            }

            2 -> {
                pushInformation.setChecked(true)
            }

            else -> {}
        }
        // These cumulative checks decide the final state; the when above only checks the item at
        // the exact step. Example: step 1 leaves information off, warning on and alarm on.
        pushInformation.setChecked(progress >= 2)
        pushWarning.setChecked(progress >= 1)
        pushAlarm.setChecked(progress >= 0)
        if (progress >= 1) {
            pushWarning.setCompoundDrawablesWithIntrinsicBounds(
                null,
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_meldung_warnung,
                    null,
                ),
                null,
                null,
            )
            pushWarning.setTextColor(Color.parseColor(WarnColorHelper.fontColorForWarnTypeHex(CapType.WARNING)))
        } else {
            pushWarning.setCompoundDrawablesWithIntrinsicBounds(
                null,
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_meldung_warnung_gray,
                    null,
                ),
                null,
                null,
            )
            // Unselected levels get a fixed light gray text to match the gray icon.
            pushWarning.setTextColor(0xffd6d9db.toInt())
        }
        if (progress >= 2) {
            pushInformation.setCompoundDrawablesWithIntrinsicBounds(
                null,
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_meldung_information,
                    null,
                ),
                null,
                null,
            )
            pushInformation.setTextColor(Color.parseColor(WarnColorHelper.fontColorForWarnTypeHex(CapType.INFORMATION)))
        } else {
            pushInformation.setCompoundDrawablesWithIntrinsicBounds(
                null,
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_meldung_information_gray,
                    null,
                ),
                null,
                null,
            )
            pushInformation.setTextColor(0xffd6d9db.toInt())
        }
        // Maps the step back to the stored type, the inverse of onViewCreated: 2 is INFORMATION, 1
        // is WARNING, 0 or any lower value is ALARM.
        val selectedType =
            if (progress >= 2) {
                CapType.INFORMATION
            } else {
                if (progress >= 1) CapType.WARNING else CapType.ALARM
            }

        val userDatabase = UserDatabaseProvider.getUserDatabase(context)
        val updatedSettings =
            userDatabase.userSettings().copy(
                meldungMinType = selectedType,
            )
        // Saved on every progress change. The push registration follows in onPause.
        userDatabase.updateUserSettings(updatedSettings)
    }

    companion object {
        /**
         * Allows Java callers to use SettingsFragment.newInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(): SettingsFragment = SettingsFragment()
    }

}
