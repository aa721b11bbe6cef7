package app.ui;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import c1.l_2;

import jb.j_2;
import jb.k_2;
import jb.n_2;

public final class MainHandler {
    /**
     * The handler is created on the first getMainHandler() call, not at class load.
     */
    private static final j_2 mainHandlerLazy =
            k_2.a(n_2.NONE, MainHandlerInitializer.INSTANCE);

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
                ? l_2.a(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight())
                : c1.k_2.b.a();
    }

    private static final Handler getHandler() {
        return (Handler) mainHandlerLazy.getValue();
    }
}
