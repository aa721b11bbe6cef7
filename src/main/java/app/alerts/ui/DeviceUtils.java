/*
 * Answers device questions from a Context: whether a package can be launched, whether the screen
 * is tablet sized, whether a touchscreen exists and whether the display density is high. All
 * methods are static, and the singleton instance holds no state.
 */
package app.alerts.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceUtils {
    public static final DeviceUtils instance = new DeviceUtils();

    private DeviceUtils() {
    }

    public static final boolean isAppInstalled(Context context, String packageName) {
        Intrinsics.checkNotNullParameter(context, "context");
        PackageManager packageManager = context.getPackageManager();
        Intrinsics.checkNotNull(packageName);
        // A package counts as installed only if it has a launch intent and at least one activity
        // resolves for that intent, so packages without a launcher entry report false.
        Intent launchable = packageManager.getLaunchIntentForPackage(packageName);
        if (launchable == null) {
            return false;
        } else {
            Collection apps = packageManager.queryIntentActivities(launchable, PackageManager.MATCH_DEFAULT_ONLY);
            return !apps.isEmpty();
        }
    }

    public static final boolean isTablet(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // smallestScreenWidthDp stays the same when the device rotates, so the tablet answer is
        // the same in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static final boolean isTouchDevice(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * True from xhdpi (2x) up.
     */
    public static final boolean isHighDpi(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }
}
