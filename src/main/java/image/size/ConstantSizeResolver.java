/*
 * Size resolver that returns the size given to its constructor without suspending; the
 * continuation is ignored.
 */
package image.size;

import coroutines.Continuation;
import internal.Intrinsics;

public final class ConstantSizeResolver implements SizeResolver {
    private final Size size;

    public ConstantSizeResolver(Size size) {
        this.size = size;
    }

    @Override
    public Object size(Continuation<? super Size> continuation) {
        return this.size;
    }

    /**
     * Two resolvers are equal when their sizes are equal, and hashCode follows the size.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof ConstantSizeResolver ? Intrinsics.areEqual(this.size, ((ConstantSizeResolver) obj).size) : false;
    }

    public final int hashCode() {
        return this.size.hashCode();
    }
}
