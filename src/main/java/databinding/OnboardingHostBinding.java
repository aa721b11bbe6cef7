/*
 * Wraps an inflated fragment_onboarding_host layout and exposes the pager and both buttons as
 * typed final fields. The root is exposed twice, as getRoot() and as pageRoot, which are the same
 * object. Both inflate overloads end in bind. bind casts the root first, then looks up each child
 * by id and throws with the resource name of the first one it cannot find.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import ch.admin.babs.alertswiss.R;

/**
 * Binding for fragment_onboarding_host (OnboardingHostFragment). Its root is also exposed as
 * pageRoot.
 */
public final class OnboardingHostBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout pageRoot;

  @NonNull
  public final Button primaryButton;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final ViewPager2 viewPager;

  private OnboardingHostBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout pageRoot,
      @NonNull Button primaryButton, @NonNull Button secondaryButton,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.pageRoot = pageRoot;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingHostBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand. A null parent with attachToParent true makes addView
    // throw.
    View root = inflater.inflate(R.layout.fragment_onboarding_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingHostBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast happens before any lookup, so a root that is not a FrameLayout fails with
      // ClassCastException, not with the missing-view error.
      FrameLayout pageRoot = (FrameLayout) rootView;

      id = R.id.primary_button;
      Button primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.secondary_button;
      Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The same cast root is passed as both rootView and pageRoot.
      return new OnboardingHostBinding((FrameLayout) rootView, pageRoot, primaryButton,
          secondaryButton, viewPager);
    }
    // id still holds the last id looked up, which is the missing one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
