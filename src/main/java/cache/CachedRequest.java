package cache;

import http.Request;

import loader.CachedFileLoader;

/**
 * The cache entry of a request, addressed by its cache key.
 */
public class CachedRequest<T> extends CachedFileLoader<T> {
    public CachedRequest(Request request) {
        super(request);
    }
}
