/*
 * Wraps an inflated view tree whose root is a FrameLayout and exposes a button and an image view
 * from it as typed final fields. The static bind method casts the root, looks up each required
 * child by id, and either returns a fully populated instance or throws an exception naming the
 * first id it could not find. getRoot hands back the same root that was passed to bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

public final class AppUpdateRequiredBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final Button homescreenAppUpdateRequiredAppstore;

  @NonNull
  public final ImageView homescreenAppUpdateRequiredDismiss;

  private AppUpdateRequiredBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
      @NonNull Button homescreenAppUpdateRequiredAppstore,
      @NonNull ImageView homescreenAppUpdateRequiredDismiss) {
    this.rootView = rootView;
    this.container = container;
    this.homescreenAppUpdateRequiredAppstore = homescreenAppUpdateRequiredAppstore;
    this.homescreenAppUpdateRequiredDismiss = homescreenAppUpdateRequiredDismiss;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppUpdateRequiredBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block while id still holds the id that failed,
    // and the code after the block builds the error message from it.
    missingId: {
      // The root is cast before any lookup, so a root that is not a FrameLayout fails with
      // ClassCastException before any child is checked.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.homescreen_app_update_required_appstore;
      Button homescreenAppUpdateRequiredAppstore = ViewBindings.findChildViewById(rootView, id);
      if (homescreenAppUpdateRequiredAppstore == null) {
        break missingId;
      }

      id = R.id.homescreen_app_update_required_dismiss;
      ImageView homescreenAppUpdateRequiredDismiss = ViewBindings.findChildViewById(rootView, id);
      if (homescreenAppUpdateRequiredDismiss == null) {
        break missingId;
      }

      return new AppUpdateRequiredBinding((FrameLayout) rootView, container,
          homescreenAppUpdateRequiredAppstore, homescreenAppUpdateRequiredDismiss);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
