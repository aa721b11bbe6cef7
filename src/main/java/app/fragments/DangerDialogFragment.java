/*
 * Shows one danger's detail inside a dialog. newInstance stores the Gefahr in the arguments under
 * "danger". onCreateView supplies an empty frame with a fixed id. onViewCreated then adds a
 * DangerDetailFragment, created with true as its second argument, into that frame as a child
 * fragment.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import app.alerts.ui.BundleBuilder;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.model.Gefahr;

/**
 * Shows a danger's detail as a dialog (tablets). The DangerDetailFragment inside closes it through
 * its parent.
 */
public class DangerDialogFragment extends DialogFragment {

    public static DangerDialogFragment newInstance(Gefahr gefahr) {
        DangerDialogFragment dialog = new DangerDialogFragment();
        dialog.setArguments(new BundleBuilder().putSerializable("danger", gefahr).getBundle());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.danger_dialog_container);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs only on first creation. After recreation the child fragment manager restores
        // the detail fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Gefahr gefahr = (Gefahr) getArguments().getSerializable("danger");
            getChildFragmentManager().beginTransaction()
                    .add(R.id.danger_dialog_container, DangerDetailFragment.newInstance(gefahr, true))
                    .commit();
        }
    }
}
