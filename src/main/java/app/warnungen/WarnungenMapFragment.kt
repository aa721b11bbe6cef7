/*
 * Hosts the warning map, which shows alerts and emergency meeting points. It also coordinates the
 * bottom sheets stacked in one container, and keeps the map controls clear of them. Map taps,
 * view-model flows and sheet results all route selection changes through setMapSelection, so the
 * single mapSelection value drives the map highlight, the camera and both detail view models. Load
 * states and status messages from the cap loader become StatusViewState values on the shared
 * status view model. A location listener is created in onViewCreated, registered in each onResume
 * and removed in onStop, so onViewCreated must run before those callbacks.
 */
package app.warnungen

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.commit
import androidx.fragment.app.viewModels
import app.alerts.ui.GpsLocationLayer
import app.alerts.ui.LocationPermissions
import app.alerts.ui.LocationTracker
import app.alerts.ui.Version
import app.data.CapManagerProvider
import app.meetingpoint.MeetingPointDetailSheet
import app.meetingpoint.NotfalltreffpunkteXmlViewModel
import app.meetingpoint.NotfalltreffpunktDetailViewModel
import app.aldavia.form.Tracker
import app.push.GpsPushNotifications
import app.state.MeldungDetailState
import app.ui.binding.HomeScreenBinding
import app.ui.bottomsheet.BaseFragment
import app.ui.fragment.addFragment
import app.ui.fragment.replaceFragment
import app.livedata.collectFlow
import app.util.dp2px
import alerts.LoadState
import alerts.StatusMessageManager
import ch.admin.babs.alertswiss.BlockingAlarmDialog
import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.model.Notfalltreffpunkt
import ch.admin.babs.alertswiss.model.StatusMessage
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail
import ch.admin.babs.alertswiss.view.map.MeldungenSelectionCallback
import io.openmobilemaps.gps.shared.gps.GpsMode
import io.openmobilemaps.mapscore.shared.map.coordinates.Coord
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.Tiled2dMapVectorLayerSelectionCallbackInterface
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.VectorLayerFeatureInfo
import io.openmobilemaps.mapscore.shared.map.layers.tiled.vector.VectorLayerFeatureInfoValue
import io.sentry.Sentry
import java.util.ArrayList
import kotlin.collections.hashMapOf
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class WarnungenMapFragment :
    BaseFragment(R.layout.fragment_warnungen_new_map),
    StatusMessageManager.StateListener {

    /**
     * The current map selection is exactly one alert, exactly one meeting point, or nothing when
     * mapSelection is null.
     */
    private sealed class MapSelection {
        data class Meldung(val meldung: MeldungDetail) : MapSelection()

        data class Notfalltreffpunkt(val ntp: ch.admin.babs.alertswiss.model.Notfalltreffpunkt) : MapSelection()

        companion object {
            /** Feature value whose string value is [selectedId]. */
            fun createFeatureValue(selectedId: String?) = VectorLayerFeatureInfoValue(selectedId, null, null, null, null, null, null)
        }
    }

    private var _binding: HomeScreenBinding? = null
    private val binding
        get() = _binding!!

    private val detailViewModel: WarnungenDetailViewModel by activityViewModels()
    private val statusViewModel: StatusViewModel by activityViewModels()
    private val selectionViewModel: NotfalltreffpunktDetailViewModel by activityViewModels()

    private val mapViewModel: NotfalltreffpunkteXmlViewModel by viewModels()

    private var detailSheetHeight = 0f
    private var overviewSheetHeight = 0f
    private var meetingPointSheetHeight = 0f
    private var mapSelection: MapSelection? = null

    private lateinit var locationUpdateListener: LocationTracker.LocationListenerCallback

    /**
     * A loading failure refreshes status and then shows an error dialog state with a dismiss
     * button. The exception message is used when present, otherwise the generic subtitle.
     */
    override fun onError(error: Exception?, isInitialized: Boolean, dataLoadTime: Long) {
        statusViewModel.refresh()
        val data = StatusMessageDialogData(
            showDismissButton = true,
            title = getString(R.string.dialog_loading_error_title),
            message = error?.message ?: getString(R.string.dialog_loading_error_subtitle),
            dataLoadTime = dataLoadTime,
        )
        statusViewModel.setViewState(StatusViewState.Error(data))
    }

    override fun onStateChanged(state: LoadState, dataLoadTime: Long) {
        // LOADING and DONE map directly to view states. DONE also triggers a status refresh, and
        // NOT_LOADING leaves the current view state untouched.
        when (state) {
            LoadState.LOADING -> {
                statusViewModel.setViewState(StatusViewState.Loading)
            }
            LoadState.ERROR -> {
                val data = StatusMessageDialogData(
                    showDismissButton = true,
                    message = getString(R.string.dialog_loading_error_subtitle),
                    dataLoadTime = dataLoadTime,
                    title = getString(R.string.dialog_loading_error_title),
                )
                statusViewModel.setViewState(StatusViewState.Error(data))
            }
            LoadState.DONE -> {
                statusViewModel.setViewState(StatusViewState.Done)
                statusViewModel.refresh()
            }
            LoadState.NOT_LOADING -> {
                // NOOP
            }
        }
    }

    /**
     * Two independent parts of one message: a required version updates the update banner, and any
     * text is shown as an error-style dialog state. Either, both or neither can apply, and a null
     * message does nothing.
     */
    override fun onStatusMessage(message: StatusMessage?) {
        message?.requiredAppVersion?.let { requiredAppVersion ->
            showAppUpdateBanner(requiredAppVersion)
        }

        message?.message?.let { text ->
            val link = message.linkUrl?.let { LinkData(it, message.linkLabel) }
            val data = StatusMessageDialogData(
                showDismissButton = message.showReloadButton,
                link = link,
                message = text,
                dataLoadTime = message.dataLoadTime,
            )
            statusViewModel.setViewState(StatusViewState.Error(data))
        }
    }

    /**
     * Bridges alert taps and region resets from the map into the fragment's single selection
     * state.
     */
    private inner class MapMeldungenCallback(context: Context) : MeldungenSelectionCallback(context) {
        override fun resetSelectedRegion(dimBackground: Boolean) {
            // Only a reset that dims the background clears the selection; other resets leave
            // mapSelection as it is.
            if (dimBackground) setMapSelection(null)
        }

        override fun clickMeldungen(meldungen: ArrayList<MeldungDetail>, fromCluster: Boolean): Boolean {
            // Returns true even without a view, so the tap is treated as handled although nothing
            // is selected.
            if (view == null) return true
            // When a cluster holds several alerts, only the first one is selected.
            val meldung = meldungen.firstOrNull()
            if (meldung != null) {
                setMapSelection(MapSelection.Meldung(meldung))
                Tracker.trackEvent(
                    category = "Meldungen",
                    action = "KarteMeldungTap",
                    name = meldung.headline,
                )
            }
            return true
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with the registration in updateLocationState, so location callbacks stop while
        // the fragment is not visible.
        LocationTracker.removeListener(locationUpdateListener, requireContext())
    }

    override fun onResume() {
        super.onResume()
        // Registers the location listener on every resume; this depends on locationUpdateListener
        // having been assigned in onViewCreated.
        updateLocationState()
    }

    /**
     * The map is cleaned up while the binding still exists, and only then is the binding dropped.
     * The loader's state listener set in onViewCreated is removed with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        MainActivity.getCapLoaderManager().removeStateListener(this)
        _binding?.map?.removeNotfalltreffpunkteLayer()
        _binding = null
    }

    private fun updateLocationState() {
        val context = context ?: return
        LocationTracker.addListener(locationUpdateListener, context)
        // Background location for push is switched on only when both the background location
        // permission and push are enabled; otherwise it is explicitly switched off.
        val enabled = LocationPermissions.hasBackgroundLocation(context) && LocationPermissions.isPushEnabled(context)
        GpsPushNotifications.setBackgroundLocationEnabled(requireContext(), enabled)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _binding = HomeScreenBinding.bind(view)

        // The fragment receives loader callbacks (onError, onStateChanged, onStatusMessage) until
        // onDestroyView removes it.
        MainActivity.getCapLoaderManager().setStateListener(this)

        binding.map.setupWarnMap(viewLifecycleOwner.lifecycle, MapMeldungenCallback(requireContext()))
        binding.map.setupNotfalltreffpunkteLayer(
            viewLifecycleOwner.lifecycle,
            object : Tiled2dMapVectorLayerSelectionCallbackInterface() {
                override fun didSelectFeature(
                    featureInfo: VectorLayerFeatureInfo,
                    layerIdentifier: String,
                    coord: Coord,
                ): Boolean {
                    return try {
                        // Building a meeting point from the feature info can throw
                        // IllegalArgumentException. Returning false then tells the layer the tap
                        // was not handled, and the error is logged and reported.
                        val ntp = Notfalltreffpunkt(featureInfo, coord)
                        setMapSelection(MapSelection.Notfalltreffpunkt(ntp))
                        true
                    } catch (e: IllegalArgumentException) {
                        Log.e("warnungenMapFragment", e.message, e)
                        Sentry.captureException(e)
                        false
                    }
                }

                override fun didMultiSelectLayerFeatures(
                    featureInfos: ArrayList<VectorLayerFeatureInfo>,
                    layerIdentifier: String,
                    coord: Coord,
                ): Boolean {
                    // Multi-feature selections on the meeting point layer are not handled.
                    return false
                }

                override fun didClickBackgroundConfirmed(coord: Coord): Boolean {
                    // A background tap clears only a meeting point selection; alert selections are
                    // cleared through MapMeldungenCallback instead. Returning false leaves the
                    // click unconsumed.
                    if (mapSelection is MapSelection.Notfalltreffpunkt) setMapSelection(null)
                    return false
                }
            },
        )

        viewLifecycleOwner.collectFlow(mapViewModel.getResult()) { result ->
            if (result == null) return@collectFlow
            if (result.isSuccess) {
                // A success carrying a null list still reloads the layer, with an empty list.
                binding.map.reloadNotfalltreffpunkteData(result.getOrNull().orEmpty())
            } else {
                val e = result.exceptionOrNull()
                if (e != null) {
                    Log.e("warnungenMapFragment", e.message, e)
                }
            }
        }

        // Loading is started after the collector is registered, so the result is observed on this
        // view lifecycle.
        mapViewModel.loadNotfalltreffpunkte()

        // GPS
        GpsLocationLayer(binding.map).apply {
            bindLifecycle(viewLifecycleOwner.lifecycle)
            gpsLayer.apply {
                setDrawHeading(false)
                setMode(GpsMode.STANDARD)
            }
        }

        viewLifecycleOwner.collectFlow(statusViewModel.getNationalState()) { state ->
            binding.nationalMeldungenView.visibility = if (state == NationalState.Hide) View.GONE else View.VISIBLE
            binding.nationalMeldungenView.setOnClickListener {
                with(binding.nationalMeldungenView) {
                    when (state) {
                        NationalState.Hide -> {
                            visibility = View.GONE
                        }
                        NationalState.Show -> {
                            visibility = View.VISIBLE
                            statusViewModel.showNationalMeldungen()
                        }
                        is NationalState.Select -> {
                            visibility = View.VISIBLE
                            // Selecting a national alert goes through the detail view model; its
                            // Success event then opens the alert sheet via the collector below.
                            detailViewModel.setMeldungDetail(state.value)
                        }
                    }
                }
                Tracker.trackEvent(
                    category = "Meldungen",
                    action = "NationaleMeldungenTap",
                )
            }
        }

        // Assigned here rather than at construction; onResume and onStop rely on it existing by
        // then.
        locationUpdateListener = object : LocationTracker.LocationListenerCallback {
            override fun onAvailabilityChanged(available: Boolean) {
                statusViewModel.updateLocationAvailability()
            }

            override fun onLocation(newLocation: Location) {
                statusViewModel.refresh()
            }
        }

        // The overview sheet is the base of the sheet container. Detail and meeting point sheets
        // are added over it and later looked up by their tags.
        childFragmentManager.replaceFragment(
            R.id.bottomSheetFragmentContainer,
            WarnungenOverviewBottomSheet.newInstance(),
            WarnungenOverviewBottomSheet.CLASS_NAME,
        )

        // The detail view model drives the alert sheet: Success opens or updates it, and Empty
        // closes it.
        viewLifecycleOwner.collectFlow(detailViewModel.meldungDetailFlow) { event ->
            when (event) {
                is MeldungDetailState.Success -> {
                    showMeldungSheet(event.meldungDetail)
                }
                is MeldungDetailState.Empty -> {
                    hideMeldungSheet()
                }
            }
        }
        viewLifecycleOwner.collectFlow(selectionViewModel.getState()) { event ->
            when (event) {
                is MeldungDetailState.Success -> {
                    showNotfalltreffpunktSheet(event.meldungDetail)
                }
                is MeldungDetailState.Empty -> {
                    hideNotfalltreffpunktSheet()
                }
            }
        }

        // Any reload value other than None reloads alert overlays and the national alert content.
        viewLifecycleOwner.collectFlow(statusViewModel.getMapReload()) { mapReload ->
            if (mapReload != MapReload.None) {
                binding.map.meldungenOverlayHandler.reloadMeldungen()
                binding.nationalMeldungenView.setMeldungen(CapManagerProvider.getCapManager(context).currentNationalMapContent())
            }
        }

        viewLifecycleOwner.collectFlow(statusViewModel.getBlockingMeldungen()) { activeBlockingMeldungen ->
            showBlockingAlarm(activeBlockingMeldungen)
        }
        // Child sheets report their height under this key, and the fragment uses those heights to
        // pad the map controls.
        childFragmentManager.setFragmentResultListener(
            "REQUEST_KEY_BOTTOM_SHEET",
            viewLifecycleOwner,
        ) { _, bundle -> onBottomSheetResult(bundle) }

        Tracker.trackScreen("Meldungen/Karte")
    }

    private fun onBottomSheetResult(bundle: Bundle) {
        // The sheet type string selects which height is stored. A missing height counts as 0, and
        // an unknown type changes no height but still recomputes the padding.
        when (bundle.getString("RESULT_KEY_BOTTOM_SHEET_TYPE")) {
            WarnungenOverviewBottomSheet.CLASS_NAME -> {
                overviewSheetHeight = bundle.getFloat("RESULT_KEY_BOTTOM_SHEET_HEIGHT", 0f)
            }
            WarnungenDetailBottomSheet.CLASS_NAME -> {
                detailSheetHeight = bundle.getFloat("RESULT_KEY_BOTTOM_SHEET_HEIGHT", 0f)
            }
            MeetingPointDetailSheet.className -> {
                meetingPointSheetHeight = bundle.getFloat("RESULT_KEY_BOTTOM_SHEET_HEIGHT", 0f)
            }
        }
        updateControlsPadding()
    }

    private fun hideNotfalltreffpunktSheet() {
        // Removes the meeting point sheet from both the back stack and the fragment manager, if it
        // is present.
        childFragmentManager.findFragmentByTag(MeetingPointDetailSheet.className)
            ?.also {
                childFragmentManager.popBackStack()
                childFragmentManager.commit { remove(it) }
            }

        // This clears the height that is reported under MeetingPointDetailSheet.className.
        meetingPointSheetHeight = 0f
        updateControlsPadding()

        // If an alert is selected, closing the meeting point sheet must not restore the overview
        // or clear that alert selection.
        if (mapSelection is MapSelection.Meldung) return
        childFragmentManager.findFragmentByTag(WarnungenOverviewBottomSheet.CLASS_NAME)
            ?.also { (it as WarnungenOverviewBottomSheet).restoreSheetState() }
        setMapSelection(null)
    }

    private fun hideMeldungSheet() {
        // Mirror of hideNotfalltreffpunktSheet for the alert detail sheet.
        childFragmentManager.findFragmentByTag(WarnungenDetailBottomSheet.CLASS_NAME)
            ?.also {
                childFragmentManager.popBackStack()
                childFragmentManager.commit { remove(it) }
            }

        // This clears the height that is reported under WarnungenDetailBottomSheet.CLASS_NAME.
        detailSheetHeight = 0f
        updateControlsPadding()

        // A meeting point selection survives closing the alert sheet, so the method stops here.
        if (mapSelection is MapSelection.Notfalltreffpunkt) return
        childFragmentManager.findFragmentByTag(WarnungenOverviewBottomSheet.CLASS_NAME)
            ?.also { (it as WarnungenOverviewBottomSheet).restoreSheetState() }
        setMapSelection(null)
    }

    /**
     * All selection changes go through here, so the map highlight and view models always follow
     * mapSelection.
     */
    private fun setMapSelection(selection: MapSelection?) {
        mapSelection = selection
        updateMapSelection()
    }

    private fun showBlockingAlarm(activeBlockingMeldungen: ArrayList<MeldungDetail>) {
        // Any existing dialog is dismissed first, so at most one dialog with this tag is shown,
        // always for the latest list.
        parentFragmentManager.findFragmentByTag("blockingalarm")?.also {
            (it as BlockingAlarmDialog).dismissAllowingStateLoss()
        }

        // An empty list only dismisses. State-loss-tolerant commits let this run from a flow even
        // after state has been saved.
        if (activeBlockingMeldungen.size > 0) {
            val dialog = BlockingAlarmDialog.newInstance(activeBlockingMeldungen)
            parentFragmentManager.beginTransaction().add(dialog, "blockingalarm").commitAllowingStateLoss()
        }
    }

    private fun showNotfalltreffpunktSheet(ntp: Notfalltreffpunkt) {
        // Force the overview bottom sheet to hide
        childFragmentManager.findFragmentByTag(WarnungenOverviewBottomSheet.CLASS_NAME)?.let { bottomSheet ->
            (bottomSheet as WarnungenOverviewBottomSheet).hideOverviewBottomSheet()
        }

        val tag = MeetingPointDetailSheet.className
        val bottomSheetFrag = childFragmentManager.findFragmentByTag(tag)
        // The sheet is added only when it is not already attached. A second meeting point tap
        // keeps the existing sheet and only updates the selection.
        if (bottomSheetFrag?.isAdded != true) {
            childFragmentManager.addFragment(
                R.id.bottomSheetFragmentContainer,
                MeetingPointDetailSheet.newInstance(ntp.id, ntp.ort),
                tag,
            )
        }

        setMapSelection(MapSelection.Notfalltreffpunkt(ntp))
    }

    private fun showMeldungSheet(meldung: MeldungDetail) {
        childFragmentManager.findFragmentByTag(WarnungenOverviewBottomSheet.CLASS_NAME)?.also {
            (it as WarnungenOverviewBottomSheet).hideOverviewBottomSheet()
        }

        val tag = WarnungenDetailBottomSheet.CLASS_NAME
        val bottomSheetFrag = childFragmentManager.findFragmentByTag(tag)
        // Same reuse rule as the meeting point sheet: the detail sheet reads its content from
        // detailViewModel, so only the selection has to change.
        if (bottomSheetFrag?.isAdded != true) {
            childFragmentManager.addFragment(
                R.id.bottomSheetFragmentContainer,
                WarnungenDetailBottomSheet.newInstance(),
                tag,
            )
        }

        setMapSelection(MapSelection.Meldung(meldung))
    }

    private fun updateMapSelection() = with(binding.map) {
        // Read before any change, so that clearing the selection only resets the alert region when
        // an alert was actually highlighted.
        val hadSelectedMeldungen = meldungenOverlayHandler?.hasSelectedMeldungen() ?: false
        when (val selection = mapSelection) {
            is MapSelection.Meldung -> {
                val selectedMeldung = selection.meldung
                // The alert is highlighted, the detail view model is updated and the meeting point
                // highlight is cleared. The camera then gets bottom padding of 40% of the root
                // height, for example 800 px on a 2000 px root.
                meldungenOverlayHandler?.setSelectedMeldung(selectedMeldung.identifier)
                detailViewModel.setMeldungDetail(selectedMeldung)
                notfalltreffpunkteLayer?.setGlobalState(
                    hashMapOf("selectedId" to MapSelection.createFeatureValue(null)),
                )
                view?.rootView?.let { rootView ->
                    mapInterface?.camera?.setPaddingBottom(rootView.height * 0.4f)
                }
            }
            is MapSelection.Notfalltreffpunkt -> {
                // Clears the alert highlight without dimming, highlights the meeting point by its
                // id and centers the camera on it with animation.
                meldungenOverlayHandler?.resetSelectedRegion(false)

                selectionViewModel.showNotfalltreffpunkt(selection.ntp)
                notfalltreffpunkteLayer?.setGlobalState(
                    hashMapOf("selectedId" to MapSelection.createFeatureValue(selection.ntp.id)),
                )
                mapInterface?.camera?.moveToCenterPosition(selection.ntp.coordinate, true)
            }
            null -> {
                // Clearing resets both view models and removes both highlights, so no sheet or map
                // marker is left selected.
                detailViewModel.reset()
                selectionViewModel.reset()
                meldungenOverlayHandler?.resetSelectedRegion(hadSelectedMeldungen)
                notfalltreffpunkteLayer?.setGlobalState(
                    hashMapOf("selectedId" to MapSelection.createFeatureValue(null)),
                )
            }
        }
    }

    private fun updateControlsPadding() {
        // Padding is the tallest reported sheet height, capped at the container height minus 38
        // dp. Example: overview 600, detail 900, meeting point 0 gives 900; with a 1200 px
        // container at density 3 (114 px), the cap is 1086, so the padding is 900.
        val bottomPadding = min(
            max(max(overviewSheetHeight, detailSheetHeight), meetingPointSheetHeight),
            (binding.bottomSheetContainer.measuredHeight - 38.dp2px).toFloat(),
        ).roundToInt()
        with(binding.mapControlsContainer) {
            setPaddingRelative(paddingStart, paddingTop, paddingEnd, bottomPadding)
        }
    }

    private fun showAppUpdateBanner(requiredAppVersion: String) {
        if (view == null) return
        val banner = binding.homescreenAppUpdateGroup.root
        val sharedPref = requireContext().getSharedPreferences("status", Context.MODE_PRIVATE)
        // The banner shows only if the required version is newer than the built-in version string
        // and that exact version has not been dismissed. Because dismissal is stored per version,
        // a newer requirement shows the banner again.
        val showBanner = Version("2.13.0") < Version(requiredAppVersion) &&
                requiredAppVersion != sharedPref.getString("dismissed", null)
        if (showBanner) {
            banner.visibility = View.VISIBLE
            binding.homescreenAppUpdateGroup.homescreenAppUpdateRequiredDismiss.setOnClickListener {
                sharedPref.edit { putString("dismissed", requiredAppVersion) }
                banner.visibility = View.GONE
            }
            binding.homescreenAppUpdateGroup.homescreenAppUpdateRequiredAppstore.setOnClickListener { openStore() }
        } else {
            banner.visibility = View.GONE
        }
    }

    private fun openStore() {
        try {
            // Opens the store app through the market scheme. If no activity handles that scheme,
            // the web store page is opened instead.
            startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=ch.admin.babs.alertswiss".toUri()))
        } catch (exception: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=ch.admin.babs.alertswiss".toUri()))
        }
    }

    /**
     * Public entry point that forwards a GPS status change to the overview sheet, if one is
     * attached.
     */
    fun updateGpsStatus() {
        val bottomSheetFrag = childFragmentManager.findFragmentByTag(WarnungenOverviewBottomSheet.CLASS_NAME)
        (bottomSheetFrag as? WarnungenOverviewBottomSheet)?.let { sheet ->
            sheet.updateGpsStatus()
        }
    }

    fun applyMapPadding(value: Int) {
        // Zero is ignored, so the camera keeps whatever bottom padding it had before.
        if (value == 0) return
        binding.map.mapInterface?.camera?.setPaddingBottom(value.toFloat())
    }

    companion object {
        @JvmStatic
        fun newInstance() = WarnungenMapFragment()
    }
}
