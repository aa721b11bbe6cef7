package accessibility

/**
 * A page whose heading takes the accessibility focus when its host shows it: the onboarding host
 * on every page, MainActivity on every tab.
 */
interface OnboardingPageContract {
    fun focusTitle()
}
