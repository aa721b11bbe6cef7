package http;

import network.ServerSetting;

import okhttp3.HttpUrl;

/**
 * A request for one URL. {@link #getUrl()} applies the server setting.
 */
public abstract class Request {
    private final String url;

    protected Request(String url) {
        this.url = url;
    }

    public HttpUrl getUrl() {
        return HttpUrl.get(ServerSetting.resolve(url));
    }

    /**
     * The URL as the code names it, before the server setting.
     */
    public String getOriginalUrl() {
        return url;
    }
}
