/*
 * True only when the given size equals Size.ORIGINAL by equals.
 */
package image.size;

import internal.Intrinsics;

public final class SizeKt {
    public static final boolean isOriginalSize(Size size) {
        return Intrinsics.areEqual(size, Size.ORIGINAL);
    }
}
