package loader;

import errors.CoroutineSuspension;

import java.io.IOException;

/**
 * A unit of work run by {@link CallbackTaskBuilder} off the main thread; callbacks receive it as
 * their second argument.
 */
public interface LoadListener<T> {
    T load() throws IOException, CoroutineSuspension;

    /**
     * Raised once by its owner; a load that sees it stops with {@link CoroutineSuspension} and its
     * callbacks are not delivered.
     */
    class CancelSignal {
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void throwIfCancelled() throws CoroutineSuspension {
            if (cancelled) {
                throw new CoroutineSuspension();
            }
        }
    }
}
