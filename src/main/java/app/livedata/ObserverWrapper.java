package app.livedata;

import androidx.lifecycle.b0_2;

import jb.e_2;

import xb.l_2;

import yb.i_2;
import yb.o_2;

/**
 * Wraps a one-argument function so it can be registered as an observer.
 */
final class ObserverWrapper implements b0_2, i_2 {
    private final l_2 function;

    ObserverWrapper(l_2 function) {
        o_2.e(function, "function");
        this.function = function;
    }

    @Override
    public final e_2<?> a() {
        return function;
    }

    @Override
    public final void b(Object value) {
        this.function.i(value);
    }

    /**
     * Equality and hash depend only on the wrapped function, so two wrappers of the same function
     * compare equal.
     */
    @Override
    public final boolean equals(Object that) {
        return that instanceof b0_2 && that instanceof i_2 &&
                o_2.a(this.a(), ((i_2) that).a());
    }

    @Override
    public final int hashCode() {
        return this.a().hashCode();
    }
}
