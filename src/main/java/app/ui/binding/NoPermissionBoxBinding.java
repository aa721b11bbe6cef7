/*
 * Binds a box rooted in a LinearLayout with a title, a subtitle and a button, and throws an
 * exception naming the first required child that is absent.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

public final class NoPermissionBoxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button changePermissionButton;

  /**
   * Refers to the root view itself, obtained by a cast in bind.
   */
  @NonNull
  public final LinearLayout permissionBoxView;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  private NoPermissionBoxBinding(@NonNull LinearLayout rootView,
      @NonNull Button changePermissionButton, @NonNull LinearLayout permissionBoxView,
      @NonNull TextView subtitleText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.changePermissionButton = changePermissionButton;
    this.permissionBoxView = permissionBoxView;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NoPermissionBoxBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Taken by cast because lookups cover only descendants; a root that is not a LinearLayout
      // throws ClassCastException here, before any id is checked.
      LinearLayout permissionBoxView = (LinearLayout) rootView;

      id = R.id.no_permission_box_subtitle;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.no_permission_box_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The button's id has a different prefix from the two text views, so any layout that reuses
      // this box must keep that exact id on its button for bind to succeed.
      id = R.id.settings_notification_change_permission_button;
      Button changePermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (changePermissionButton == null) {
        break missingId;
      }

      return new NoPermissionBoxBinding((LinearLayout) rootView, changePermissionButton,
          permissionBoxView, subtitleText, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
