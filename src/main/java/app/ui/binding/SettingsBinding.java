/*
 * Binds the fragment_settings layout. inflate builds the tree, then bind finds the banner view,
 * binds it through SettingsBannerBinding.bind, and finds the push slider layout. The result holds
 * the root, the nested banner binding and the slider layout for the settings screen to use.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

/**
 * Binding for layout fragment_settings (SettingsFragment).
 */
public final class SettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SettingsBannerBinding banner;

  @NonNull
  public final LinearLayout settingsPushSliderLayout;

  private SettingsBinding(@NonNull LinearLayout rootView, @NonNull SettingsBannerBinding banner,
      @NonNull LinearLayout settingsPushSliderLayout) {
    this.rootView = rootView;
    this.banner = banner;
    this.settingsPushSliderLayout = settingsPushSliderLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets every failed lookup jump to one shared throw. At that point, id holds
    // the ID that was being looked up.
    missingId: {
      id = R.id.banner;
      View banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }
      // The nested bind throws on its own if the banner lacks one of its children. That error
      // names the banner's inner ID, not banner itself.
      SettingsBannerBinding binding_banner = SettingsBannerBinding.bind(banner);

      id = R.id.settings_push_slider_layout;
      LinearLayout settingsPushSliderLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushSliderLayout == null) {
        break missingId;
      }

      return new SettingsBinding((LinearLayout) rootView, binding_banner, settingsPushSliderLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
