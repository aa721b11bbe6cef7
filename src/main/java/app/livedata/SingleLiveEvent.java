package app.livedata;

import android.util.Log;

import androidx.lifecycle.a0_2;
import androidx.lifecycle.b0_2;
import androidx.lifecycle.r_2;

import java.util.concurrent.atomic.AtomicBoolean;

import xb.l_2;

import yb.o_2;
import yb.p_2;

/**
 * Each value set through m() reaches observers at most once.
 */
public final class SingleLiveEvent<T> extends a0_2<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void g(r_2 owner, final b0_2<? super T> observer) {
        o_2.e(owner, "owner");
        o_2.e(observer, "observer");
        // The pending flag is shared, so whichever observer dispatches first consumes the value
        // and the others get nothing.
        if (f()) {
            Log.w("SingleLiveEvent",
                    "Multiple observers registered but only one will be notified of changes.");
        }

        // Delivers a value only once after each set
        class PendingObserver extends p_2 implements l_2 {
            PendingObserver() { super(1); }

            public final void dispatch(T t) {
                // The atomic check-and-clear lets only the first dispatch after m() through.
                // Redelivery to a resubscribed observer is dropped.
                if (pending.compareAndSet(true, false)) {
                    observer.b(t);
                }
            }

            @Override
            public Object i(Object value) {
                dispatch((T) value);
                return jb.b0_2.a;
            }
        }

        PendingObserver pendingObserver = new PendingObserver();
        super.g(owner, new ObserverWrapper(pendingObserver));
    }


    @Override
    public void m(T arg) {
        // The flag must be set before super.m(), so the dispatch that super.m() triggers sees it.
        pending.set(true);
        super.m(arg);
    }


}
