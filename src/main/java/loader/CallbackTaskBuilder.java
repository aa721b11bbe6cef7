/*
 * A builder collects the optional callbacks, then execute queues the load on a shared pool. On the
 * pool thread the load runs, the process callback may replace its result, and deliver either posts
 * the success or error callback to the main looper or runs it inline. The cancel signal is taken
 * only from a RequestHandle and is checked before the load and again just before each callback
 * runs, so a cancel raised while a result is in flight still suppresses it.
 */
package loader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import errors.CoroutineSuspension;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a {@link LoadListener} on a background thread and hands its result or error to the
 * callbacks, on the main thread unless {@link #setRunOnMain(boolean)} says otherwise. A load whose
 * cancel signal is raised delivers nothing.
 */
public class CallbackTaskBuilder<T> {
    /**
     * Cached pool: threads are created on demand and reused. Being daemon threads, they do not
     * keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "CallbackTask");
        thread.setDaemon(true);
        return thread;
    });

    private SuccessCallback<T> successCallback;
    private ErrorCallback errorCallback;
    private ProcessCallback<T> processCallback;
    private boolean runOnMain = true;
    private boolean showProgress;

    public interface SuccessCallback<T> {
        void onSuccess(T result, LoadListener<?> loader);
    }

    public interface ErrorCallback {
        void onError(Exception exception);
    }

    /**
     * Runs on the background thread after the load; its return value goes to the success callback.
     */
    public interface ProcessCallback<T> {
        T process(T result, LoadListener<?> loader);
    }

    public CallbackTaskBuilder<T> onSuccess(SuccessCallback<T> callback) {
        this.successCallback = callback;
        return this;
    }

    public CallbackTaskBuilder<T> onError(ErrorCallback callback) {
        this.errorCallback = callback;
        return this;
    }

    public CallbackTaskBuilder<T> process(ProcessCallback<T> callback) {
        this.processCallback = callback;
        return this;
    }

    public CallbackTaskBuilder<T> setRunOnMain(boolean runOnMain) {
        this.runOnMain = runOnMain;
        return this;
    }

    /**
     * Kept for callers that ask for no progress indicator; the task itself shows none.
     */
    public CallbackTaskBuilder<T> setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    public void execute(LoadListener<? extends T> loader) {
        // The signal is read on the calling thread before queuing. A plain LoadListener gets null,
        // so its callbacks are always delivered.
        LoadListener.CancelSignal signal = loader instanceof RequestHandle ? ((RequestHandle<?>) loader).getSignal() : null;
        EXECUTOR.execute(() -> run(loader, signal));
    }

    private void run(LoadListener<? extends T> loader, LoadListener.CancelSignal signal) {
        try {
            if (signal != null) {
                signal.throwIfCancelled();
            }
            T result = loader.load();
            if (processCallback != null) {
                result = processCallback.process(result, loader);
            }
            // result is reassigned above, so it is copied into an effectively final local that the
            // lambda can capture.
            T delivered = result;
            deliver(signal, () -> {
                if (successCallback != null) {
                    successCallback.onSuccess(delivered, loader);
                }
            });
        } catch (CoroutineSuspension cancelled) {
            Log.d("CallbackTaskBuilder", "Load cancelled");
        } catch (Exception exception) {
            deliver(signal, () -> {
                if (errorCallback != null) {
                    errorCallback.onError(exception);
                } else {
                    Log.w("CallbackTaskBuilder", "Load failed", exception);
                }
            });
        }
    }

    private void deliver(LoadListener.CancelSignal signal, Runnable callback) {
        Runnable guarded = () -> {
            // Cancellation is checked when the callback actually runs, not when it is posted.
            if (signal == null || !signal.isCancelled()) {
                callback.run();
            }
        };
        if (runOnMain) {
            // Posted callbacks run on the main thread in the order they were posted.
            new Handler(Looper.getMainLooper()).post(guarded);
        } else {
            guarded.run();
        }
    }
}
