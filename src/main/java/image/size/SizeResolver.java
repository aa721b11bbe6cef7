/*
 * Supplies a Size from a suspending call; the result is either the Size itself or the
 * coroutine-suspended marker.
 */
package image.size;

import coroutines.Continuation;

public interface SizeResolver {
    Object size(Continuation<? super Size> continuation);
}
