package app.warnungen

import alerts.StatusMessageManager
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.data.CapManagerProvider
import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.shared.cap.AlertswissBannerMeldung
import ch.admin.babs.alertswiss.shared.cap.MeldungOverview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The error view of the list: none, unchanged while loading, or an error. */
sealed class ErrorViewState {
    object None : ErrorViewState()
    object Pending : ErrorViewState()
    data class Error(val error: ErrorState) : ErrorViewState()
}

data class ErrorState(
    val title: String?,
    val message: String,
    val lastRefreshed: Long,
    val showReload: Boolean,
    val link: LinkData?,
)

/** The list: nothing loaded yet, or the warnings with the time of the last update. */
sealed class WarningsState {
    object None : WarningsState()
    data class Content(val items: List<MeldungOverview>, val lastUpdate: Long) : WarningsState()
}

/** The warnings list of the home tab, reloaded whenever the loader manager has refreshed. */
class WarningsViewModel(application: Application) : AndroidViewModel(application),
    StatusMessageManager.RefreshListener {

    private val capManager = CapManagerProvider.getCapManager(application)
    private val _meldungen = MutableStateFlow<List<MeldungOverview>>(emptyList())
    private val _stateEvents = MutableStateFlow<WarningsState>(WarningsState.None)
    private val _banner = MutableStateFlow<AlertswissBannerMeldung?>(null)
    private val _pushId = MutableStateFlow<String?>(null)

    val meldungen: StateFlow<List<MeldungOverview>> = _meldungen
    val stateEvents: StateFlow<WarningsState> = _stateEvents
    val banner: StateFlow<AlertswissBannerMeldung?> = _banner

    val errorState: StateFlow<ErrorViewState> = StatusViewModel.viewState.map { state ->
        when (state) {
            StatusViewState.Loading -> ErrorViewState.Pending
            StatusViewState.Done -> ErrorViewState.None
            is StatusViewState.Error -> with(state.data) {
                ErrorViewState.Error(ErrorState(title, message, dataLoadTime, showDismissButton, link))
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ErrorViewState.None)

    /** The sheet expands to show an error. */
    val expanded = errorState.map { it is ErrorViewState.Error }.distinctUntilChanged()

    /** Whether the list shows content; the permission hints are checked again when it changes. */
    val visible = stateEvents.map { it is WarningsState.Content }.distinctUntilChanged()

    /** The warning asked for by a push, with the identifiers the list holds now. */
    val pushId = combine(_pushId, _meldungen) { id, list -> id to list.map { it.identifier } }

    init {
        MainActivity.getCapLoaderManager().addRefreshListener(this)
    }

    override fun onCleared() {
        super.onCleared()
        MainActivity.getCapLoaderManager().removeRefreshListener(this)
    }

    override fun onRefresh() {
        viewModelScope.launch(Dispatchers.IO) {
            val content = capManager.homescreenContent()
            _meldungen.value = content.meldungen
            _banner.value = content.banner
            _stateEvents.value = if (capManager.hasValidData()) {
                WarningsState.Content(content.meldungen, MainActivity.getCapLoaderManager().lastUpdated)
            } else {
                WarningsState.None
            }
        }
    }

    fun setPushId(pushId: String?) {
        _pushId.value = pushId
    }

    /** Loads the warnings again, from the refresh icon (userInitiated) or the error view's reload. */
    fun refresh(userInitiated: Boolean) {
        MainActivity.getCapLoaderManager().refresh()
    }
}
