/*
 * Holds a bottom sheet's display settings and behaviour state as state flows. Each flow is seeded
 * once, at construction, from the SavedStateHandle under its own STATE_ key, and takes the
 * fallback after the elvis when that key is absent. The SingleEvent fields carry one-off signals
 * for sheet state, hiding and closing.
 */
package app.ui.bottomsheet

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import events.SingleEvent
import kotlinx.coroutines.flow.MutableStateFlow

class BottomSheetViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    val draggable = MutableStateFlow(savedStateHandle["STATE_IS_DRAGGABLE"] ?: true)
    val peekHeight = MutableStateFlow(savedStateHandle["STATE_PEEK_HEIGHT"] ?: 0)
    /**
     * The flow type is Float, inferred from the 0.0001f fallback.
     */
    val halfExpandedRatio = MutableStateFlow(savedStateHandle["STATE_HALF_EXPANDED_RATIO"] ?: 0.0001f)
    /**
     * The flow type is Double, inferred from the 0.4 fallback, so a saved value under this key is
     * read as Double.
     */
    val peekHeightRatio = MutableStateFlow(savedStateHandle["STATE_PEEK_HEIGHT_RATIO"] ?: 0.4)
    val expandedOffset = MutableStateFlow(savedStateHandle["STATE_EXPANDED_OFFSET"] ?: 0)
    val currentState = MutableStateFlow(savedStateHandle["STATE_CURRENT_STATE"] ?: BottomSheetBehavior.STATE_COLLAPSED)
    /**
     * Unlike currentState, this is not seeded from saved state.
     */
    val stateEvents = SingleEvent<Int>()
    /**
     * The fallback is a color resource id, not a color value, so consumers treat this Int as a
     * resource.
     */
    val backgroundColor = MutableStateFlow<Int>(savedStateHandle["STATE_BACKGROUND_COLOR"] ?: android.R.color.white)
    val showDragHandle = MutableStateFlow(savedStateHandle["STATE_SHOW_DRAG_HANDLE"] ?: true)
    val showTitle = MutableStateFlow(savedStateHandle["STATE_SHOW_TITLE"] ?: true)
    val title = MutableStateFlow(savedStateHandle["STATE_TITLE"] ?: "")
    val showSwissEmblem = MutableStateFlow(savedStateHandle["STATE_SHOW_SWISS_EMBLEM"] ?: true)
    val showShareButton = MutableStateFlow(savedStateHandle["STATE_SHOW_SHARE_BUTTON"] ?: false)
    val showCloseButton = MutableStateFlow(savedStateHandle["STATE_SHOW_CLOSE_BUTTON"] ?: false)
    val hideEvent = SingleEvent<Unit>()
    val closeEvent = SingleEvent<Unit>()

    companion object {
    }
}
