/*
 * Resolves a square size whose two sides both equal the larger of the display's width and height
 * in pixels, read from the context's resources on each call.
 */
package image.size;

import android.content.Context;
import android.util.DisplayMetrics;

import coroutines.Continuation;
import internal.Intrinsics;

public final class DisplaySizeResolver implements SizeResolver {
    private final Context context;

    public DisplaySizeResolver(Context context) {
        this.context = context;
    }

    @Override
    public Object size(Continuation<? super Size> continuation) {
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        // For a 1080 by 2400 display both sides are 2400, so the result is the same in either
        // orientation.
        Dimension.Pixels pixels = Dimensions.pixels(Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels));
        return new Size(pixels, pixels);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof DisplaySizeResolver ? Intrinsics.areEqual(this.context, ((DisplaySizeResolver) obj).context) : false;
    }

    public final int hashCode() {
        return this.context.hashCode();
    }
}
