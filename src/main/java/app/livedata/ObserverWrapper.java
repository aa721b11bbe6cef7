/*
 * Wraps a Kotlin one-argument function as a LiveData Observer, calling it with each changed value
 * and ignoring what it returns. Equality and hash code come from the wrapped function, so two
 * wrappers around the same function are equal.
 */
package app.livedata;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class ObserverWrapper implements Observer, FunctionAdapter {
    private final Function1 function;

    ObserverWrapper(Function1 function) {
        Intrinsics.checkNotNullParameter(function, "function");
        this.function = function;
    }

    @Override
    public final Function<?> getFunctionDelegate() {
        return function;
    }

    @Override
    public final void onChanged(Object value) {
        this.function.invoke(value);
    }

    @Override
    public final boolean equals(Object that) {
        // Any Observer that is also a FunctionAdapter matches when the delegates are equal, not
        // only other instances of this class.
        return that instanceof Observer && that instanceof FunctionAdapter &&
                Intrinsics.areEqual(this.getFunctionDelegate(), ((FunctionAdapter) that).getFunctionDelegate());
    }

    @Override
    public final int hashCode() {
        return this.getFunctionDelegate().hashCode();
    }
}
