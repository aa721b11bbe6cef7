package model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Activity-scoped state of the onboarding, shared by the host and every page: the page on screen,
 * whether the primary button is enabled, the button presses and the end of the onboarding.
 */
class OnboardingViewModel : ViewModel() {

    private val _currentPage = MutableLiveData<Int?>(0)
    val currentPage: LiveData<Int?> = _currentPage

    val primaryButtonEnabled = MutableLiveData(true)

    private val _events = MutableLiveData<OnboardingStepEvent?>()

    /**
     * Button presses, each delivered once to the observers active at that moment (the value is
     * reset to null at once, so pages created later do not see an old press).
     */
    val events: LiveData<OnboardingStepEvent?> = _events

    private val _onboardingCompleted = MutableLiveData(false)
    val onboardingCompleted: LiveData<Boolean> = _onboardingCompleted

    fun onPrimaryButtonClicked() = emit(OnboardingButton.PRIMARY)

    fun onSecondaryButtonClicked() = emit(OnboardingButton.SECONDARY)

    private fun emit(button: OnboardingButton) {
        _events.value = OnboardingStepEvent(OnboardingStep.entries[_currentPage.value ?: 0], button)
        _events.value = null
    }

    fun showNextPage() = advancePages(1)

    /** Moves count pages on; the pages in between are skipped. */
    fun advancePages(count: Int) {
        _currentPage.value = (_currentPage.value ?: 0) + count
    }

    /** The favourites step was skipped: the onboarding ends without choosing cantons. */
    fun onCantonsSecondaryAction() = finishOnboarding()

    fun finishOnboarding() {
        _onboardingCompleted.value = true
    }
}
