/*
 * Adapter wrapping a delegate adapter; its toString is the delegate's with ".nullSafe()" appended.
 */
package util.nullsafe;

import adapters.Adapter;

public final class NullSafeAdapter<T> extends Adapter<T> {
    private final Adapter<T> delegate;

    public NullSafeAdapter(Adapter<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        return this.delegate + ".nullSafe()";
    }
}
