/*
 * Binds the onboarding_dialog layout, whose root FrameLayout is itself the container exposed as
 * mainFrameController. Because of this, bind makes no child lookups and cannot fail on a missing
 * ID. The one-argument inflate creates a detached root for the caller to add somewhere or set as
 * content.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ch.admin.babs.alertswiss.R;

/**
 * Binding for onboarding_dialog (OnboardingDialogFragment). The root is the main_frame_controller
 * container the favourites editor is added to.
 */
public final class OnboardingDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout mainFrameController;

  private OnboardingDialogBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout mainFrameController) {
    this.rootView = rootView;
    this.mainFrameController = mainFrameController;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.onboarding_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingDialogBinding bind(@NonNull View rootView) {
    // The root view serves as mainFrameController. If the layout's root is not a FrameLayout, this
    // cast throws a ClassCastException.
    FrameLayout mainFrameController = (FrameLayout) rootView;
    return new OnboardingDialogBinding((FrameLayout) rootView, mainFrameController);
  }
}
