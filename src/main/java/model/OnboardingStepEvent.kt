package model

/** A press of one of the host's buttons while step was on screen. */
data class OnboardingStepEvent(val step: OnboardingStep, val button: OnboardingButton)
