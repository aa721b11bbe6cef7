/*
 * Binds the compose_bottom_sheet layout to typed fields. inflate builds the view tree and passes
 * it to bind, which finds the single ComposeView child and wraps it together with the root.
 * Callers set Compose content through composeView and place getRoot() wherever the sheet should
 * appear.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

/**
 * Binding for compose_bottom_sheet: a sheet whose content is one ComposeView.
 */
public final class ComposeBottomSheetBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ComposeView composeView;

  private ComposeBottomSheetBinding(@NonNull FrameLayout rootView, @NonNull ComposeView composeView) {
    this.rootView = rootView;
    this.composeView = composeView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComposeBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false still gives the root that parent's layout params. The
    // view is attached separately through addView, and only when attachToParent asks for it.
    View root = inflater.inflate(R.layout.compose_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComposeBottomSheetBinding bind(@NonNull View rootView) {
    int id = R.id.compose_view;
    ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
    // A layout without a compose_view child fails here at once, with a NullPointerException that
    // names the missing resource.
    if (composeView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new ComposeBottomSheetBinding((FrameLayout) rootView, composeView);
  }
}
