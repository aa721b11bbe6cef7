/*
 * Binds the FrameLayout-rooted home screen: a text view, a fragment container, the map view, a
 * ConstraintLayout for map controls, a NationalMeldungenView, and an included app-update panel.
 * bind resolves each child by id in turn and hands the included panel to
 * AppUpdateRequiredBinding.bind, so the result holds a nested binding rather than a raw view. Any
 * absent child stops binding with an exception naming its id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.view.map.AlertswissMapView;
import ch.admin.babs.alertswiss.view.map.NationalMeldungenView;

public final class HomeScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView babsSwisstText;

  @NonNull
  public final FragmentContainerView bottomSheetContainer;

  /**
   * This is a nested binding, not a view; its root is the included view found under
   * homescreen_app_update_group.
   */
  @NonNull
  public final AppUpdateRequiredBinding homescreenAppUpdateGroup;

  @NonNull
  public final AlertswissMapView map;

  @NonNull
  public final ConstraintLayout mapControlsContainer;

  @NonNull
  public final NationalMeldungenView nationalMeldungenView;

  private HomeScreenBinding(@NonNull FrameLayout rootView, @NonNull TextView babsSwisstText,
      @NonNull FragmentContainerView bottomSheetContainer,
      @NonNull AppUpdateRequiredBinding homescreenAppUpdateGroup,
      @NonNull AlertswissMapView map, @NonNull ConstraintLayout mapControlsContainer,
      @NonNull NationalMeldungenView nationalMeldungenView) {
    this.rootView = rootView;
    this.babsSwisstText = babsSwisstText;
    this.bottomSheetContainer = bottomSheetContainer;
    this.homescreenAppUpdateGroup = homescreenAppUpdateGroup;
    this.map = map;
    this.mapControlsContainer = mapControlsContainer;
    this.nationalMeldungenView = nationalMeldungenView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.babs_swisst;
      TextView babsSwisstText = ViewBindings.findChildViewById(rootView, id);
      if (babsSwisstText == null) {
        break missingId;
      }

      id = R.id.bottomSheetFragmentContainer;
      FragmentContainerView bottomSheetContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetContainer == null) {
        break missingId;
      }

      id = R.id.homescreen_app_update_group;
      // Looked up as a plain View because only its presence is checked here; the nested bind then
      // casts it to FrameLayout and requires its own children.
      View homescreenAppUpdateGroup = ViewBindings.findChildViewById(rootView, id);
      if (homescreenAppUpdateGroup == null) {
        break missingId;
      }
      // A failure inside the nested bind throws from there with the inner missing id, bypasses
      // this block, and leaves the lookups below unreached.
      AppUpdateRequiredBinding binding_homescreenAppUpdateGroup = AppUpdateRequiredBinding.bind(homescreenAppUpdateGroup);

      id = R.id.map;
      AlertswissMapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.mapControlsContainer;
      ConstraintLayout mapControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapControlsContainer == null) {
        break missingId;
      }

      id = R.id.national_meldungen_view;
      NationalMeldungenView nationalMeldungenView = ViewBindings.findChildViewById(rootView, id);
      if (nationalMeldungenView == null) {
        break missingId;
      }

      // The outer root is cast to FrameLayout only after all five direct children and the nested
      // binding exist.
      return new HomeScreenBinding((FrameLayout) rootView, babsSwisstText, bottomSheetContainer,
          binding_homescreenAppUpdateGroup, map, mapControlsContainer, nationalMeldungenView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
