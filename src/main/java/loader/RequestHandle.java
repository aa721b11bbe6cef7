/*
 * Gives each load its own cancel signal; setSignal can swap it so that several loads share one.
 * The default options are process-wide and are read by loaders and the HTTP client factory.
 */
package loader;

import requestoptions.RequestOptions;

/**
 * A load that can be cancelled through its signal.
 */
public abstract class RequestHandle<T> implements LoadListener<T> {
    /**
     * Synchronized accessors make a replaced default visible to other threads.
     */
    private static RequestOptions defaultOptions = RequestOptions.defaults();
    private LoadListener.CancelSignal signal = new LoadListener.CancelSignal();

    public static synchronized void setDefaultOptions(RequestOptions options) {
        defaultOptions = options;
    }

    public static synchronized RequestOptions getDefaultOptions() {
        return defaultOptions;
    }

    public RequestHandle<T> setSignal(LoadListener.CancelSignal signal) {
        this.signal = signal;
        return this;
    }

    public LoadListener.CancelSignal getSignal() {
        return signal;
    }
}
