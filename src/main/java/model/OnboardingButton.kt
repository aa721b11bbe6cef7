package model

/** The host's two buttons. */
enum class OnboardingButton {
    PRIMARY,
    SECONDARY,
}
