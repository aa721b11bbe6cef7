/*
 * ViewBackedSizeResolver for a given view, with the padding choice fixed at construction; two
 * resolvers are equal when they hold equal views and the same flag.
 */
package image.size;

import android.view.View;

import internal.Intrinsics;

public final class ViewSizeResolver<T extends View> implements ViewBackedSizeResolver<T> {
    private final boolean subtractPadding;
    private final T view;

    public ViewSizeResolver(T view, boolean subtractPadding) {
        this.view = view;
        this.subtractPadding = subtractPadding;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ViewSizeResolver) {
            ViewSizeResolver viewSizeResolver = (ViewSizeResolver) obj;
            if (Intrinsics.areEqual(this.view, viewSizeResolver.view) && this.subtractPadding == viewSizeResolver.subtractPadding) {
                return true;
            }
        }
        return false;
    }

    public T getView() {
        return this.view;
    }

    public final int hashCode() {
        // Uses the same two fields as equals, the view hash times 31 plus the flag's hash, so
        // equal resolvers hash alike.
        return Boolean.hashCode(this.subtractPadding) + (this.view.hashCode() * 31);
    }

    @Override // image.size.ViewBackedSizeResolver
    public boolean subtractPadding() {
        return this.subtractPadding;
    }
}
