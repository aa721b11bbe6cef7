/*
 * Wraps an inflated blocking_alarm layout and exposes its required children as typed final fields.
 * inflate always inflates without attaching, adds the view to the parent only when asked, then
 * hands the root to bind. bind looks each view up by id and builds the binding only when all three
 * are found; otherwise it throws with the missing view's resource name.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.view.map.AlertswissMapView;

/**
 * Typed handles for blocking_alarm.xml (LinearLayout root): the display-only map, the container
 * of the warning sections and the confirm button.
 */
public final class BlockingAlarmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AlertswissMapView blockingAlarmMap;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final LinearLayout warningsContainer;

  private BlockingAlarmBinding(@NonNull LinearLayout rootView,
      @NonNull AlertswissMapView blockingAlarmMap, @NonNull Button confirmButton,
      @NonNull LinearLayout warningsContainer) {
    this.rootView = rootView;
    this.blockingAlarmMap = blockingAlarmMap;
    this.confirmButton = confirmButton;
    this.warningsContainer = warningsContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlockingAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and then added by hand. With attachToParent true, the
    // parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.blocking_alarm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view by id and throws for the first one that is absent.
   */
  @NonNull
  public static BlockingAlarmBinding bind(@NonNull View rootView) {
    int id;
    // Each break jumps to the throw below, with id still holding the id that was not found.
    missingId: {
      id = R.id.blocking_alarm_map;
      AlertswissMapView blockingAlarmMap = ViewBindings.findChildViewById(rootView, id);
      if (blockingAlarmMap == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.warnings_container;
      LinearLayout warningsContainer = ViewBindings.findChildViewById(rootView, id);
      if (warningsContainer == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new BlockingAlarmBinding((LinearLayout) rootView, blockingAlarmMap, confirmButton,
          warningsContainer);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
