package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ch.admin.babs.alertswiss.R;

/**
 * This Fragment shows a confirmation dialog to the user. The title, message, cancel text, ok text and the listeners can be configured.
 */
public class ConfirmationDialogFragment extends DialogFragment {
    /**
     * These fields are set only through newInstance.
     */
    private String title;
    private String message;
    private String cancelText;
    private String okText;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;

    /**
     * The listener runs before the dialog is dismissed. Without a listener the button only
     * dismisses.
     */
    private void onOkClicked(View view) {
        if (okListener != null) {
            okListener.onClick(view);
        }
        dismiss();
    }

    private void onCancelClicked(View view) {
        if (cancelListener != null) {
            cancelListener.onClick(view);
        }
        dismiss();
    }

    /**
     * Creates a new fragment of this class and sets up the listeners.
     * @param title The title to show
     * @param msg The message to show
     * @param cancelText The text of the cancel button (When null, the layout's text is kept)
     * @param okText The text of the ok button (When null, the layout's text is kept)
     * @param okListener The listener to be called when the ok button is pressed.
     * @param cancelListener The listener to be called when the cancel button is pressed.
     */
    public static ConfirmationDialogFragment newInstance(
            String title,
            String msg,
            String cancelText,
            String okText,
            View.OnClickListener okListener,
            View.OnClickListener cancelListener
    ) {
        ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
        dialog.title=title;
        dialog.message=msg;
        dialog.cancelText=cancelText;
        dialog.okText=okText;
        dialog.okListener=okListener;
        dialog.cancelListener=cancelListener;
        return dialog;
    }

    /**
     * Shows the dialog on the given fragment manager with the given tag.
     * @param fragmentManager The fragment manager the dialog should be added to.
     * @param tag The tag used when adding the fragment.
     */
    public void showDialog(FragmentManager fragmentManager, String tag) {
        fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window gets no title bar; the title is shown in the layout's own view.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_confirmation, container, false);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        // The title is also set as content description so accessibility services read it.
        view.findViewById(R.id.dialog_title).setContentDescription(title);
        ((TextView) view.findViewById(R.id.dialog_message)).setText(message);
        TextView okButton = view.findViewById(R.id.dialog_ok);
        // Null keeps the button text defined in the layout.
        if (okText != null) {
            okButton.setText(okText);
        }
        okButton.setOnClickListener(this::onOkClicked);
        TextView cancelButton = view.findViewById(R.id.dialog_cancel);
        // Null keeps the button text defined in the layout.
        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }
        cancelButton.setOnClickListener(this::onCancelClicked);
        return view;
    }
}
