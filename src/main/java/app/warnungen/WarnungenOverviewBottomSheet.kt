/*
 * Shows the bottom sheet over the warnings map: the warning list, a count or last-update header, a
 * general error view, an info banner and a card about location or notification problems. Flows
 * from WarningsViewModel drive the content. The sheet's viewModel carries the requested sheet
 * state and the peek height. hideOverviewBottomSheet and restoreSheetState work as a pair: hiding
 * stores the scroll position and sheet state and sets the peek height to zero, and restoring
 * brings both back. The three permission launchers all run updateGpsStatus again when a result
 * arrives, so the problem card is rebuilt after each permission change.
 */
package app.warnungen

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.alerts.ui.ClickThrottle
import app.alerts.ui.DateFormatter
import app.alerts.ui.LocationPermissionState
import app.alerts.ui.LocationPermissions
import app.alerts.ui.LocationTracker
import app.data.CapManagerProvider
import app.data.UserDatabaseProvider
import app.meetingpoint.NotfalltreffpunktDetailViewModel
import permissions.PermissionLauncher
import permissions.PermissionLauncherFactory
import app.settings.SettingsCheck
import alerts.CapUpdateResultHelper
import app.ui.bottomsheet.BaseBottomSheetFragment
import app.fragments.OnboardingDialogFragment
import app.aldavia.form.Tracker
import app.livedata.collectFlow
import app.livedata.collectLatest
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.databinding.WarnungOverviewBottomSheetBinding
import ch.admin.babs.alertswiss.shared.cap.AlertswissBannerMeldung
import ch.admin.babs.alertswiss.shared.cap.Location
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import theme.TextStyles

/**
 * Bottom sheet above the warnings map showing the list of current warnings
 * together with error and permission hints.
 */
class WarnungenOverviewBottomSheet :
    BaseBottomSheetFragment<WarnungOverviewBottomSheetBinding>(WarnungOverviewBottomSheetBinding::inflate) {

    /**
     * The sheet reports this tag as its bottomSheetType. It is the same canonical class name that
     * other sheets use to find this fragment.
     */
    private val bottomSheetTag: String = CLASS_NAME

    private val warningsViewModel: WarningsViewModel by activityViewModels()
    private val detailViewModel: WarnungenDetailViewModel by activityViewModels()
    private val sharedViewModel: NotfalltreffpunktDetailViewModel by activityViewModels()
    /**
     * Set by hideOverviewBottomSheet, used and then cleared by restoreSheetState, and kept in the
     * saved instance state so a hide can survive the fragment being recreated.
     */
    private var preHidingSheetState: Int? = null
    private var preHidingScrollState: Int? = null
    /**
     * While this is true, syncMapPeekHeight does nothing, so layout passes cannot bring back a
     * peek height that hiding set to zero.
     */
    private var isHiding = false
    /**
     * Holds the last value worked out by isSheetExpanded, so that a Pending error state keeps
     * showing the previous result.
     */
    private var wasSheetExpanded = false

    // Whether the error view is shown; while the error state is pending the last known value is kept.
    private val isSheetExpanded: Boolean
        get() {
            // Each read writes wasSheetExpanded as a side effect. An Error state makes this true,
            // and every caller then hides the count and last-update header while the error view is
            // shown.
            val expanded = when (warningsViewModel.errorState.value) {
                ErrorViewState.None -> false
                is ErrorViewState.Error -> true
                ErrorViewState.Pending -> wasSheetExpanded
            }
            wasSheetExpanded = expanded
            return expanded
        }

    companion object {
        /**
         * canonicalName is nullable for local and anonymous classes, so it is asserted here; this
         * top-level class always has one.
         */
        val CLASS_NAME: String = WarnungenOverviewBottomSheet::class.java.canonicalName!!
        fun newInstance(): WarnungenOverviewBottomSheet = WarnungenOverviewBottomSheet()

        /**
         * These keys hold the pre-hiding values in the Bundle. They are only written when a value
         * exists, so onCreate checks containsKey before it reads.
         */
        private const val KEY_PRE_HIDING_SHEET_STATE = "preHidingBottomSheetState"
        private const val KEY_PRE_HIDING_SCROLL_STATE = "preHidingScrollState"
    }

    override val bottomSheetType: String
        get() = bottomSheetTag

    override fun onSlide(offset: Float) {
        // Slide callbacks can still arrive after the fragment is detached, and getBinding would
        // fail then.
        if (!isAdded) return

        when (warningsViewModel.stateEvents.value) {
            is WarningsState.Content -> {
                when {
                    // Near collapsed (offset below 0.1) the warning count shows. Near expanded
                    // (above 0.9) the last-update row shows instead. Between 0.1 and 0.9 nothing
                    // changes, so the last visibility stays while dragging. For example, offset
                    // 0.05 with no error shows the counter and hides the last-update row.
                    offset < 0.1 -> {
                        getBinding().warningsCounter.countContainer.isVisible = !isSheetExpanded
                        getBinding().lastUpdate.lastUpdate.isVisible = false
                    }

                    offset > 0.9 -> {
                        getBinding().lastUpdate.lastUpdate.isVisible = !isSheetExpanded
                        getBinding().warningsCounter.countContainer.isVisible = false
                    }
                }
            }

            else -> {
                // If there is no content yet, neither header shows, whatever the slide offset.
                getBinding().warningsCounter.countContainer.isVisible = false
                getBinding().lastUpdate.lastUpdate.isVisible = false
            }
        }
    }

    /**
     * This matches onSlide, but only for settled states. Dragging, settling or half-expanded
     * states leave visibility unchanged. The error and stateEvents collectors also call it to
     * re-apply visibility.
     */
    override fun onStateChanged(state: Int) {
        if (view == null) return
        when (warningsViewModel.stateEvents.value) {
            is WarningsState.Content -> {
                when (state) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        getBinding().lastUpdate.lastUpdate.isVisible = !isSheetExpanded
                        getBinding().warningsCounter.countContainer.isVisible = false
                    }

                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        getBinding().warningsCounter.countContainer.isVisible = !isSheetExpanded
                        getBinding().lastUpdate.lastUpdate.isVisible = false

                    }
                }
            }

            else -> {
                getBinding().warningsCounter.countContainer.isVisible = false
                getBinding().lastUpdate.lastUpdate.isVisible = false
            }
        }
    }

    fun restoreSheetState() {
        // isHiding must be cleared before syncMapPeekHeight, or that call would return at once and
        // leave the peek height at zero.
        isHiding = false
        syncMapPeekHeight()
        preHidingScrollState?.let { getBinding().root.scrollTo(0, it) }
        preHidingScrollState = null
        // If SettingsCheck is enabled the sheet is forced open. Otherwise it goes back to the
        // state recorded before hiding, or to the current state if none was recorded.
        viewModel.stateEvents.tryEmit(
            if (SettingsCheck.isEnabled(requireContext())) {
                BottomSheetBehavior.STATE_EXPANDED
            } else {
                preHidingSheetState ?: viewModel.currentState.value
            }
        )
        // Later changes to the setting use the same rule. Callbacks that run after this method
        // returns find preHidingSheetState cleared and fall back to currentState.
        SettingsCheck.observe(requireContext()) { enabled ->
            viewModel.stateEvents.tryEmit(
                if (enabled) {
                    BottomSheetBehavior.STATE_EXPANDED
                } else {
                    preHidingSheetState ?: viewModel.currentState.value
                }
            )
        }
        preHidingSheetState = null
    }

    fun hideOverviewBottomSheet() {
        // A second hide while already hidden would overwrite the stored scroll and sheet state
        // with the hidden values.
        if (isHiding) return
        lifecycleScope.launch(Dispatchers.Main) {
            preHidingScrollState = getBinding().root.scrollY
            preHidingSheetState = viewModel.currentState.value
            isHiding = true
            // A peek height of zero together with a collapse request takes the sheet off screen.
            // restoreSheetState later works the peek height out again.
            viewModel.peekHeight.update { 0 }
            viewModel.stateEvents.tryEmit(BottomSheetBehavior.STATE_COLLAPSED)
        }
    }

    /**
     * The first argument is the background-location flag from updateGpsStatus. When it is true,
     * the user is sent to the system location-source settings. When it is false, the permission
     * state decides: Background does nothing, Foreground asks for location services only on API 29
     * or higher, and None asks for fine location.
     */
    private fun handleLocationState(
        enabled: Boolean,
        state: LocationPermissionState,
        isApi29: Boolean
    ) {
        if (!enabled) {
            when (state) {
                is LocationPermissionState.Background -> Unit

                is LocationPermissionState.Foreground -> {
                    if (isApi29) {
                        locationServicesRequest.launch()
                    }
                }

                LocationPermissionState.None -> {
                    locationPermissionRequest.launch()
                }
            }
        } else {
            requireContext().startActivity(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            )
        }
    }

    /**
     * Builds the problem card from user settings and the permission and provider state. The card
     * shows only if the user has favorite cantons or GPS push turned on. Missing notifications
     * come before missing location, and a combined message covers the case where both are missing.
     * If nothing is wrong, the card is hidden.
     */
    fun updateGpsStatus() {
        // This is called from onResume, from the visible flow and from permission callbacks, any
        // of which can run when there is no view.
        if (!isAdded || view == null) {
            return
        }
        val context = getBinding().root.context
        val userDatabase = UserDatabaseProvider.getUserDatabase(requireContext())
        val userSettings = userDatabase.userSettings()
        val areGpsPushSettingsActivated = userSettings.wantsGpsPush
        val cantonList = userDatabase.settingsCantonList()
        val hasBackgroundLocation = LocationPermissions.hasBackgroundLocation(context)
        val isLocationProviderEnabled = (requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(
            LocationManager.GPS_PROVIDER
        )
        // Android Q is API 29. This flag controls whether a foreground-only permission state leads
        // to a location-services request.
        val isAndroidApi29OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val locationServiceState = LocationPermissions.getLocationState(requireContext())
        val isPermissionDenied = locationServiceState is LocationPermissionState.None
        val hasNotificationsEnabled = LocationPermissions.canReceiveAlerts(context)
        with(getBinding().settingsNotification) {
            // Reset every time, because some branches below hide the button and the card is reused
            // from earlier calls.
            changePermissionButton.isVisible = true

            // A null favorites list counts as having no favorites.
            val hasFavoritesOrGpsPush = cantonList.favorites?.isNotEmpty() == true || areGpsPushSettingsActivated
            when {
                hasFavoritesOrGpsPush -> {
                    when {

                        // Both notifications and location are missing. The two titles are joined
                        // with a blank-looking line between them, and the button deals only with
                        // the location side.
                        !hasNotificationsEnabled && areGpsPushSettingsActivated && (!isLocationProviderEnabled || !hasBackgroundLocation) -> {
                            titleText.text =
                                getString(R.string.settings_gps_error_title) + "\n" + " " + "\n" + getString(R.string.notifications_disabled_error_title)
                            subtitleText.text =
                                getString(R.string.gps_and_notifications_disabled_subtitle)
                            changePermissionButton.setOnClickListener {
                                handleLocationState(
                                    hasBackgroundLocation,
                                    locationServiceState,
                                    isAndroidApi29OrHigher
                                )
                            }
                        }

                        !hasNotificationsEnabled -> {
                            when {
                                // Play Services is checked before push state. If the error can be
                                // resolved, the button shows the Play Services resolution dialog;
                                // if not, the button is hidden.
                                LocationPermissions.isPlayServicesAvailable(context).not() -> {
                                    val googleApiAvailability = GoogleApiAvailability.getInstance()
                                    val status =
                                        googleApiAvailability.isGooglePlayServicesAvailable(
                                            requireContext()
                                        )
                                    if (googleApiAvailability.isUserResolvableError(
                                            status
                                        )
                                    ) {
                                        titleText.setText(
                                            R.string.settings_notifications_deactivated_title
                                        )
                                        subtitleText.setText(
                                            R.string.settings_push_error_message_android_playservices_resolvable
                                        )
                                        changePermissionButton.setOnClickListener {
                                            activity?.let {
                                                LocationPermissions.showPlayServicesErrorDialog(
                                                    context,
                                                    it
                                                )
                                            }
                                        }
                                    } else {
                                        titleText.setText(
                                            R.string.settings_notifications_deactivated_title
                                        )
                                        subtitleText.setText(
                                            R.string.settings_push_error_message_android_playservices_unresolvable
                                        )
                                        changePermissionButton.isVisible =
                                            false
                                    }
                                }

                                // Play Services is available but push is off, so the button asks
                                // for the notification permission.
                                LocationPermissions.isPushEnabled(context).not() -> {
                                    titleText.setText(
                                        R.string.settings_notifications_deactivated_title
                                    )
                                    subtitleText.setText(
                                        R.string.error_push_permission_missing_text
                                    )
                                    changePermissionButton.setOnClickListener {
                                        notificationPermissionRequest.launch()
                                    }
                                }

                                else -> {
                                    titleText.setText(
                                        R.string.settings_notifications_deactivated_title
                                    )
                                    subtitleText.setText(
                                        R.string.settings_push_error_message_android_nopushtoken
                                    )
                                    changePermissionButton.isVisible =
                                        false
                                }
                            }
                        }

                        else -> {
                            when {
                                // Title priority: a turned-off GPS provider first, then a missing
                                // permission, then a missing background permission. For example,
                                // GPS on with only foreground permission gives the
                                // background-location title.
                                areGpsPushSettingsActivated && (!isLocationProviderEnabled || !hasBackgroundLocation) -> {
                                    titleText.text = when {
                                        !isLocationProviderEnabled -> getString(R.string.gps_disabled_title)
                                        isPermissionDenied -> getString(R.string.settings_gps_error_title)
                                        else -> getString(R.string.onboarding_v2_location_title_background_android)
                                    }
                                    subtitleText.text = when {
                                        !isLocationProviderEnabled -> getString(R.string.gps_disabled_subtitle)
                                        isPermissionDenied -> getString(R.string.settings_gps_error_message)
                                        else -> getString(R.string.settings_gps_error_message)
                                    }
                                    changePermissionButton.isEnabled = true
                                    changePermissionButton.setOnClickListener {
                                        handleLocationState(
                                            hasBackgroundLocation,
                                            locationServiceState,
                                            isAndroidApi29OrHigher
                                        )
                                    }
                                }

                                else -> {
                                    // Nothing is wrong, so the card is hidden. The early return
                                    // skips the root.isVisible = true below.
                                    root.isVisible = false
                                    return
                                }
                            }
                        }
                    }
                }

                else -> {
                    // With no favorites and no GPS push, the button opens the onboarding dialog so
                    // the user can set one up.
                    titleText.text =
                        getString(R.string.error_no_favorites_or_location_title)
                    subtitleText.text =
                        getString(R.string.error_no_favorites_or_location_subtitle)
                    changePermissionButton.setOnClickListener {
                        showFavoritesDialog()
                    }
                }
            }
            // Reached from every branch except the early return above.
            root.isVisible = true
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.let {
            if (savedInstanceState.containsKey(KEY_PRE_HIDING_SHEET_STATE))
                // The sheet state is read before currentState is reset to collapsed below, so a
                // saved pre-hiding state is not lost.
                preHidingSheetState = it.getInt(KEY_PRE_HIDING_SHEET_STATE)
            if (savedInstanceState.containsKey(KEY_PRE_HIDING_SCROLL_STATE))
                preHidingScrollState = it.getInt(KEY_PRE_HIDING_SCROLL_STATE)
        }
        // Every new instance starts collapsed, whatever state the viewModel held before.
        viewModel.currentState.value = BottomSheetBehavior.STATE_COLLAPSED
    }

    override fun onResume() {
        super.onResume()
        // Permissions, the GPS provider or notification settings may have changed while the app
        // was in the background.
        updateGpsStatus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        preHidingSheetState?.let { outState.putInt(KEY_PRE_HIDING_SHEET_STATE, it) }
        preHidingScrollState?.let { outState.putInt(KEY_PRE_HIDING_SCROLL_STATE, it) }
    }

    @Suppress("MissingPermission")
    private fun getLastLocation(): Location? {
        // Returns null when the tracker has no last fix. Otherwise it maps the platform location
        // to the shared Location type that capManager.alarms expects.
        return LocationTracker.getLastLocation(context)?.let {
            Location(it.latitude, it.longitude)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getBinding().lastUpdate.imageView.setOnClickListener {
            // Throttled taps are dropped. A tap that goes through cancels any running animation,
            // resets the rotation to 0 and turns the icon 180 degrees over 500 ms while the
            // refresh runs.
            if (ClickThrottle.isThrottled()) return@setOnClickListener
            it.animation?.cancel()
            it.rotation = 0f
            it.animate().rotation(180f).setDuration(500).start()

            warningsViewModel.refresh(true)
        }

        getBinding().warningsCounter.countContainer.setOnClickListener {
            if (ClickThrottle.isThrottled()) return@setOnClickListener
            // Tapping the collapsed counter opens the sheet, in the same way as an emission from
            // the expanded flow.
            expandSheet()
        }

        // The sheet background is taken from the onboarding background color.
        viewModel.backgroundColor.value =
            R.color.onboarding_background

        viewLifecycleOwner.collectFlow(viewModel.currentState) {
            if (it == BottomSheetBehavior.STATE_COLLAPSED) {
                // Returning to the top on collapse makes the header, which sets the peek height,
                // the part still visible.
                getBinding().root.smoothScrollTo(0, 0)
            }
        }
        viewLifecycleOwner.collectFlow(warningsViewModel.expanded) {
            if (it) {
                expandSheet()
            }
        }

        viewLifecycleOwner.collectFlow(warningsViewModel.banner) { meldung ->
            showBannerMessage(meldung)
        }

        // collectLatest drops a GPS status rebuild that is still running when a newer visibility
        // value arrives.
        viewLifecycleOwner.collectLatest(warningsViewModel.visible) {
            updateGpsStatus()
        }

        viewLifecycleOwner.collectFlow(warningsViewModel.errorState) { errorState ->
            when (errorState) {
                ErrorViewState.None -> getBinding().generalErrorView.root.isVisible = false
                is ErrorViewState.Error -> {
                    getBinding().generalErrorView.root.isVisible = true
                    renderErrorState(errorState.error)
                }
                // Pending leaves the error view as it is. isSheetExpanded likewise keeps its last
                // value.
                ErrorViewState.Pending -> Unit
            }
            // The error view's visibility changes the result of isSheetExpanded, so the header
            // visibility is worked out again for the current sheet state.
            onStateChanged(viewModel.currentState.value)

        }
        viewLifecycleOwner.collectFlow(warningsViewModel.stateEvents) { state ->
            when (state) {
                WarningsState.None -> {
                    // The no-permission box is shown unless the error view is already showing.
                    setNoPermissionBoxVisible(!isSheetExpanded)
                    setWarningCount(0)
                }

                is WarningsState.Content -> {
                    setWarningCount(state.items.size)
                    setNoPermissionBoxVisible(false)
                    val lastUpdate =
                        if (state.lastUpdate > 0) state.lastUpdate.formatTimestamp() else "-"
                    getBinding().lastUpdate.lastUpdateText.text = lastUpdate
                    getBinding().lastUpdate.lastUpdateContainer.contentDescription =
                        getString(R.string.last_update) + " " + lastUpdate
                    onStateChanged(viewModel.currentState.value)
                }
            }

        }
        viewLifecycleOwner.collectFlow(warningsViewModel.pushId) { data ->
            val (pushId, shownIds) = data
            // A push detail is opened only once at least one item has been shown and a push id is
            // waiting.
            if (shownIds.isNotEmpty() && pushId != null) {
                handlePushDetail(pushId)
            }
        }
        viewLifecycleOwner.collectFlow(warningsViewModel.meldungen) { meldungen ->
            when {
                meldungen.isEmpty().not() -> {
                    // Tapping an entry asks detailViewModel to load that warning's detail by
                    // identifier. Today's date is passed in, which lets the list show today's
                    // entries apart from older ones.
                    getBinding().composeView.setContent {
                        warnungenOverviewContent(
                            meldungen,
                            DateFormatter.INSTANCE.today(),
                            { overview ->
                                detailViewModel.loadMeldungDetail(overview.identifier)
                            }
                        )
                    }
                }
                else -> {
                    getBinding().composeView.setContent {
                        Text(
                            text = getString(R.string.onboarding_keine_meldungen),
                            modifier = Modifier.fillMaxWidth().padding(20.dp),
                            color = colorResource(R.color.title_text_color),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            style = TextStyles.bodyText()
                        )
                    }
                }
            }
        }

        // The header height can change with each layout, for example when the banner or the error
        // view appears, so the peek height is worked out again each time.
        getBinding().root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            syncMapPeekHeight()
        }
        Tracker.trackScreen("Meldungen/Uebersicht")
    }

    // Expands this sheet and closes an open detail sheet.
    private fun expandSheet() {
        // The expand request goes through the viewModel, and then the detail sheet, if present, is
        // looked up by its tag and closed so that only this sheet stays open.
        viewModel.stateEvents.tryEmit(BottomSheetBehavior.STATE_EXPANDED)
        val detailSheet = parentFragmentManager.findFragmentByTag(WarnungenDetailBottomSheet.CLASS_NAME)
        if (detailSheet != null) {
            (detailSheet as WarnungenDetailBottomSheet).close()
        }
    }

    // The peek height is the header height, capped at half of the sheet height.
    private fun syncMapPeekHeight() {
        // While hidden, the zero peek height stays in place.
        if (isHiding) return

        viewModel.peekHeight.update {

            val rootHeight = getBinding().root.height
            val headerHeight = getBinding().sheetHeader.height
            // For example, a 1200 px root with a 180 px header gives min(180, 600) = 180, and a
            // 300 px root gives min(180, 150) = 150.
            val peekHeight = minOf(headerHeight, (rootHeight * 0.5f).toInt())

            (requireParentFragment() as WarnungenMapFragment).applyMapPadding(peekHeight)
            peekHeight
        }
    }

    private fun handlePushDetail(pushId: String?) {
        val capManager = CapManagerProvider.getCapManager(context) ?: return

        // A push detail opens only when there are no alarms for the last known location, or for a
        // null location if there is no fix.
        if (pushId != null && capManager.alarms(getLastLocation()).isEmpty()) {
            // If no detail is found, the pushId is kept. The id is cleared only once a detail
            // exists, so the pushId collector won't open it a second time.
            val meldungDetail = capManager.meldungDetailFromPush(pushId) ?: return
            warningsViewModel.setPushId(null)
            CapUpdateResultHelper.sendMeldungDetailStatistics(requireContext(), meldungDetail.identifier, true)
            detailViewModel.setMeldungDetail(meldungDetail)
        }
    }

    private fun showFavoritesDialog() {
        // This passes false to newInstance and shows the dialog as a child of this sheet under a
        // fixed tag.
        OnboardingDialogFragment.newInstance(false).show(childFragmentManager, "overviewBottomSheet")
    }

    private fun showBannerMessage(meldung: AlertswissBannerMeldung?) {
        when (meldung) {
            // A null banner hides the whole banner. Otherwise the title and text are filled in,
            // and only a tap on the image opens the link, and only when a URL exists.
            null -> getBinding().infoBanner.root.visibility = View.GONE
            else -> getBinding().infoBanner.let { infoBanner ->
                infoBanner.root.visibility = View.VISIBLE
                infoBanner.bannerTitle.text = meldung.title
                infoBanner.bannerText.text = meldung.text

                infoBanner.infoBannerImageView.setOnClickListener {
                    meldung.url?.let { url -> startActivity(Intent(Intent.ACTION_VIEW, url.toUri())) }
                }
            }
        }
    }

    private fun setNoPermissionBoxVisible(isVisible: Boolean) {
        getBinding().noPermissionBox.root.isVisible = isVisible
    }

    /**
     * This uses the permission name from LocationPermissions and is launched by
     * handleLocationState for the foreground-only case on API 29 or higher. If the result needs
     * the settings screen, a dialog offers the supplied intent.
     */
    private val locationServicesRequest =
        PermissionLauncherFactory.create(
            this,
            LocationPermissions.locationPermissionName, object : PermissionLauncher.Callback {

                override fun onSettingsRequired(intent: Intent) {
                    AlertDialog.Builder(requireContext()).setTitle(R.string.onboarding_permission_location_services)
                        .setMessage(R.string.gps_disabled_subtitle).setPositiveButton(android.R.string.ok) { _, _ ->
                            startActivity(intent)
                        }.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }.create().show()
                }

                override fun onPermissionResult(isGranted: Boolean) {
                    updateGpsStatus()
                }
            }
        )

    /**
     * Asks for fine location when no location permission is held. Its settings dialog uses the
     * same title and message as the location-services launcher.
     */
    private val locationPermissionRequest =
        PermissionLauncherFactory.create(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION, object : PermissionLauncher.Callback {
                override fun onSettingsRequired(intent: Intent) {
                    AlertDialog.Builder(requireContext()).setTitle(R.string.onboarding_permission_location_services)
                        .setMessage(R.string.gps_disabled_subtitle).setPositiveButton(android.R.string.ok) { _, _ ->
                            startActivity(intent)
                        }.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }.create().show()
                }

                override fun onPermissionResult(isGranted: Boolean) {
                    updateGpsStatus()
                }
            }
        )

    /**
     * Launched from the card when push notifications are not enabled. After any result the card is
     * rebuilt to match.
     */
    private val notificationPermissionRequest =
        PermissionLauncherFactory.create(
            this,
            Manifest.permission.POST_NOTIFICATIONS, object : PermissionLauncher.Callback {

                override fun onSettingsRequired(intent: Intent) {
                    AlertDialog.Builder(requireContext()).setTitle(R.string.settings_push_notifications).setMessage(
                        R.string.settings_push_error_message_android_no_notifications
                    ).setPositiveButton(android.R.string.ok) { _, _ ->
                        startActivity(intent)
                    }.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }.create().show()
                }

                override fun onPermissionResult(isGranted: Boolean) {
                    updateGpsStatus()
                }
            }
        )

    /**
     * Fills the error view from an ErrorState. A null title hides the title view. A lastRefreshed
     * of 0 means there is no cached data, so the time shows "-". Otherwise the cache note is added
     * to the message and the {TIME} placeholder gets the formatted refresh time.
     */
    private fun renderErrorState(errorState: ErrorState) {
        with(getBinding().generalErrorView) {
            generalErrorViewTitle.isGone = errorState.title == null
            generalErrorViewTitle.text = errorState.title
            if (errorState.lastRefreshed == 0L) {
                generalErrorViewMessage.text = errorState.message
                generalErrorViewTimeLastRefreshed.text =
                    getString(R.string.pull_last_update).replace("{TIME}", "-")
            } else {
                val message = errorState.message + "\n\n" + getString(R.string.meldungen_cache_message)
                generalErrorViewMessage.text = message
                val formattedTime = errorState.lastRefreshed.formatTimestamp()
                generalErrorViewTimeLastRefreshed.text = getString(R.string.pull_last_update).replace("{TIME}", formattedTime)
            }
            generalErrorViewReloadButton.isVisible = errorState.showReload
            val urlButton = generalErrorViewUrlButton
            // The link button shows only when a link exists, and its label falls back to the URL
            // when the link has no text.
            errorState.link?.let { link ->
                urlButton.isVisible = true
                urlButton.text = link.text ?: link.url
                urlButton.setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW, link.url.toUri()))
                }
            } ?: run {
                urlButton.isVisible = false
            }
            // A new render always clears the spinner. A tap on reload swaps the button for the
            // spinner until the next error state, if any, renders again.
            generalErrorViewProgressBar.isVisible = false
            generalErrorViewReloadButton.setOnClickListener {
                generalErrorViewReloadButton.isVisible = false
                generalErrorViewProgressBar.isVisible = true
                warningsViewModel.refresh(false)
            }
        }
    }

    private fun setWarningCount(count: Int) {
        getBinding().warningsCounter.run {
            // Zero shows the "no warnings" title and hides the number. Any other count, including
            // 1, shows the plural title and the number. For example, 3 shows the plural title and
            // "3".
            val isPlural = count != 0
            warningsTitle.text = if (isPlural) getString(R.string.meldung_plural)
            else getString(R.string.onboarding_keine_meldungen)
            countText.isVisible = isPlural
            countText.text = "$count"
        }
    }

    /**
     * Timestamps at least 24 hours old show as a German date, and newer ones show only the time.
     * For example, 30 hours ago gives "dd.MM.yyyy", and 2 hours ago gives "HH:mm". Timestamps in
     * the future give a negative difference and show the time.
     */
    private fun Long.formatTimestamp(): String {
        val currentTimeMillis = System.currentTimeMillis()
        val difference = currentTimeMillis - this
        // 86,400,000 fits in an Int and is widened to Long when compared with the difference.
        val twentyFourHoursInMillis = 24 * 60 * 60 * 1000
        val pattern = if (difference >= twentyFourHoursInMillis) {
            "dd.MM.yyyy"
        } else {
            "HH:mm"
        }
        val dateFormat = SimpleDateFormat(pattern, Locale.GERMAN)
        return dateFormat.format(this)
    }
}
