/*
 * Looks up the views of the warnung_overview_bottom_sheet layout by ID and wraps them: a header
 * LinearLayout, a ComposeView, and six included layouts that are each handed to their own
 * binding's bind(). inflate() inflates the layout, adds it to the parent when asked, then calls
 * bind(), so both ways in share one lookup path. bind() checks the IDs in a fixed order and stops
 * at the first missing one, throwing with that view's resource name. All fields are final and set
 * once by the private constructor, so an instance exists only when every view was found.
 */
package ch.admin.babs.alertswiss.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ui.binding.GeneralErrorViewBinding;
import app.ui.binding.InfoBannerBinding;
import app.ui.binding.NoPermissionBoxBinding;
import app.ui.binding.WarningsCountBinding;
import app.ui.binding.WarningsUpdateViewBinding;
import ch.admin.babs.alertswiss.R;

/**
 * Binding for warnung_overview_bottom_sheet, the home tab's list sheet. The included layouts are
 * bound by their own bindings.
 */
public final class WarnungOverviewBottomSheetBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout sheetHeader;

  @NonNull
  public final ComposeView composeView;

  @NonNull
  public final WarningsCountBinding warningsCounter;

  @NonNull
  public final WarningsUpdateViewBinding lastUpdate;

  @NonNull
  public final GeneralErrorViewBinding generalErrorView;

  @NonNull
  public final NoPermissionBoxBinding settingsNotification;

  @NonNull
  public final NoPermissionBoxBinding noPermissionBox;

  @NonNull
  public final InfoBannerBinding infoBanner;

  /**
   * Private, so bind() is the only way to create an instance, and it calls this only after all
   * eight lookups succeed.
   */
  private WarnungOverviewBottomSheetBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout sheetHeader, @NonNull ComposeView composeView,
      @NonNull WarningsCountBinding warningsCounter, @NonNull WarningsUpdateViewBinding lastUpdate,
      @NonNull GeneralErrorViewBinding generalErrorView,
      @NonNull NoPermissionBoxBinding settingsNotification,
      @NonNull NoPermissionBoxBinding noPermissionBox, @NonNull InfoBannerBinding infoBanner) {
    this.rootView = rootView;
    this.sheetHeader = sheetHeader;
    this.composeView = composeView;
    this.warningsCounter = warningsCounter;
    this.lastUpdate = lastUpdate;
    this.generalErrorView = generalErrorView;
    this.settingsNotification = settingsNotification;
    this.noPermissionBox = noPermissionBox;
    this.infoBanner = infoBanner;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static WarnungOverviewBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root rather than the parent,
    // which is what bind() casts to NestedScrollView; the parent is still used for layout params.
    View root = inflater.inflate(R.layout.warnung_overview_bottom_sheet, parent, false);
    if (attachToParent) {
      // Passing attachToParent true requires a non-null parent, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WarnungOverviewBottomSheetBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so when a lookup fails the error below reports exactly that
    // view.
    int id;
    // Each failed lookup breaks out of this labelled block straight to the shared exception,
    // skipping the constructor call.
    missingId: {
      // The sheetHeader field is bound from the peek_height_container ID, not from an ID with a
      // matching name.
      id = R.id.peek_height_container;
      LinearLayout sheetHeader = ViewBindings.findChildViewById(rootView, id);
      if (sheetHeader == null) {
        break missingId;
      }

      id = R.id.composable_content;
      ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
      if (composeView == null) {
        break missingId;
      }

      id = R.id.warnings_counter_content;
      // The included layouts are found as plain Views here and wrapped by their own binding's
      // bind() in the constructor call below.
      View warningsCounter = ViewBindings.findChildViewById(rootView, id);
      if (warningsCounter == null) {
        break missingId;
      }

      id = R.id.warnungen_update_view_content;
      View lastUpdate = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdate == null) {
        break missingId;
      }

      id = R.id.error_view_content;
      View generalErrorView = ViewBindings.findChildViewById(rootView, id);
      if (generalErrorView == null) {
        break missingId;
      }

      // This view and the one at no_permission_view_content are two separate copies of the same
      // included layout, so both are bound with NoPermissionBoxBinding.
      id = R.id.gps_or_notifications_error_view_content;
      View settingsNotification = ViewBindings.findChildViewById(rootView, id);
      if (settingsNotification == null) {
        break missingId;
      }

      id = R.id.no_permission_view_content;
      View noPermissionBox = ViewBindings.findChildViewById(rootView, id);
      if (noPermissionBox == null) {
        break missingId;
      }

      id = R.id.info_banner_view_content;
      View infoBanner = ViewBindings.findChildViewById(rootView, id);
      if (infoBanner == null) {
        break missingId;
      }

      // The cast expects the layout's root to be a NestedScrollView; any other root type throws
      // ClassCastException here.
      return new WarnungOverviewBottomSheetBinding((NestedScrollView) rootView, sheetHeader,
          composeView, WarningsCountBinding.bind(warningsCounter),
          WarningsUpdateViewBinding.bind(lastUpdate), GeneralErrorViewBinding.bind(generalErrorView),
          NoPermissionBoxBinding.bind(settingsNotification), NoPermissionBoxBinding.bind(noPermissionBox),
          InfoBannerBinding.bind(infoBanner));
    }
    // Reached only through a break; getResourceName returns the full "package:id/name" form of the
    // missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
