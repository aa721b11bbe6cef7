package app.warnungen

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.alerts.ui.LocationTracker
import app.data.CapManagerProvider
import ch.admin.babs.alertswiss.shared.cap.Location
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** State of the status load, as the map screen reports it from the loader manager. */
sealed class StatusViewState {
    object Loading : StatusViewState()
    object Done : StatusViewState()
    data class Error(val data: StatusMessageDialogData) : StatusViewState()
}

data class StatusMessageDialogData(
    val showDismissButton: Boolean,
    val title: String? = null,
    val message: String,
    val dataLoadTime: Long,
    val link: LinkData? = null,
)

/** A link under a message; without a text the URL is shown. */
data class LinkData(val url: String, val text: String?)

/** The national badge: hidden, shown, or shown with the national warning a tap opens. */
sealed class NationalState {
    object Hide : NationalState()
    object Show : NationalState()
    data class Select(val value: MeldungDetail) : NationalState()
}

/** Tells the map to reload its warnings overlay; each Reload is a new value. */
sealed class MapReload {
    object None : MapReload()
    data class Reload(val time: Long) : MapReload()
}

/**
 * Activity-wide status of the home tab: load state, national warnings, map reloads and the alarms
 * near the user that block the screen.
 */
class StatusViewModel(application: Application) : AndroidViewModel(application) {
    private val capManager = CapManagerProvider.getCapManager(application)
    private val nationalState = MutableStateFlow<NationalState>(NationalState.Hide)
    private val mapReload = MutableStateFlow<MapReload>(MapReload.None)
    private val blockingMeldungen = MutableStateFlow(ArrayList<MeldungDetail>())

    init {
        viewState.value = StatusViewState.Done
        refresh()
    }

    fun getNationalState(): StateFlow<NationalState> = nationalState

    fun getMapReload(): StateFlow<MapReload> = mapReload

    fun getBlockingMeldungen(): StateFlow<ArrayList<MeldungDetail>> = blockingMeldungen

    fun setViewState(state: StatusViewState) {
        viewState.value = state
    }

    /** Reads the warnings again: alarms near the last known location, national badge, overlay. */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            val location = LocationTracker.getLastLocation(getApplication())?.let { Location(it.latitude, it.longitude) }
            blockingMeldungen.value = capManager.alarms(location)
            val national = capManager.homescreenContent().meldungen
                .filter { overview -> overview.cantons.any { it.identifier == "CH" } }
                .firstNotNullOfOrNull { capManager.meldungDetail(it.identifier) }
            nationalState.value = when {
                national != null -> NationalState.Select(national)
                capManager.currentNationalMapContent()?.show == true -> NationalState.Show
                else -> NationalState.Hide
            }
            mapReload.value = MapReload.Reload(System.nanoTime())
        }
    }

    fun showNationalMeldungen() = refresh()

    fun updateLocationAvailability() = refresh()

    companion object {
        /** Shared with WarningsViewModel, whose error view follows it. */
        internal val viewState = MutableStateFlow<StatusViewState>(StatusViewState.Done)
    }
}
