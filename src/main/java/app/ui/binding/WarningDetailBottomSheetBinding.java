/*
 * Inflates or binds a bottom-sheet layout whose root is a NestedScrollView holding one required
 * NonChildFocusLinearLayout list. inflate creates the layout and passes its root to bind, which
 * returns the list and the scroll root as typed fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.view.NonChildFocusLinearLayout;

public final class WarningDetailBottomSheetBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final NonChildFocusLinearLayout detailList;

  /**
   * Same object as the root, exposed again under this name.
   */
  @NonNull
  public final NestedScrollView scrollView;

  private WarningDetailBottomSheetBinding(@NonNull NestedScrollView rootView,
      @NonNull NonChildFocusLinearLayout detailList, @NonNull NestedScrollView scrollView) {
    this.rootView = rootView;
    this.detailList = detailList;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static WarningDetailBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the scroll view itself, which bind casts;
    // attaching, when asked for, is done afterwards with addView.
    View root = inflater.inflate(R.layout.warnung_detail_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WarningDetailBottomSheetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.warnungen_map_detail_list;
      NonChildFocusLinearLayout detailList = ViewBindings.findChildViewById(rootView, id);
      if (detailList == null) {
        break missingId;
      }

      // Cast only after the list lookup succeeds, so a missing list is reported before a root of
      // another type would raise ClassCastException.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      return new WarningDetailBottomSheetBinding((NestedScrollView) rootView, detailList,
          scrollView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
