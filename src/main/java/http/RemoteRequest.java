package http;

/**
 * A GET of a remote URL.
 */
public class RemoteRequest extends Request {
    public RemoteRequest(String url) {
        super(url);
    }
}
