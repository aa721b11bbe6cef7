/*
 * Runs a push notification test screen: the user submits a test request and sees its progress, a
 * countdown and the result of the last try. The state lives in a NotificationDispatcher view model
 * created once per fragment, and each of its LiveData values is observed with the view's
 * lifecycle, so one show method updates its part of the status section whenever a value changes. A
 * message from the view model opens a dialog, which is closed again when the view is destroyed and
 * reopened from the observed message when a new view is created. Most status views are looked up
 * inside the status section, which must be set before any observer fires.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import app.alerts.ui.ViewUtils;

import app.ui.bottomsheet.BaseFragment;

import viewmodel.NotificationDispatcher;
import viewmodel.NotificationDispatcher.LastTryState;
import viewmodel.NotificationDispatcher.RequestState;
import viewmodel.NotificationDispatcher.WaitingState;

import notifications.NotificationHelper;

import ch.admin.babs.alertswiss.R;

public class PushTestFragment extends BaseFragment {

    /**
     * Created in onCreate rather than per view, so the test state survives when the fragment's
     * view is recreated.
     */
    private NotificationDispatcher viewModel;
    /**
     * The dialog currently shown, or null; showMessageDialog keeps at most one open at a time.
     */
    private AlertDialog dialog;
    /**
     * Assigned in onViewCreated before the observers are registered, since every findView call
     * searches inside it.
     */
    private ViewGroup statusSection;

    public PushTestFragment() {
        super(R.layout.fragment_settings_pushtest);
    }

    public static PushTestFragment newInstance() {
        return new PushTestFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(NotificationDispatcher.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        statusSection = findViewById(R.id.settings_push_test_status_section);
        findViewById(R.id.settings_push_test_submit).setOnClickListener(this::onSubmitClicked);

        // Observers are bound to the view lifecycle, so they stop when the view is destroyed and
        // are attached again for a new view.
        viewModel.getRequestState().observe(getViewLifecycleOwner(), this::showRequestState);
        viewModel.getCountdown().observe(getViewLifecycleOwner(), (n) -> showCountdown(n));
        viewModel.getWaitingState().observe(getViewLifecycleOwner(), this::showWaiting);
        viewModel.getMessage().observe(getViewLifecycleOwner(), this::showMessageDialog);
        viewModel.getLastTry().observe(getViewLifecycleOwner(), this::showLastTry);
    }

    /**
     * The message dialog closes with the view; a recreated view shows the message again.
     */
    @Override
    public void onDestroyView() {
        // Null takes the dismiss-only path of showMessageDialog, because TextUtils.isEmpty treats
        // null as empty.
        showMessageDialog(null);
        super.onDestroyView();
    }

    /**
     * A positive count shows the waiting text with the seconds filled in; zero or less swaps it
     * for the success view.
     */
    private void showCountdown(int n) {
        if (n > 0) {
            findView(R.id.pushtest_countdown_waiting).setVisibility(View.VISIBLE);
            findView(R.id.pushtest_countdown_success).setVisibility(View.GONE);
            TextView text = findView(R.id.pushtest_countdown_waiting_text);

            String template = getString(R.string.push_test_waiting);
            // Only the placeholder is replaced, so with n at 12 each "{SECONDS}" in the template
            // becomes "12".
            text.setText(template.replace("{SECONDS}", Integer.toString(n)));
        } else {
            findView(R.id.pushtest_countdown_waiting).setVisibility(View.GONE);
            findView(R.id.pushtest_countdown_success).setVisibility(View.VISIBLE);
        }
    }

    private void showWaiting(WaitingState state) {
        // Any state other than WAITING hides the waiting view.
        findView(R.id.pushtest_waiting).setVisibility(state == WaitingState.WAITING ? View.VISIBLE : View.GONE);
    }

    /**
     * LOADING shows the sending view and SUCCESS swaps it for the success view; any other state
     * leaves these views as they are.
     */
    private void showRequestState(RequestState state) {
        switch (state) {
            case LOADING:
                findView(R.id.pushtest_request_sending).setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                findView(R.id.pushtest_request_sending).setVisibility(View.GONE);
                findView(R.id.pushtest_request_success).setVisibility(View.VISIBLE);
                break;
        }
    }

    private void showMessageDialog(String message) {
        // Dismisses the previous dialog first so that a new message, or a null one, never leaves
        // two dialogs stacked.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        Context ctx = getContext();
        // An empty message only closes the dialog, and a detached fragment with no context shows
        // nothing.
        if (TextUtils.isEmpty(message) || ctx == null) {
            return;
        }

        // Cancelling, by back press or an outside tap, calls showTestNotification. The OK button only
        // dismisses.
        dialog = new AlertDialog.Builder(ctx)
            .setTitle(R.string.push_test_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, PushTestFragment::dismissDialog)
            .setOnCancelListener((cancelledDialog) -> showTestNotification(ctx, cancelledDialog))
            .show();
    }

    /**
     * The pair holds the state first and the timestamp text second.
     */
    private void showLastTry(Pair<LastTryState, String> lastTry) {
        LastTryState state = lastTry.first;
        String timestamp = lastTry.second;

        // While a try is running, every result view and the submit button are hidden, so no second
        // request can be submitted until the state changes.
        if (state == LastTryState.RUNNING) {
            findView(R.id.pushtest_lasttry_success).setVisibility(View.GONE);
            findView(R.id.pushtest_lasttry_error_request).setVisibility(View.GONE);
            findView(R.id.pushtest_lasttry_error_push).setVisibility(View.GONE);
            findView(R.id.pushtest_lasttry_date).setVisibility(View.GONE);

            findViewById(R.id.settings_push_test_submit).setVisibility(View.GONE);
            findView(R.id.pushtest_countdown_success).setVisibility(View.GONE);

            return;
        }

        // For any finished or absent try, the waiting view is hidden, the submit button is shown
        // again and the status section is reset by hiding each of its children.
        findView(R.id.pushtest_waiting).setVisibility(View.GONE);
        findViewById(R.id.settings_push_test_submit).setVisibility(View.VISIBLE);
        ViewUtils.forEachChild(statusSection, PushTestFragment::hideView);

        // NONE means there is no earlier try, so the section stays empty after the reset.
        if (state == LastTryState.NONE) {
            return;
        }

        // The date row is shown with the timestamp for every finished try before the matching
        // result view is picked.
        findView(R.id.pushtest_lasttry_date).setVisibility(View.VISIBLE);
        ((TextView) findView(R.id.pushtest_lasttry_date_value)).setText(timestamp);

        switch (state) {
            case SUCCESS:
                findView(R.id.pushtest_lasttry_success).setVisibility(View.VISIBLE);
                break;
            case ERROR_REQUEST:
                findView(R.id.pushtest_lasttry_error_request).setVisibility(View.VISIBLE);
                break;
            case ERROR_PUSH:
                findView(R.id.pushtest_lasttry_error_push).setVisibility(View.VISIBLE);
                break;
            default:
                // SUCCESS, ERROR_REQUEST and ERROR_PUSH are the only finished states this method
                // displays; any other value is rejected.
                throw new IllegalArgumentException("unhandled state");
        }
    }

    /**
     * Searches only inside the status section; views outside it, such as the submit button, are
     * found through findViewById instead.
     */
    private <V extends View> V findView(@IdRes int id) {
        return statusSection.findViewById(id);
    }

    private static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    private void onBackClicked(View view) {
        getFragmentManager().popBackStack();
    }

    /**
     * Only starts the request; the screen then follows the view model's state through the
     * observers.
     */
    private void onSubmitClicked(View view) {
        viewModel.sendTestPush();
    }

    /**
     * Called when the message dialog is cancelled; it passes a fixed number to the helper's show
     * method, and the dialog argument is not used.
     */
    private static void showTestNotification(Context ctx, DialogInterface dialog) {
        NotificationHelper helper = NotificationHelper.getInstance(ctx);
        helper.show(284358197);
    }

    /**
     * The button index is ignored because the only button wired to this handler is OK.
     */
    private static void dismissDialog(DialogInterface dialog, int ignoredWhich) {
        dialog.dismiss();
    }
}
