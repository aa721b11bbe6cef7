/*
 * Holds the warning detail shown by the sheet as a StateFlow and loads it from the CAP manager off
 * the main thread. A per-identifier choice between translated and original text decides which of
 * the manager's two lookups a load uses, and toggling it flips the choice and reloads. The view
 * model registers as a refresh listener at construction and unregisters in onCleared, reloading
 * the displayed warning on each refresh. reset cancels loads and clears both the state and the
 * choices.
 */
package app.warnungen

import alerts.StatusMessageManager
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.data.CapManagerProvider
import app.state.MeldungDetailState
import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.shared.cap.CapManager
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WarnungenDetailViewModel(application: Application) : AndroidViewModel(application),
    StatusMessageManager.RefreshListener {

    /**
     * An absent or true entry means the translated text and false means the original; reset clears
     * it.
     */
    private var collapsedStates: MutableMap<String, Boolean> = mutableMapOf()

    private val capManager: CapManager

    private val _scrollY = MutableStateFlow(0)
    val scrollYFlow = _scrollY.asStateFlow()

    private val _meldungDetail =
        MutableStateFlow<MeldungDetailState<MeldungDetail>>(MeldungDetailState.Empty)
    val meldungDetailFlow = _meldungDetail.asStateFlow()

    init {
        capManager = CapManagerProvider.getCapManager(application.applicationContext)
        MainActivity.getCapLoaderManager().addRefreshListener(this)
    }

    /**
     * Reloads the shown warning with its current text choice; refreshes are ignored while the
     * state is Empty.
     */
    override fun onRefresh() {
        when (val value = meldungDetailFlow.value) {
            is MeldungDetailState.Success -> {
                loadMeldungDetail(value.meldungDetail.identifier)
            }
            else -> {
                // ignore
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        MainActivity.getCapLoaderManager().removeRefreshListener(this)
    }

    /** public methods */

    fun reset() {
        // A load still running is cancelled, so its late result does not bring the warning back.
        viewModelScope.coroutineContext.cancelChildren()
        _meldungDetail.value = MeldungDetailState.Empty
        collapsedStates.clear()
    }

    /**
     * True only when the stored value is false, that is, when the original is requested; an
     * unknown identifier gives false.
     */
    fun isCollapsed(identifier: String) = collapsedStates.getOrDefault(identifier, true) != true

    fun loadMeldungDetail(identifier: String) {
        // Only the cap manager is read on the IO thread; the map and the state stay on the main
        // thread.
        viewModelScope.launch {
            val meldungDetail =
                if (collapsedStates.getOrDefault(identifier, true) == true) {
                    withContext(Dispatchers.IO) { capManager.meldungDetail(identifier) }
                } else {
                    withContext(Dispatchers.IO) { capManager.meldungDetailOriginal(identifier) }
                }
            // A null result or one with an empty identifier is dropped and the previous state
            // stays; when loads overlap, the last one to finish is shown.
            if (meldungDetail != null && meldungDetail.identifier.isNotEmpty()) {
                setMeldungDetail(meldungDetail)
            }
        }
    }

    /**
     * Shows a detail directly, without going through the manager.
     */
    fun setMeldungDetail(meldungDetail: MeldungDetail) {
        _meldungDetail.value = MeldungDetailState.Success(meldungDetail)
    }

    fun setScrollY(scrollY: Int) {
        this._scrollY.value = scrollY
    }

    fun toggleCollapsed(identifier: String) {
        // Flips the stored choice, treating an absent entry as true: the first toggle stores false
        // and loads the original, and the next stores true and loads the translation again.
        collapsedStates[identifier] = collapsedStates.getOrDefault(identifier, true) != true
        loadMeldungDetail(identifier)
    }

}
