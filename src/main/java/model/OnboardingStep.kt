package model

import ch.admin.babs.alertswiss.R

/**
 * The onboarding pages in order; the ordinal is the page index. titleRes labels the host's primary
 * button on that page, secondaryTitleRes its secondary button (null hides it).
 */
enum class OnboardingStep(val titleRes: Int, val secondaryTitleRes: Int?) {
    WHAT(R.string.onboarding_button_start, null),
    WHO(R.string.onboarding_button_continue, null),
    LEGAL(R.string.onboarding_button_accept, null),
    PUSH(R.string.onboarding_button_allow, R.string.onboarding_button_not_now),
    LOCATION_FOREGROUND(R.string.onboarding_button_allow, R.string.onboarding_button_not_now),
    LOCATION_BACKGROUND(R.string.onboarding_button_allow, R.string.onboarding_button_not_now),
    CANTONS(R.string.onboarding_button_choose_cantons, R.string.onboarding_button_skip),
}
