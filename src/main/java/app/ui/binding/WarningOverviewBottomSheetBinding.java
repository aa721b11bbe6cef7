/*
 * Binds the warning overview bottom sheet, a NestedScrollView that holds a ComposeView, a toast
 * frame, a peek-height container, an update-or-counter container and six included sub-layouts. For
 * each included layout, bind finds its root by id and passes it to that layout's own bind. The
 * result therefore nests GeneralErrorViewBinding, NoPermissionBoxBinding, InfoBannerBinding,
 * WarningsCountBinding, WarningsUpdateViewBinding and BlogDetailLoadingBinding instances. inflate
 * creates the layout and then runs bind, and any missing view, here or inside a nested layout,
 * ends binding with an exception.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.compose.ui.platform.ComposeView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

public final class WarningOverviewBottomSheetBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ComposeView composableContent;

  /**
   * Bound from the view with id error_view_content; the field name and the id differ, so look up
   * the id when editing the layout.
   */
  @NonNull
  public final GeneralErrorViewBinding dangersDetailErrorView;

  @NonNull
  public final LinearLayout dangersDetailToastFrame;

  @NonNull
  public final NoPermissionBoxBinding gpsOrNotificationsErrorViewContent;

  @NonNull
  public final InfoBannerBinding homeScreenBottomSheetInfoBannerView;

  @NonNull
  public final LinearLayout peekHeightContainer;

  @NonNull
  public final WarningsCountBinding warningsCounterContent;

  @NonNull
  public final WarningsUpdateViewBinding updateViewContent;

  @NonNull
  public final FrameLayout warningsUpdateOrCounterContainer;

  /**
   * Bound with BlogDetailLoadingBinding.bind, so the view under warnungen_loading_view must be a
   * FrameLayout containing a blog_detail_loading progress bar.
   */
  @NonNull
  public final BlogDetailLoadingBinding warningsLoadingView;

  private WarningOverviewBottomSheetBinding(@NonNull NestedScrollView rootView,
      @NonNull ComposeView composableContent, @NonNull GeneralErrorViewBinding dangersDetailErrorView,
      @NonNull LinearLayout dangersDetailToastFrame,
      @NonNull NoPermissionBoxBinding gpsOrNotificationsErrorViewContent,
      @NonNull InfoBannerBinding homeScreenBottomSheetInfoBannerView,
      @NonNull LinearLayout peekHeightContainer,
      @NonNull WarningsCountBinding warningsCounterContent,
      @NonNull WarningsUpdateViewBinding updateViewContent,
      @NonNull FrameLayout warningsUpdateOrCounterContainer,
      @NonNull BlogDetailLoadingBinding warningsLoadingView) {
    this.rootView = rootView;
    this.composableContent = composableContent;
    this.dangersDetailErrorView = dangersDetailErrorView;
    this.dangersDetailToastFrame = dangersDetailToastFrame;
    this.gpsOrNotificationsErrorViewContent = gpsOrNotificationsErrorViewContent;
    this.homeScreenBottomSheetInfoBannerView = homeScreenBottomSheetInfoBannerView;
    this.peekHeightContainer = peekHeightContainer;
    this.warningsCounterContent = warningsCounterContent;
    this.updateViewContent = updateViewContent;
    this.warningsUpdateOrCounterContainer = warningsUpdateOrCounterContainer;
    this.warningsLoadingView = warningsLoadingView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static WarningOverviewBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the sheet's own root, which bind must cast to
    // NestedScrollView.
    View root = inflater.inflate(R.layout.warnung_overview_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WarningOverviewBottomSheetBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup here. The nested bind calls do not update it, because
    // they throw on their own.
    int id;
    missingId: {
      id = R.id.composable_content;
      ComposeView composableContent = ViewBindings.findChildViewById(rootView, id);
      if (composableContent == null) {
        break missingId;
      }

      id = R.id.dangers_detail_toast_frame;
      LinearLayout dangersDetailToastFrame = ViewBindings.findChildViewById(rootView, id);
      if (dangersDetailToastFrame == null) {
        break missingId;
      }

      id = R.id.error_view_content;
      // Only presence is checked here; GeneralErrorViewBinding.bind then requires a LinearLayout
      // with its eight specific children.
      View errorViewContent = ViewBindings.findChildViewById(rootView, id);
      if (errorViewContent == null) {
        break missingId;
      }
      // A failure inside this nested bind throws with the inner id directly and skips the checks
      // for every id after this point.
      GeneralErrorViewBinding binding_dangersDetailErrorView = GeneralErrorViewBinding.bind(errorViewContent);

      id = R.id.gps_or_notifications_error_view_content;
      View gpsOrNotificationsErrorViewContent = ViewBindings.findChildViewById(rootView, id);
      if (gpsOrNotificationsErrorViewContent == null) {
        break missingId;
      }
      // The included box must be a LinearLayout with its title, subtitle and button, or the nested
      // bind throws.
      NoPermissionBoxBinding binding_gpsOrNotificationsErrorViewContent = NoPermissionBoxBinding.bind(gpsOrNotificationsErrorViewContent);

      id = R.id.info_banner_view_content;
      View infoBannerViewContent = ViewBindings.findChildViewById(rootView, id);
      if (infoBannerViewContent == null) {
        break missingId;
      }
      // The included view must be a LinearLayout with an image and two text views; its binding is
      // stored under a field with a different name from this id.
      InfoBannerBinding binding_homeScreenBottomSheetInfoBannerView = InfoBannerBinding.bind(infoBannerViewContent);

      id = R.id.peek_height_container;
      LinearLayout peekHeightContainer = ViewBindings.findChildViewById(rootView, id);
      if (peekHeightContainer == null) {
        break missingId;
      }

      id = R.id.warnings_counter_content;
      View warningsCounterContent = ViewBindings.findChildViewById(rootView, id);
      if (warningsCounterContent == null) {
        break missingId;
      }
      // Requires a LinearLayout root with the count and title text views inside.
      WarningsCountBinding binding_warningsCounterContent = WarningsCountBinding.bind(warningsCounterContent);

      id = R.id.warnungen_loading_view;
      View warningsLoadingView = ViewBindings.findChildViewById(rootView, id);
      if (warningsLoadingView == null) {
        break missingId;
      }
      BlogDetailLoadingBinding binding_warningsLoadingView = BlogDetailLoadingBinding.bind(warningsLoadingView);

      id = R.id.warnungen_update_or_counter_container;
      FrameLayout warningsUpdateOrCounterContainer = ViewBindings.findChildViewById(rootView, id);
      if (warningsUpdateOrCounterContainer == null) {
        break missingId;
      }

      id = R.id.warnungen_update_view_content;
      View updateViewContent = ViewBindings.findChildViewById(rootView, id);
      if (updateViewContent == null) {
        break missingId;
      }
      // This is the last nested bind, so its failures surface only when every other view in the
      // sheet exists.
      WarningsUpdateViewBinding binding_updateViewContent = WarningsUpdateViewBinding.bind(updateViewContent);

      // The root is cast to NestedScrollView only here, so a wrong root type surfaces as
      // ClassCastException after all lookups and nested bindings have succeeded.
      return new WarningOverviewBottomSheetBinding((NestedScrollView) rootView, composableContent,
          binding_dangersDetailErrorView, dangersDetailToastFrame,
          binding_gpsOrNotificationsErrorViewContent, binding_homeScreenBottomSheetInfoBannerView,
          peekHeightContainer, binding_warningsCounterContent, binding_updateViewContent,
          warningsUpdateOrCounterContainer, binding_warningsLoadingView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
