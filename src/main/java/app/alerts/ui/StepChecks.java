package app.alerts.ui;

import java.util.Arrays;

/**
 * The emergency plan keeps the ids of its steps that are not yet complete
 * (metadata.incomplete_steps). A step counts as complete once its page has been saved.
 */
public final class StepChecks {

    private StepChecks() {
    }

    /**
     * True when step is still in the incomplete set.
     */
    public static boolean contains(int[] incompleteSteps, int step) {
        for (int s : incompleteSteps) {
            if (s == step) return true;
        }
        return false;
    }

    /**
     * Returns the incomplete set without the step whose page was just saved.
     */
    public static int[] updateSteps(int[] incompleteSteps, int savedStep) {
        return Arrays.stream(incompleteSteps).filter(s -> s != savedStep).toArray();
    }
}
