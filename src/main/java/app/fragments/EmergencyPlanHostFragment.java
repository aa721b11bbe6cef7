package app.fragments;

import androidx.fragment.app.Fragment;

/**
 * Tablet host of the plan overview and a plan side by side. EmergencyPlanOverviewFragment checks for
 * it as its parent: inside it, deleting a plan closes the activity. Nothing in the app creates it
 * yet.
 */
public class EmergencyPlanHostFragment extends Fragment {
}
