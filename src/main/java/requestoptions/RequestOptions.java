package requestoptions;

/**
 * Defaults for every request: cache max age and network timeouts.
 */
public class RequestOptions {
    private long maxAge;
    private long timeoutMillis;

    public static RequestOptions defaults() {
        RequestOptions options = new RequestOptions();
        // Cached copies serve only as a fallback unless a loader sets its own max age.
        options.maxAge = 0L;
        options.timeoutMillis = 30000L;
        return options;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
