/*
 * Hosts a subclass's content inside a shared bottom-sheet shell and keeps that sheet in step with
 * a BottomSheetViewModel. onCreateView nests the subclass view in the shell, and onViewCreated
 * sets up the behavior, the rounded background and the buttons. After the first real layout it
 * starts collecting the view model's flows, each of which drives one sheet property. Behavior
 * callbacks write state back to the view model. On every slide, and after layout or peek changes,
 * the visible height and bottomSheetType are published under "REQUEST_KEY_BOTTOM_SHEET" for
 * listeners elsewhere.
 */
package app.ui.bottomsheet

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.ColorRes
import androidx.annotation.Px
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.viewbinding.ViewBinding
import app.ui.binding.BaseBottomSheetBinding
import app.util.device.isTabletOrLandscape
import app.util.extensions.hideKeyboard
import app.util.extensions.launchAndCollectIn
import app.util.window.WindowStateObserver
import ch.admin.babs.alertswiss.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HALF_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

abstract class BaseBottomSheetFragment<VB : ViewBinding>(bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> VB) :
    BindingFragment<VB>(bindingInflater) {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window.
     */
    private var _binding: BaseBottomSheetBinding? = null
    private val binding: BaseBottomSheetBinding
        get() = _binding!!
    /**
     * Last offset reported by onSlide; it is saved across recreation so the background shape can
     * be restored before any new slide event arrives.
     */
    private var slideOffset: Float = 0f

    /**
     * Scoped to this fragment; its flows are the single source for draggable, visibility, colour,
     * peek, ratio, offset and requested state.
     */
    protected val viewModel: BottomSheetViewModel by viewModels()

    /**
     * Assigned in setupBottomSheetBehavior, which must run before anything that reads it,
     * including updateShadowAlpha.
     */
    protected lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private var shapeDrawable: MaterialShapeDrawable? = null

    private val defaultBottomSheetType = "BOTTOM_SHEET_TYPE_BASE"

    abstract fun onStateChanged(newState: Int)

    abstract fun onSlide(slideOffset: Float)

    protected abstract val bottomSheetType: String

    private fun setupBottomSheetBehavior() {
        // Setup BottomSheetBehavior
        bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheetLayout)
        // Apply the initial values to the BottomSheet
        setHalfExpandedRatio(viewModel.halfExpandedRatio.value)
        bottomSheetBehavior.apply {
            // Restores the state stored in the view model, so a recreated view reopens at the same
            // position.
            state = viewModel.currentState.value
            isFitToContents = false

            // Set behaviour state listeners
            addBottomSheetCallback(object : BottomSheetCallback() {

                override fun onStateChanged(bottomSheet: View, newState: Int) {

                    val oldState = viewModel.currentState.value
                    // Ignores repeated reports of the state already stored, so subclasses are not
                    // notified twice.
                    if (newState == oldState) return

                    when (newState) {
                        STATE_COLLAPSED -> {
                            updateState(newState)
                            bottomSheet.hideKeyboard()
                        }

                        STATE_EXPANDED -> {
                            updateState(newState)
                        }

                        STATE_HALF_EXPANDED -> {
                            // The half-expanded stop is not kept: a collapse request goes through
                            // stateEvents, and setBottomSheetState applies it once collection has
                            // started, which is after the first layout.
                            viewModel.stateEvents.tryEmit(STATE_COLLAPSED)
                        }

                        STATE_HIDDEN -> {
                            // Dragging the sheet fully away removes this fragment from the parent
                            // back stack.
                            parentFragmentManager.popBackStack()
                        }
                    }
                    this@BaseBottomSheetFragment.onStateChanged(newState)
                }

                // Retries compareAndSet until the write succeeds, so the new state is stored even
                // if another writer changes the value between the read and the set.
                private fun updateState(newState: Int) {
                    viewModel.currentState.apply {
                        while (true) {
                            val oldState = value
                            if (compareAndSet(oldState, newState)) break
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // Visible height of the sheet:
                    //   - slideOffset in [-1, 0]: from 0 to peekHeight
                    //   - slideOffset in [0, 1]: from peekHeight to the sheet height minus expandedOffset
                    val peekHeight = bottomSheetBehavior.peekHeight
                    val expandedOffset = bottomSheetBehavior.expandedOffset
                    // Example with peekHeight 200, sheet height 1000 and expandedOffset 100: an
                    // offset of -0.5 gives 200 × 0.5 = 100 px, and 0.5 gives 200 + (1000 − 200 −
                    // 100) × 0.5 = 550 px.
                    val visibleHeight = if (slideOffset <= 0) {
                        peekHeight * (1.0f + slideOffset)
                    } else {
                        peekHeight + (bottomSheet.height - peekHeight - expandedOffset) * slideOffset
                    }

                    // Notify listeners about height change
                    if (isAdded) {
                        setFragmentResult(
                            "REQUEST_KEY_BOTTOM_SHEET", bundleOf(
                                "RESULT_KEY_BOTTOM_SHEET_HEIGHT" to visibleHeight,
                                "RESULT_KEY_BOTTOM_SHEET_TYPE" to bottomSheetType,
                            )
                        )
                    }

                    this@BaseBottomSheetFragment.onSlide(slideOffset)
                    this@BaseBottomSheetFragment.slideOffset = slideOffset
                    updateShadowAlpha(slideOffset)
                }
            })
        }
    }

    private fun updateKeyboardVisibility(visible: Boolean) {
        viewModel.draggable.value = !visible
    }

    /**
     * Runs once: it detaches itself at the first layout with a non-zero size. That is the earliest
     * moment the sheet height is meaningful, so the collectors are not started before the view is
     * measured.
     */
    private class LayoutListener(private val view: View, private val fragment: BaseBottomSheetFragment<*>) :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val coordinatorLayout = view as CoordinatorLayout
                fragment.sendSheetHeightResult()
                fragment.collectBottomSheetParameters()
            }
        }
    }

    // #############################################
    // ######### private methods to handle viewModel property changes
    // #############################################
    private fun updateShadowAlpha(slideOffset: Float) {
        val expandedOffset = bottomSheetBehavior.expandedOffset

        // Flattens the rounded corners only when the sheet can reach the very top. Between offset
        // 0.9 and 1 the interpolation falls linearly, for example 0.95 gives 0.5 and 1.0 gives 0.
        // At 0.9 it is exactly 1, so there is no jump at the threshold.
        if (expandedOffset == 0 && slideOffset >= 0.9) {
            shapeDrawable?.interpolation = (1 - slideOffset) * 10
        } else {
            shapeDrawable?.interpolation = 1f
        }
    }

    private fun setBackgroundColor(@ColorRes backgroundColor: Int) {
        val color = ContextCompat.getColor(requireContext(), backgroundColor)
        shapeDrawable?.fillColor = ColorStateList.valueOf(color)
        // The drag handle is tinted with the same colour by multiply, so it blends with the fill.
        binding.bottomSheetDragHandle.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    private fun setBottomSheetState(newState: Int) {
        bottomSheetBehavior.state = newState
    }

    private fun setExpandedOffset(offset: Int) {
        bottomSheetBehavior.expandedOffset = offset
    }

    private fun setHalfExpandedRatio(newRatio: Float) {
        // Ratios outside the open range (0, 1) are ignored rather than passed on, because
        // BottomSheetBehavior rejects them.
        if (newRatio > 0f && newRatio < 1f) {
            bottomSheetBehavior.halfExpandedRatio = newRatio
            bottomSheetBehavior.isFitToContents = false
        }
    }

    private fun sendSheetHeightResult() {
        // Reports the full root height only when expanded; every other state, half-expanded and
        // hidden included, reports the peek height.
        val height = if (bottomSheetBehavior.state == STATE_EXPANDED) {
            binding.root.height.toFloat()
        } else {
            bottomSheetBehavior.peekHeight.toFloat()
        }
        setFragmentResult(
            "REQUEST_KEY_BOTTOM_SHEET", bundleOf(
                "RESULT_KEY_BOTTOM_SHEET_HEIGHT" to height,
                "RESULT_KEY_BOTTOM_SHEET_TYPE" to bottomSheetType
            )
        )
    }

    private fun setDraggable(isDraggable: Boolean) {
        bottomSheetBehavior.isDraggable = isDraggable
    }

    private fun onNavigationBarHeightChanged(navigationBarHeight: Int) {
        // Negative insets are invalid and are not applied
        if (navigationBarHeight >= 0) {
            bottomSheetBehavior.skipCollapsed = false
            val peekHeight = navigationBarHeight + resources.getDimensionPixelSize(R.dimen.navigation_bar_size_plus_padding)
            bottomSheetBehavior.setPeekHeight(peekHeight, true)
            val ratio = convertHalfExpandedHeightToRatio(navigationBarHeight)

            setHalfExpandedRatio(ratio)
        }
        // Sent even for a negative inset, so listeners always receive the current height after a
        // peek update.
        sendSheetHeightResult()
    }

    private fun setDragHandleVisible(visible: Boolean) {
        binding.bottomSheetDragHandle.isVisible = visible
    }

    private fun bindClickListeners() {
        binding.closeButton.setOnClickListener(::onCloseClicked)
        binding.shareButton.setOnClickListener(::onShareClicked)
    }

    /**
     * Open so subclasses can intercept dismissal; by default it only emits on closeEvent and
     * leaves the closing to whoever collects it.
     */
    protected open fun onDismissRequested() {
        viewModel.closeEvent.tryEmit(Unit)
    }

    private fun onCloseClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        onDismissRequested()
    }

    private fun onShareClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        viewModel.hideEvent.tryEmit(Unit)
    }

    /**
     * Returns the sheet height as a fraction of the parent fragment's view height, so it needs a
     * parent fragment whose view exists. A value of 1 or more results when the sheet is at least
     * as tall as the parent, and setHalfExpandedRatio then ignores it.
     */
    fun convertHalfExpandedHeightToRatio(@Px height: Int, hasNavBarSizeAdded: Boolean = true): Float {
        val sheetHeight = if (hasNavBarSizeAdded) {
            height + resources.getDimensionPixelSize(R.dimen.navigation_bar_size_plus_padding)
        } else {
            height
        }
        return sheetHeight.toFloat() / requireParentFragment().requireView().height.toFloat()
    }

    private fun setupBackground() {
        val cornerRadius = resources.getDimension(R.dimen.bottom_sheet_corner_radius)
        val shapeAppearanceModel = ShapeAppearanceModel.builder()
            .setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
            .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius)
            .build()

        // Kept in a field so later colour and slide updates modify this same drawable instead of
        // replacing the background.
        shapeDrawable = MaterialShapeDrawable(shapeAppearanceModel)

        binding.bottomSheetLayout.background = shapeDrawable

        binding.bottomSheetLayout.clipToOutline = false

        // Update background color
        setBackgroundColor(viewModel.backgroundColor.value)
        // Restore the background state for the saved slide offset
        updateShadowAlpha(slideOffset)
    }

    private fun setCloseButtonVisible(visible: Boolean) {
        binding.closeButton.isVisible = visible
    }

    private fun setShareButtonVisible(visible: Boolean) {
        binding.shareButton.isVisible = visible
    }

    private fun setNationalIconVisible(visible: Boolean) {
        binding.nationalIcon.isVisible = visible
    }

    private fun collectBottomSheetParameters() {
        viewModel.run {
            // Each collector runs on the view lifecycle and pushes one view-model flow into its
            // setter. peekHeight goes through onNavigationBarHeightChanged, so it also recomputes
            // the half-expanded ratio.
            viewLifecycleOwner.launchAndCollectIn(draggable, block = ::setDraggable)
            viewLifecycleOwner.launchAndCollectIn(showDragHandle, block = ::setDragHandleVisible)
            viewLifecycleOwner.launchAndCollectIn(showCloseButton, block = ::setCloseButtonVisible)
            viewLifecycleOwner.launchAndCollectIn(showShareButton, block = ::setShareButtonVisible)
            viewLifecycleOwner.launchAndCollectIn(showSwissEmblem, block = ::setNationalIconVisible)
            viewLifecycleOwner.launchAndCollectIn(backgroundColor, block = ::setBackgroundColor)
            viewLifecycleOwner.launchAndCollectIn(peekHeight, block = ::onNavigationBarHeightChanged)
            viewLifecycleOwner.launchAndCollectIn(halfExpandedRatio, block = ::setHalfExpandedRatio)
            viewLifecycleOwner.launchAndCollectIn(expandedOffset, block = ::setExpandedOffset)
            // stateEvents carries state requests, including the collapse issued when the sheet
            // stops half-expanded.
            viewLifecycleOwner.launchAndCollectIn(stateEvents.flow, block = ::setBottomSheetState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = BaseBottomSheetBinding.inflate(inflater, container, false)

        // The subclass view is inflated with the shell's container as parent and then added to it,
        // so the subclass content sits inside the sheet layout.
        val containerView = super.onCreateView(inflater, binding.bottomSheetFragmentContainer, savedInstanceState)

        binding.bottomSheetFragmentContainer.addView(containerView)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putFloat("STATE_BOTTOM_SHEET_SLIDE_OFFSET", slideOffset)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isTabletOrLandscape(requireContext())) {
            binding.root.layoutParams.width = resources.getDimension(R.dimen.bottom_sheet_width_on_tablet_or_landscape).toInt()
            binding.root.requestLayout()
        }
        // Must be restored before setupBackground, which reads it to set the initial corner
        // interpolation.
        slideOffset = savedInstanceState?.getFloat("STATE_BOTTOM_SHEET_SLIDE_OFFSET", 0f) ?: 0f

        // Order matters: the behavior must exist before setupBackground, because updateShadowAlpha
        // reads its expandedOffset.
        setupBottomSheetBehavior()
        setupBackground()
        bindClickListeners()
        if (WindowStateObserver.isInPictureInPictureMode(requireContext())) {
            // Dragging is switched off while in picture-in-picture mode.
            viewModel.draggable.value = false
        }
        // While the keyboard is shown, draggable is set to false through the view model, and the
        // collector applies it to the behavior.
        WindowStateObserver.observeImeVisibility(requireContext()) { updateKeyboardVisibility(it) }

        // Wait for the first layout to finish, which is when bottom sheet size is known
        val root = binding.root
        root.viewTreeObserver.addOnGlobalLayoutListener(LayoutListener(root, this@BaseBottomSheetFragment))

        binding.bottomSheetTitleLine.isVisible = false
    }

    companion object
}
