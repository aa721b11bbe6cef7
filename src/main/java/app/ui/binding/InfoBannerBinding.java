/*
 * Binds a banner whose root LinearLayout holds an image, a title and a text view. bind casts the
 * root, requires the three children by id, and returns them as typed fields or throws naming the
 * first missing id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

public final class InfoBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bannerText;

  @NonNull
  public final TextView bannerTitle;

  /**
   * Same object as the root; bind gets it by casting rather than by lookup, because
   * findChildViewById searches only the root's descendants.
   */
  @NonNull
  public final LinearLayout infoBannerView;

  @NonNull
  public final ImageView infoBannerImageView;

  private InfoBannerBinding(@NonNull LinearLayout rootView, @NonNull TextView bannerText,
      @NonNull TextView bannerTitle, @NonNull LinearLayout infoBannerView,
      @NonNull ImageView infoBannerImageView) {
    this.rootView = rootView;
    this.bannerText = bannerText;
    this.bannerTitle = bannerTitle;
    this.infoBannerView = infoBannerView;
    this.infoBannerImageView = infoBannerImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoBannerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Casting first means a root of the wrong type fails with ClassCastException before any
      // child is checked.
      LinearLayout infoBannerView = (LinearLayout) rootView;

      id = R.id.info_banner_image_view;
      ImageView infoBannerImageView = ViewBindings.findChildViewById(rootView, id);
      if (infoBannerImageView == null) {
        break missingId;
      }

      id = R.id.info_banner_text;
      TextView bannerText = ViewBindings.findChildViewById(rootView, id);
      if (bannerText == null) {
        break missingId;
      }

      id = R.id.info_banner_title;
      TextView bannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (bannerTitle == null) {
        break missingId;
      }

      // The constructor takes the text before the title, while bind looks them up in the opposite
      // order. Both are TextView, so swapping these arguments would compile and silently mislabel
      // the fields.
      return new InfoBannerBinding((LinearLayout) rootView, bannerText, bannerTitle, infoBannerView,
          infoBannerImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
