/*
 * Binds the last-update view: a FrameLayout root holding an image, a container and the update
 * text. Like the banner binding, it has only bind and is applied to an existing view. bind checks
 * image_view, last_update_container and last_update_text in that order. It exposes the root both
 * as getRoot() and as lastUpdate.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

/**
 * Binding for the last-update line included through warnungen_update_view_content. Its root is
 * also exposed as lastUpdate.
 */
public final class WarningsUpdateViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final FrameLayout lastUpdate;

  @NonNull
  public final LinearLayout lastUpdateContainer;

  @NonNull
  public final TextView lastUpdateText;

  private WarningsUpdateViewBinding(@NonNull FrameLayout rootView, @NonNull ImageView imageView,
      @NonNull FrameLayout lastUpdate, @NonNull LinearLayout lastUpdateContainer,
      @NonNull TextView lastUpdateText) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.lastUpdate = lastUpdate;
    this.lastUpdateContainer = lastUpdateContainer;
    this.lastUpdateText = lastUpdateText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WarningsUpdateViewBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so when a check breaks out, the exception below names
    // the view that was not found. For example, if only last_update_text is absent, the message
    // names last_update_text.
    missingId: {
      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // lastUpdate needs no lookup because it is the root itself, cast to FrameLayout.
      FrameLayout lastUpdate = (FrameLayout) rootView;

      id = R.id.last_update_container;
      LinearLayout lastUpdateContainer = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdateContainer == null) {
        break missingId;
      }

      id = R.id.last_update_text;
      TextView lastUpdateText = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdateText == null) {
        break missingId;
      }

      return new WarningsUpdateViewBinding((FrameLayout) rootView, imageView, lastUpdate,
          lastUpdateContainer, lastUpdateText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
