/*
 * Gives typed access to an error panel whose root is a LinearLayout: title, message,
 * last-refreshed time, a progress bar, a reload button inside its own FrameLayout container, and a
 * URL button. bind checks the eight required children in a fixed order and stops at the first one
 * that is absent, so only that id is reported. A successful bind yields an instance whose fields
 * are all non-null and never reassigned.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

public final class GeneralErrorViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by id among the root's descendants, so it is a LinearLayout nested inside the root, not
   * the root itself.
   */
  @NonNull
  public final LinearLayout generalErrorView;

  @NonNull
  public final TextView generalErrorViewMessage;

  @NonNull
  public final ProgressBar generalErrorViewProgressBar;

  @NonNull
  public final Button generalErrorViewReloadButton;

  /**
   * Both this container and the reload button inside it are required, so the layout cannot drop
   * the wrapper unless bind changes too.
   */
  @NonNull
  public final FrameLayout generalErrorViewReloadButtonContainer;

  @NonNull
  public final TextView generalErrorViewTimeLastRefreshed;

  @NonNull
  public final TextView generalErrorViewTitle;

  @NonNull
  public final Button generalErrorViewUrlButton;

  private GeneralErrorViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout generalErrorView, @NonNull TextView generalErrorViewMessage,
      @NonNull ProgressBar generalErrorViewProgressBar,
      @NonNull Button generalErrorViewReloadButton,
      @NonNull FrameLayout generalErrorViewReloadButtonContainer,
      @NonNull TextView generalErrorViewTimeLastRefreshed, @NonNull TextView generalErrorViewTitle,
      @NonNull Button generalErrorViewUrlButton) {
    this.rootView = rootView;
    this.generalErrorView = generalErrorView;
    this.generalErrorViewMessage = generalErrorViewMessage;
    this.generalErrorViewProgressBar = generalErrorViewProgressBar;
    this.generalErrorViewReloadButton = generalErrorViewReloadButton;
    this.generalErrorViewReloadButtonContainer = generalErrorViewReloadButtonContainer;
    this.generalErrorViewTimeLastRefreshed = generalErrorViewTimeLastRefreshed;
    this.generalErrorViewTitle = generalErrorViewTitle;
    this.generalErrorViewUrlButton = generalErrorViewUrlButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GeneralErrorViewBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup so that after any break it names the missing view. When
    // several views are missing, the order of the lookups decides which id is reported.
    int id;
    missingId: {
      // findChildViewById returns null when no descendant has this id, including when the root is
      // not a ViewGroup at all, and each null ends the block.
      id = R.id.general_error_view;
      LinearLayout generalErrorView = ViewBindings.findChildViewById(rootView, id);
      if (generalErrorView == null) {
        break missingId;
      }

      id = R.id.general_error_view_message;
      TextView generalErrorViewMessage = ViewBindings.findChildViewById(rootView, id);
      if (generalErrorViewMessage == null) {
        break missingId;
      }

      id = R.id.general_error_view_progress_bar;
      ProgressBar generalErrorViewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (generalErrorViewProgressBar == null) {
        break missingId;
      }

      id = R.id.general_error_view_reload_button;
      Button generalErrorViewReloadButton = ViewBindings.findChildViewById(rootView, id);
      if (generalErrorViewReloadButton == null) {
        break missingId;
      }

      id = R.id.general_error_view_reload_button_container;
      FrameLayout generalErrorViewReloadButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (generalErrorViewReloadButtonContainer == null) {
        break missingId;
      }

      id = R.id.general_error_view_time_last_refreshed;
      TextView generalErrorViewTimeLastRefreshed = ViewBindings.findChildViewById(rootView, id);
      if (generalErrorViewTimeLastRefreshed == null) {
        break missingId;
      }

      id = R.id.general_error_view_title;
      TextView generalErrorViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (generalErrorViewTitle == null) {
        break missingId;
      }

      id = R.id.general_error_view_url_button;
      Button generalErrorViewUrlButton = ViewBindings.findChildViewById(rootView, id);
      if (generalErrorViewUrlButton == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup has passed, so a root of another type
      // raises ClassCastException instead of the missing-view error. Several constructor
      // parameters share a type, so a swapped argument would still compile.
      return new GeneralErrorViewBinding((LinearLayout) rootView, generalErrorView,
          generalErrorViewMessage, generalErrorViewProgressBar, generalErrorViewReloadButton,
          generalErrorViewReloadButtonContainer, generalErrorViewTimeLastRefreshed,
          generalErrorViewTitle, generalErrorViewUrlButton);
    }
    // getResourceName turns the numeric id into its full resource name for the message; it throws
    // its own exception if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
