/*
 * Binds a LinearLayout holding a count text and a title text, and exposes the root again as
 * countContainer. bind throws an exception naming whichever required text view is absent first.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

public final class WarningsCountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView countText;

  @NonNull
  public final LinearLayout countContainer;

  @NonNull
  public final TextView warningsTitle;

  private WarningsCountBinding(@NonNull LinearLayout rootView, @NonNull TextView countText,
      @NonNull LinearLayout countContainer, @NonNull TextView warningsTitle) {
    this.rootView = rootView;
    this.countText = countText;
    this.countContainer = countContainer;
    this.warningsTitle = warningsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WarningsCountBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.warnings_count;
      TextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      // The cast comes after the count lookup, so a missing count view is reported even if the
      // root is also the wrong type. Otherwise a ClassCastException here comes before the title
      // check.
      LinearLayout countContainer = (LinearLayout) rootView;

      id = R.id.warnings_title;
      TextView warningsTitle = ViewBindings.findChildViewById(rootView, id);
      if (warningsTitle == null) {
        break missingId;
      }

      // countContainer and the first argument are the same object, passed twice.
      return new WarningsCountBinding((LinearLayout) rootView, countText, countContainer,
          warningsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
