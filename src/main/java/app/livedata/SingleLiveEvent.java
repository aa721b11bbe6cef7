package app.livedata;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Each value set through setValue() reaches observers at most once.
 */
public final class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(observer, "observer");
        // The pending flag is shared, so whichever observer dispatches first consumes the value
        // and the others get nothing.
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent",
                    "Multiple observers registered but only one will be notified of changes.");
        }

        // Delivers a value only once after each set
        class PendingObserver extends Lambda implements Function1 {
            PendingObserver() { super(1); }

            public final void dispatch(T t) {
                // The atomic check-and-clear lets only the first dispatch after setValue() through.
                // Redelivery to a resubscribed observer is dropped.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }

            @Override
            public Object invoke(Object value) {
                dispatch((T) value);
                return Unit.INSTANCE;
            }
        }

        super.observe(owner, new ObserverWrapper(new PendingObserver()));
    }


    @Override
    public void setValue(T value) {
        // The flag must be set before super.setValue(), so the dispatch that super.setValue() triggers sees it.
        pending.set(true);
        super.setValue(value);
    }


}
