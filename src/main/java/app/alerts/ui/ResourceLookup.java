/*
 * Looks up string resources by entry name at run time in the app's own package. getStringOrDefault
 * resolves the name to an identifier, where 0 means no such resource, and then returns either the
 * string or the given default; getString uses null as that default.
 */
package app.alerts.ui;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ResourceLookup {
    public static final ResourceLookup instance = new ResourceLookup();

    private ResourceLookup() {
    }

    public static final int getStringResId(Context context, String prefix, String resId) {
        Intrinsics.checkNotNullParameter(context, "context");
        return context.getResources().getIdentifier(resId, "string", context.getPackageName());
    }

    public static final String getString(Context context, String resId) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getStringOrDefault(context, resId, null);
    }

    public static final String getStringOrDefault(Context context, String resId, String defaultValue) {
        Intrinsics.checkNotNullParameter(context, "context");
        int id = getStringResId(context, "string", resId);
        return id != 0 ? context.getString(id) : defaultValue;
    }
}
