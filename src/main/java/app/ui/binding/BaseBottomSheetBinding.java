/*
 * View binding for the base_bottom_sheet layout, whose root is a CoordinatorLayout. inflate
 * creates the layout unattached and then adds it to parent when asked. bind looks up each of the
 * seven required child views by id. It either returns a binding that holds direct references to
 * all of them or throws with the first missing id. The fields give callers the drag handle,
 * content frame, layout, title line, close and share buttons and national icon without further
 * lookups.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

/**
 * Binding for base_bottom_sheet: the sheet frame that BaseBottomSheetFragment puts its subclass's
 * content into (bottomSheetFragmentContainer).
 */
public final class BaseBottomSheetBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView bottomSheetDragHandle;

  @NonNull
  public final FrameLayout bottomSheetFragmentContainer;

  @NonNull
  public final ConstraintLayout bottomSheetLayout;

  @NonNull
  public final View bottomSheetTitleLine;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ImageView nationalIcon;

  @NonNull
  public final ImageButton shareButton;

  private BaseBottomSheetBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView bottomSheetDragHandle, @NonNull FrameLayout bottomSheetFragmentContainer,
      @NonNull ConstraintLayout bottomSheetLayout, @NonNull View bottomSheetTitleLine,
      @NonNull ImageButton closeButton, @NonNull ImageView nationalIcon,
      @NonNull ImageButton shareButton) {
    this.rootView = rootView;
    this.bottomSheetDragHandle = bottomSheetDragHandle;
    this.bottomSheetFragmentContainer = bottomSheetFragmentContainer;
    this.bottomSheetLayout = bottomSheetLayout;
    this.bottomSheetTitleLine = bottomSheetTitleLine;
    this.closeButton = closeButton;
    this.nationalIcon = nationalIcon;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BaseBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false so that the returned view is the layout's
    // own root rather than parent. Adding it afterwards keeps that root as the one to bind.
    View root = inflater.inflate(R.layout.base_bottom_sheet, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BaseBottomSheetBinding bind(@NonNull View rootView) {
    // id always holds the id of the lookup in progress, so after a break it names the view that
    // was missing.
    int id;
    // In this labelled block each failed lookup breaks out to the error path below. Reaching the
    // return means all seven views were found.
    missingId: {
      id = R.id.bottom_sheet_drag_handle;
      // findChildViewById searches the descendants of rootView for the given id.
      ImageView bottomSheetDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetDragHandle == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_fragment_container;
      FrameLayout bottomSheetFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetFragmentContainer == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_layout;
      ConstraintLayout bottomSheetLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetLayout == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_title_line;
      View bottomSheetTitleLine = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetTitleLine == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.national_icon;
      ImageView nationalIcon = ViewBindings.findChildViewById(rootView, id);
      if (nationalIcon == null) {
        break missingId;
      }

      id = R.id.share_button;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a CoordinatorLayout; any other root type throws
      // ClassCastException here.
      return new BaseBottomSheetBinding((CoordinatorLayout) rootView, bottomSheetDragHandle,
          bottomSheetFragmentContainer, bottomSheetLayout, bottomSheetTitleLine, closeButton,
          nationalIcon, shareButton);
    }
    // getResourceName turns the numeric id into its full resource name (package, type and entry)
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
