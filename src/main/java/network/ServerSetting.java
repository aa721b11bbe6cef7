package network;

import okhttp3.HttpUrl;

/**
 * The system property {@code alertswiss.baseUrl}, when set, replaces the scheme, host and port of
 * every URL the request layer opens; path and query stay.
 */
public final class ServerSetting {
    public static final String PROPERTY = "alertswiss.baseUrl";

    private ServerSetting() {
    }

    public static String resolve(String url) {
        String base = System.getProperty(PROPERTY);
        HttpUrl target = url == null ? null : HttpUrl.parse(url);
        if (base == null || base.isEmpty() || target == null) {
            return url;
        }
        return resolve(target).toString();
    }

    static HttpUrl resolve(HttpUrl url) {
        String base = System.getProperty(PROPERTY);
        HttpUrl baseUrl = base == null || base.isEmpty() ? null : HttpUrl.parse(base);
        if (baseUrl == null) {
            return url;
        }
        return url.newBuilder().scheme(baseUrl.scheme()).host(baseUrl.host()).port(baseUrl.port()).build();
    }
}
