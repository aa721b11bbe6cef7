/*
 * Shows the onboarding steps in a ViewPager2 that cannot be swiped, under one shared bar of
 * primary and secondary buttons. Control runs in a loop: clicks go to OnboardingViewModel, which
 * publishes currentPage, primaryButtonEnabled and onboardingCompleted. Observers here move the
 * pager, relabel the buttons from the matching OnboardingStep, recolour the primary button and, on
 * completion, record that onboarding is done and open MainActivity. The adapter and updatePage
 * both index OnboardingStep.entries, so a pager position always equals an enum ordinal. Back
 * presses are consumed on every page except the first.
 */
package ch.admin.babs.alertswiss.onboarding

import accessibility.AccessibilityState
import accessibility.OnboardingPageContract
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.transition.TransitionManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import ch.admin.babs.alertswiss.MainActivity
import ch.admin.babs.alertswiss.R
import databinding.OnboardingHostBinding
import model.OnboardingStep
import model.OnboardingViewModel
import kotlin.math.abs

class OnboardingHostFragment : Fragment(R.layout.fragment_onboarding_host) {

    /**
     * Enabled on every page but page 0, where back presses pass to the next callback or to default
     * handling.
     */
    private val backPressedCallback = DisabledBackCallback()
    private val viewModel: OnboardingViewModel by activityViewModels()
    private var _binding: OnboardingHostBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    companion object {
        fun newInstance() = OnboardingHostFragment()
    }

    private fun navigateToMain() {
        // The flag is stored before MainActivity starts, and finishing this activity removes
        // onboarding from the back stack.
        MainActivity.setOnboardingCompleted(requireContext(), true)
        val intent = Intent(requireContext(), MainActivity::class.java)
        startActivity(intent)
        requireActivity().finish()
    }

    private fun onPrimaryButtonClick(view: View) {
        viewModel.onPrimaryButtonClicked()
    }

    private fun onSecondaryButtonClick(view: View) {
        viewModel.onSecondaryButtonClicked()
    }

    /**
     * A null page throws at the non-null assertion. Moving from page 1 to page 2 animates the
     * slide; moving from page 0 to page 3 (a difference of 3) jumps without animation.
     */
    private fun updatePage(newPage: Int?) {
        backPressedCallback.isEnabled = newPage != 0

        binding.viewPager.run {
            val currentItem = currentItem
            if (abs(currentItem - newPage!!) > 1) {
                // Skipped pages are jumped over, not slid through.
                setCurrentItem(newPage, false)
            } else {
                setCurrentItem(newPage)
            }
        }

        // newPage must lie between 0 and entries.size - 1, or this throws
        // IndexOutOfBoundsException.
        val onboardingStep = OnboardingStep.entries[newPage!!]

        // Animates the button text and visibility changes that follow.
        TransitionManager.beginDelayedTransition(binding.pageRoot)
        binding.primaryButton.text = getString(onboardingStep.titleRes)

        val secondaryButtonTextRes = onboardingStep.secondaryTitleRes
        // A step with no secondaryTitleRes hides the secondary button entirely.
        binding.secondaryButton.visibility =
            secondaryButtonTextRes?.let { View.VISIBLE } ?: View.GONE
        binding.secondaryButton.text = secondaryButtonTextRes?.let { getString(it) }
        // The OR keeps the existing paint flags, and applying it again on later pages changes
        // nothing.
        binding.secondaryButton.paintFlags =
            binding.secondaryButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    private fun updatePrimaryButton(enabled: Boolean) {
        binding.primaryButton.isEnabled = enabled
        if (enabled) {
            binding.primaryButton.setBackgroundResource(R.drawable.button_filled_blue_ripple)
        } else {
            binding.primaryButton.setBackgroundResource(R.drawable.button_filled_grey_ripple)
        }
    }

    private fun handleNavigationRequest(navigate: Boolean) {
        if (navigate) {
            navigateToMain()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = OnboardingHostBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner, so the callback is removed together with the view.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backPressedCallback
        )
        binding.viewPager.run {
            adapter = OnboardingPagerAdapter(requireActivity())
            // Disable swiping between pages
            isUserInputEnabled = false
            // Keeps the adjacent pages created, so their views exist before they are shown.
            offscreenPageLimit = 1
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    val currentFragment =
                        parentFragmentManager.findFragmentByTag("f${position}")
                    if (currentFragment is OnboardingPageContract && AccessibilityState.isEnabled(
                            requireContext()
                        )
                    ) {
                        // Runs only while accessibility is on, so the new page's title gets focus
                        // and is announced.
                        currentFragment.focusTitle()
                    }
                }
            })
        }

        binding.primaryButton.setOnClickListener(::onPrimaryButtonClick)
        binding.secondaryButton.setOnClickListener(::onSecondaryButtonClick)

        // LiveData delivers the current value on observe, so a recreated view returns to the right
        // page and button state.
        viewModel.currentPage.observe(viewLifecycleOwner, ::updatePage)
        viewModel.primaryButtonEnabled.observe(viewLifecycleOwner, ::updatePrimaryButton)
        viewModel.onboardingCompleted.observe(viewLifecycleOwner, ::handleNavigationRequest)
    }

    private class OnboardingPagerAdapter(
        fragmentActivity: FragmentActivity
    ) : FragmentStateAdapter(fragmentActivity) {

        /**
         * One page per OnboardingStep, in enum order.
         */
        override fun getItemCount(): Int = OnboardingStep.entries.size

        /**
         * The exhaustive when makes every new OnboardingStep need a page here before the code
         * compiles.
         */
        override fun createFragment(position: Int): Fragment =
            when (OnboardingStep.entries[position]) {
                OnboardingStep.WHAT -> StartOnboardingFragment.newInstance()
                OnboardingStep.WHO -> WhoOnboardingFragment.newInstance()
                OnboardingStep.LEGAL -> LegalOnboardingFragment.newInstance()
                OnboardingStep.PUSH -> PushOnboardingFragment.newInstance()
                OnboardingStep.LOCATION_FOREGROUND -> ForegroundLocationOnboardingFragment.newInstance()
                OnboardingStep.LOCATION_BACKGROUND -> LocationOnboardingFragment.newInstance()
                OnboardingStep.CANTONS -> CantonsOnboardingFragment.newInstance()
            }
    }

    /**
     * Created disabled; updatePage enables it away from the first page, and it then consumes back
     * presses and does nothing.
     */
    private class DisabledBackCallback : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // No-op: disabled back navigation on this screen
        }
    }
}
