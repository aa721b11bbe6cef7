package app.alerts.ui;

import androidx.fragment.app.Fragment;

import ch.admin.babs.alertswiss.R;

import java.util.UUID;

public class FragmentTransitions {

    public enum TransitionType {
        NONE,
        FADE,
        SLIDE,
        SLIDE_UP,
        SLIDE_DOWN
    }

    /**
     * Replaces one Fragment (outFragment) by another one (inFragment) with Custom Animations
     *
     * @param outFragment The fragment which needs to be hidden.
     * @param inFragment  The new fragment which needs to be shown.
     * @param transition  The transition (animation) which needs to be performed.
     *                    For the possible transitions see the listed TransitionTypes above.
     */
    public static void replaceWithTransition(Fragment outFragment, Fragment inFragment, TransitionType transition) {
        int enterAnim, exitAnim, popEnterAnim, popExitAnim;

        // NONE, and any value without a case, uses 0 for all four animation ids.
        switch (transition) {
            case FADE:
                enterAnim = R.anim.fragment_fade_show;
                exitAnim = R.anim.fragment_fade_hide;
                popEnterAnim = R.anim.fragment_fade_back_show;
                popExitAnim = R.anim.fragment_fade_back_hide;
                break;
            case SLIDE:
                enterAnim = R.anim.fragment_slide_show;
                exitAnim = R.anim.fragment_slide_hide;
                popEnterAnim = R.anim.fragment_slide_back_show;
                popExitAnim = R.anim.fragment_slide_back_hide;
                break;
            // SLIDE_DOWN reuses the slide-up resources with forward and back swapped. Going
            // forward plays SLIDE_UP's back animation, and popping plays SLIDE_UP's forward one.
            case SLIDE_DOWN:
                enterAnim = R.anim.fragment_slideup_back_show;
                exitAnim = R.anim.fragment_slideup_back_hide;
                popEnterAnim = R.anim.fragment_slideup_show;
                popExitAnim = R.anim.fragment_slideup_hide;
                break;
            case SLIDE_UP:
                enterAnim = R.anim.fragment_slideup_show;
                exitAnim = R.anim.fragment_slideup_hide;
                popEnterAnim = R.anim.fragment_slideup_back_show;
                popExitAnim = R.anim.fragment_slideup_back_hide;
                break;
            default:
                enterAnim = 0;
                exitAnim = 0;
                popEnterAnim = 0;
                popExitAnim = 0;
        }
        // A fresh random tag per call keeps tags from colliding when the same fragment class is
        // shown repeatedly. The same tag is passed to both add and addToBackStack.
        String newFragmentTag = UUID.randomUUID().toString();

        outFragment.getFragmentManager().beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim)
                .add(R.id.main_frame_controller, inFragment, newFragmentTag)
                .show(inFragment)
                .hide(outFragment)
                .addToBackStack(newFragmentTag)
                .commit();
    }
}
