/*
 * Binds a FrameLayout-rooted view that holds a single required progress bar, checking that child
 * by id and exposing it as a typed field alongside the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

public final class BlogDetailLoadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar blogDetailLoading;

  private BlogDetailLoadingBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar blogDetailLoading) {
    this.rootView = rootView;
    this.blogDetailLoading = blogDetailLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlogDetailLoadingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.blog_detail_loading;
      ProgressBar blogDetailLoading = ViewBindings.findChildViewById(rootView, id);
      if (blogDetailLoading == null) {
        break missingId;
      }

      // The root is cast only after the lookup succeeds, so a missing progress bar is reported
      // before a root of the wrong type would raise ClassCastException.
      return new BlogDetailLoadingBinding((FrameLayout) rootView, blogDetailLoading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
