/*
 * Shows one warning's detail in a bottom sheet that cannot be dragged and has share and close
 * buttons, driven by a WarnungenDetailViewModel shared at activity scope. onViewCreated collects
 * the detail state and rebuilds the content on each Success, marking section headings for
 * accessibility and tracking the screen. The base sheet's hide event shares the warning, while its
 * close event or the back button reset the shared view model. Once the view exists, the sheet's
 * start state and a peek height derived from the root's measured height are pushed into the base
 * view model.
 */
package app.warnungen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.activityViewModels
import accessibility.AccessibilityUtils
import app.livedata.collectFlow
import app.aldavia.form.Tracker
import app.state.MeldungDetailState
import app.settings.SettingsCheck
import app.ui.bottomsheet.BaseBottomSheetFragment
import ch.admin.babs.alertswiss.R
import app.ui.binding.WarningDetailBinding
import app.ui.binding.WarningDetailBottomSheetBinding
import ch.admin.babs.alertswiss.shared.cap.CapType
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.Locale
import kotlinx.coroutines.flow.update

class WarnungenDetailBottomSheet :
    BaseBottomSheetFragment<WarningDetailBottomSheetBinding>({ inflater, parent, attach -> WarningDetailBottomSheetBinding.inflate(inflater, parent!!, attach) }) {

    // Holds the canonical class name, which also serves as bottomSheetType.
    private val tag = CLASS_NAME

    override val bottomSheetType: String
        get() = tag

    // Sheet state changes and slides need no handling here.
    override fun onStateChanged(newState: Int) {}

    override fun onSlide(slideOffset: Float) {}

    // Scoped to the activity, so the detail state and scroll offset outlive this fragment.
    private val detailViewModel: WarnungenDetailViewModel by activityViewModels()

    // Dismisses through the base sheet's own dismiss path.
    fun close() {
        onDismissRequested()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Configures the base sheet before any view exists: dragging is off and both header
        // buttons are shown.
        viewModel.draggable.value = false
        viewModel.showShareButton.value = true
        viewModel.showCloseButton.value = true
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clears the stored scroll offset so that the next sheet opened in the same activity
        // starts at the top, because onViewCreated restores this value.
        detailViewModel.setScrollY(0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restores the offset kept in the activity-scoped view model, which is 0 after any earlier
        // onDestroy.
        getBinding().scrollView.scrollTo(0, detailViewModel.scrollYFlow.value)
        // Tied to the view lifecycle, so the callback goes away with the view; until then a back
        // press resets the detail state instead of the default back handling.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)

        // Local to this view, so the TalkBack focus below is sent once per created view and not on
        // every reload.
        var headlineFocused = false
        viewLifecycleOwner.collectFlow(detailViewModel.meldungDetailFlow) { state ->
            when (state) {
                // Nothing is drawn, and whatever content is already there stays.
                MeldungDetailState.Empty -> {
                    // do nothing
                }
                is MeldungDetailState.Success -> {
                    val meldungDetail = state.meldungDetail
                    // switching between the translated and the original text is offered for machine-translated warnings or while the original is shown
                    val onClickListener =
                        if (meldungDetail.usesGoogleTranslationService || detailViewModel.isCollapsed(meldungDetail.identifier)) {
                            View.OnClickListener {
                                detailViewModel.toggleCollapsed(meldungDetail.identifier)
                                getBinding().scrollView.smoothScrollTo(0, 0, 1000)
                            }
                        } else null
                    // Each emission, including reloads after a refresh or a toggle, replaces the
                    // content; without clearing, inflating with attach set to true would stack
                    // another copy.
                    getBinding().detailList.removeAllViews()
                    val warningDetail = WarningDetailBinding.inflate(
                        layoutInflater,
                        getBinding().detailList,
                        true
                    )
                    WarnungenDetailViewHelper.INSTANCE.populateView(
                        warningDetail.root,
                        meldungDetail,
                        onClickListener
                    )
                    // Headings let screen readers jump between the sections of the detail.
                    AccessibilityUtils.markAsHeading(warningDetail.headlineText)
                    AccessibilityUtils.markAsHeading(warningDetail.areaTitle)
                    AccessibilityUtils.markAsHeading(warningDetail.instructionsTitle)
                    AccessibilityUtils.markAsHeading(warningDetail.contactTitle)
                    AccessibilityUtils.markAsHeading(warningDetail.publicationTitle)
                    // Sent on every Success, so every reload tracks the screen again.
                    Tracker.trackScreen("Meldungen/Detail/${meldungDetail.headline}")

                    // when the view is first loaded, refocus on headline text for TalkBack
                    if (!headlineFocused) {
                        warningDetail.headlineText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                        headlineFocused = true
                    }
                }
            }
        }

        // When the base sheet emits its hide event, a loaded warning is shared and an Empty state
        // dismisses the sheet; nothing happens if the fragment has no context.
        viewLifecycleOwner.collectFlow(viewModel.hideEvent.flow) {
            context?.let { context ->
                when (val value = detailViewModel.meldungDetailFlow.value) {
                    is MeldungDetailState.Success -> shareMeldung(value.meldungDetail, context)
                    MeldungDetailState.Empty -> onDismissRequested()
                }
            }
        }

        // Closing clears the shared state and cancels pending loads.
        viewLifecycleOwner.collectFlow(viewModel.closeEvent.flow) {
            detailViewModel.reset()
        }

        // Initial state is expanded when SettingsCheck.isEnabled returns true and collapsed
        // otherwise; the observer below emits again through setDisplayMode.
        viewModel.stateEvents.tryEmit(
            if (SettingsCheck.isEnabled(requireContext())) {
                BottomSheetBehavior.STATE_EXPANDED
            } else {
                BottomSheetBehavior.STATE_COLLAPSED
            }
        )
        SettingsCheck.observe(requireContext()) { isTablet ->
            setDisplayMode(isTablet)
        }

        val root = getBinding().root
        // A view already laid out with no pending layout has a valid height, so the peek height
        // can be set now; otherwise it waits for the next layout pass.
        if (root.isLaidOut && !root.isLayoutRequested) {
            resizeToRoot()
        } else {
            root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed before resizing so it runs once; later size changes do not recompute
                    // the peek height.
                    view.removeOnLayoutChangeListener(this)
                    resizeToRoot()
                }
            })
        }
    }

    private fun setDisplayMode(isTablet: Boolean) {
        viewModel.stateEvents.tryEmit(
            if (isTablet) {
                BottomSheetBehavior.STATE_EXPANDED
            } else {
                BottomSheetBehavior.STATE_COLLAPSED
            }
        )
    }

    // The peek height is the root height times the ratio, truncated: for example, 900 px with a
    // ratio of 0.45 gives 405 px.
    private fun resizeToRoot() {
        // We can't do this as separate operations as another thread might set the value in between
        viewModel.peekHeight.update {
            (getBinding().root.height * viewModel.peekHeightRatio.value).toInt()
        }
    }

    // Builds the type label, a colon, the headline if it is not empty, the hashtag, a line with
    // the what-to-do label, then a link made from the share URL, the device language and the
    // identifier. With type WARNING, headline Storm, language de and identifier 42, it gives the
    // warning label, then ": Storm #Alertswiss \n", the what-to-do label with ": \n", and
    // Share_Url followed by "/de/home.html#42".
    private fun buildShareText(meldungDetail: MeldungDetail, context: Context): String {
        val shareText = StringBuilder()
        val type = meldungDetail.type
        val typeString = when (type) {
            CapType.INFORMATION -> context.getString(R.string.information_singular)
            CapType.WARNING -> context.getString(R.string.warnung_singular)
            CapType.ALARM -> context.getString(R.string.alarm_singular)
            CapType.SYSTEM_TEST -> context.getString(R.string.systemtest_singular)
            // A missing type leaves the text starting with ": ".
            null -> ""
        }

        shareText.append(typeString).append(": ")
        if (!TextUtils.isEmpty(meldungDetail.headline)) {
            shareText.append(meldungDetail.headline).append(" ")
        }
        shareText.append("#Alertswiss").append(" \n")
            .append(context.getString(R.string.share_meldung_what_to_do)).append(": \n")
            .append(context.getString(R.string.Share_Url)).append("/")
            .append(Locale.getDefault().language).append("/home.html#")
            .append(meldungDetail.identifier)
        return shareText.toString()
    }

    // Tracks the share, then hands the text to the system through an implicit ACTION_SEND intent
    // of type text/plain, started from the given context.
    private fun shareMeldung(meldungDetail: MeldungDetail, context: Context) {
        Tracker.trackEvent("Meldungen", "Share", meldungDetail.headline)
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.app_name))
        intent.putExtra(Intent.EXTRA_TEXT, buildShareText(meldungDetail, context))
        intent.type = "text/plain"
        context.startActivity(intent)
    }

    // Enabled from construction, so while the view is alive it takes every back press; it only
    // resets the detail state and does not dismiss the sheet itself.
    private val backCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            detailViewModel.reset()
        }
    }

    companion object {
        /**
         * The non-null assertion holds because a named top-level class always has a canonical
         * name.
         */
        val CLASS_NAME: String = WarnungenDetailBottomSheet::class.java.canonicalName!!

        /**
         * Factory method to create a new instance of
         * this fragment
         *
         * @return A new instance of fragment WarnungDetailBottomSheet.
         */
        fun newInstance(): WarnungenDetailBottomSheet {
            return WarnungenDetailBottomSheet()
        }
    }
}
