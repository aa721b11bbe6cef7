/*
 * Binds the settings_banner layout. There is no inflate method, so it is bound from an existing
 * view, such as the banner view that SettingsBinding finds in its own tree. bind looks up the
 * button, description and title children in that order. It exposes the LinearLayout root twice, as
 * getRoot() and as bannerContainer.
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

/**
 * Binding for layout settings_banner, included by SettingsBinding as banner.
 */
public final class SettingsBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button bannerActionButton;

  @NonNull
  public final LinearLayout bannerContainer;

  @NonNull
  public final TextView bannerDescription;

  @NonNull
  public final TextView bannerTitle;

  private SettingsBannerBinding(@NonNull LinearLayout rootView, @NonNull Button bannerActionButton,
      @NonNull LinearLayout bannerContainer, @NonNull TextView bannerDescription,
      @NonNull TextView bannerTitle) {
    this.rootView = rootView;
    this.bannerActionButton = bannerActionButton;
    this.bannerContainer = bannerContainer;
    this.bannerDescription = bannerDescription;
    this.bannerTitle = bannerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBannerBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before checking the result. Breaking out of this block
    // therefore leaves id naming the first missing view, which the throw below reports.
    missingId: {
      id = R.id.banner_action_button;
      Button bannerActionButton = ViewBindings.findChildViewById(rootView, id);
      if (bannerActionButton == null) {
        break missingId;
      }

      // The root is reused as bannerContainer.
      LinearLayout bannerContainer = (LinearLayout) rootView;

      id = R.id.banner_description;
      TextView bannerDescription = ViewBindings.findChildViewById(rootView, id);
      if (bannerDescription == null) {
        break missingId;
      }

      id = R.id.banner_title;
      TextView bannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (bannerTitle == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed. For example, a layout lacking banner_title
      // passes the first two checks, breaks out at the third, and the error names banner_title.
      return new SettingsBannerBinding((LinearLayout) rootView, bannerActionButton, bannerContainer,
          bannerDescription, bannerTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
