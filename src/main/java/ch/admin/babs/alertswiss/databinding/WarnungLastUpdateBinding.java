package ch.admin.babs.alertswiss.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

/**
 * Binding for view_warnungen_last_update: the time of the last update and the refresh icon. Its
 * root is also exposed as lastUpdate.
 */
public final class WarnungLastUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout lastUpdate;

  @NonNull
  public final LinearLayout lastUpdateContainer;

  @NonNull
  public final TextView lastUpdateText;

  @NonNull
  public final ImageView imageView;

  private WarnungLastUpdateBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout lastUpdateContainer, @NonNull TextView lastUpdateText,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.lastUpdate = rootView;
    this.lastUpdateContainer = lastUpdateContainer;
    this.lastUpdateText = lastUpdateText;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WarnungLastUpdateBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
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

      id = R.id.last_update_refresh_icon;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      return new WarnungLastUpdateBinding((LinearLayout) rootView, lastUpdateContainer,
          lastUpdateText, imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
