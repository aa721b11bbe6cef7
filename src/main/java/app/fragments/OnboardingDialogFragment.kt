/*
 * Full-screen dialog that hosts SettingsFavoritesFragment as a child and passes it the
 * "KEY_ONBOARDING" flag from its arguments. When the dialog is destroyed, it refreshes its parent:
 * a SettingsFragment gets onResume called, and a WarnungenOverviewBottomSheet updates its GPS
 * status.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.ui.binding.OnboardingDialogBinding
import app.warnungen.WarnungenOverviewBottomSheet
import ch.admin.babs.alertswiss.R

class OnboardingDialogFragment : DialogFragment() {
    /**
     * Null until onCreateView runs; getBinding throws a NullPointerException if called before
     * then.
     */
    private var binding: OnboardingDialogBinding? = null

    override fun getTheme(): Int {
        return R.style.DialogFullScreenTheme
    }

    fun getBinding(): OnboardingDialogBinding {
        return binding!!
    }

    companion object {
        /**
         * The flag defaults to false and is read back in onViewCreated.
         */
        fun newInstance(isOnboarding: Boolean = false) = OnboardingDialogFragment().apply {
            arguments = bundleOf("KEY_ONBOARDING" to isOnboarding)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated with the fragment's own layoutInflater and not attached to the container; the
        // returned root becomes the dialog's view.
        binding = OnboardingDialogBinding.inflate(layoutInflater)
        return getBinding().root
    }

    override fun onDestroy() {
        super.onDestroy()

        // Any other parent, or no parent at all, gets no notification.
        if(parentFragment is SettingsFragment) {
            (parentFragment as SettingsFragment).onResume()
        } else if(parentFragment is WarnungenOverviewBottomSheet) {
            (parentFragment as WarnungenOverviewBottomSheet).updateGpsStatus()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager restores the editor itself; adding it again
        // would stack a second one.
        if (savedInstanceState != null) return
        // A missing argument throws IllegalArgumentException, and a value that is not a Boolean
        // fails the cast.
        childFragmentManager
            .beginTransaction()
            .add(
                R.id.main_frame_controller,
                SettingsFavoritesFragment.newInstance((arguments?.get("KEY_ONBOARDING") ?: throw IllegalArgumentException("Argument 'KEY_ONBOARDING' not found")) as Boolean),
            )
            .commit()
    }
}
