package app.ui;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.compose.ui.geometry.SizeKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public final class MainHandler {
    /**
     * The handler is created on the first getMainHandler() call, not at class load.
     */
    private static final Lazy<Handler> mainHandlerLazy =
            LazyKt.lazy(LazyThreadSafetyMode.NONE, MainHandlerInitializer.INSTANCE);

    public static final long getIntrinsicSize(Drawable drawable) {
        return computeIntrinsicSize(drawable);
    }

    public static final Handler getMainHandler() {
        return getHandler();
    }

    // Falls back to the unspecified size when the drawable has no intrinsic size
    private static final long computeIntrinsicSize(Drawable drawable) {
        // Drawables without an intrinsic size report negative dimensions. A zero width or height
        // still counts as a real size.
        return drawable.getIntrinsicWidth() >= 0 &&
                drawable.getIntrinsicHeight() >= 0
                ? SizeKt.Size(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight())
                // Size.Unspecified (its getter has a mangled name Java cannot call)
                : SizeKt.Size(Float.NaN, Float.NaN);
    }

    private static final Handler getHandler() {
        return mainHandlerLazy.getValue();
    }
}
