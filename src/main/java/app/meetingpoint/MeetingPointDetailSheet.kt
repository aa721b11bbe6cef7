/*
 * A bottom sheet fragment that shows a Compose detail screen, fed by the activity-scoped
 * detailViewModel state and by a place string and an id passed as arguments. A back press and each
 * close event from the shared sheet viewModel both reset detailViewModel. A settings check decides
 * whether the sheet starts expanded or collapsed, and it keeps deciding each time the setting
 * changes. The peek height is set once the root view has a real height.
 */
package app.meetingpoint

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.collectAsState
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import app.alerts.ui.UrlUtils
import app.aldavia.form.Tracker
import app.settings.SettingsCheck
import app.ui.binding.ComposeBottomSheetBinding
import app.ui.bottomsheet.BaseBottomSheetFragment
import app.livedata.collectFlow
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.flow.update

class MeetingPointDetailSheet : BaseBottomSheetFragment<ComposeBottomSheetBinding>(ComposeBottomSheetBinding::inflate) {

    private val detailViewModel: NotfalltreffpunktDetailViewModel by activityViewModels()

    override val bottomSheetType: String = CLASS_NAME

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The callback is bound to viewLifecycleOwner and enabled from the start, so while the
        // view exists a back press only resets detailViewModel instead of the default back
        // handling.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
        viewModel.showCloseButton.value = true

        // This throws when the sheet was created without "ntp_ort", and newInstance always sets
        // it.
        val ort = requireNotNull(requireArguments().getString("ntp_ort"))
        getBinding().composeView.setContent {
            // collectAsState recomposes the screen each time detailViewModel.state emits.
            val state = detailViewModel.state.collectAsState()

            NotfalltreffpunkteDetailScreen(
                notfalltreffpunktOrt = ort,
                notfalltreffpunktDetailState = state,
                onUrlClicked = ::navigateToUrl
            )
        }

        Tracker.trackScreen("Notfalltreffpunkt/Detail/${requireArguments().getString("ntp_id")}")

        viewLifecycleOwner.collectFlow(
            viewModel
                .closeEvent
                .flow
        ) {
            // Each close event clears the shared detail state, just as a back press does.
            detailViewModel.reset()
        }

        // The initial sheet state comes from the setting: expanded when it is enabled, collapsed
        // otherwise.
        viewModel
            .stateEvents
            .tryEmit(
                if (SettingsCheck.isEnabled(requireContext())) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
            )

        SettingsCheck.observe(requireContext(), ::onSettingChanged)

        // The height is usable only after layout, so this either runs now or waits for the next
        // layout pass; the listener removes itself so it fires once.
        if (getBinding().root.isLaidOut && !getBinding().root.isLayoutRequested) onLayoutReady()
        else getBinding().root.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                view.removeOnLayoutChangeListener(this)
                onLayoutReady()
            }
        })
    }

    // The peek height is a fraction of the laid-out root height.
    private fun onLayoutReady() {
        // For example, a root height of 1000 px with a ratio of 0.4 gives a peek height of 400.
        viewModel.peekHeight.update {
            (getBinding().root.height * viewModel.peekHeightRatio.value).toInt()
        }
    }

    override fun onSlide(slideOffset: Float) = Unit

    override fun onStateChanged(newState: Int) = Unit

    /**
     * SettingsCheck.observe calls this with the new setting, and it uses the same mapping as the
     * initial emit.
     */
    private fun onSettingChanged(expanded: Boolean) {
        viewModel.stateEvents.tryEmit(
            if (expanded)
                BottomSheetBehavior.STATE_EXPANDED
            else
                BottomSheetBehavior.STATE_COLLAPSED
        )
    }

    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            detailViewModel.reset()
        }
    }

    private fun navigateToUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, UrlUtils.parseUrl(url)))
    }

    companion object {

        /**
         * The class is top-level, so its canonical name is non-null; it serves as bottomSheetType.
         */
        private val CLASS_NAME: String = MeetingPointDetailSheet::class.java.canonicalName!!

        val className: String
            get() = CLASS_NAME

        /**
         * This sets both argument keys that onViewCreated reads.
         */
        fun newInstance(
            id: String,
            ort: String
        ): MeetingPointDetailSheet {
            return MeetingPointDetailSheet().apply {
                arguments = bundleOf(
                    "ntp_id" to id,
                    "ntp_ort" to ort
                )
            }
        }
    }
}
