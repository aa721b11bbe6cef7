/*
 * One lazily built OkHttpClient is shared by the loaders. configure sets the connect and read
 * timeouts from RequestHandle's default options and adds an interceptor that rewrites each
 * request's URL through ServerSetting just before it is sent.
 */
package network;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import requestoptions.RequestOptions;

import loader.RequestHandle;

/**
 * Builds the app's OkHttp clients: every request goes through {@link ServerSetting}.
 */
public final class HttpClientFactory {
    public static final HttpClientFactory INSTANCE = new HttpClientFactory();

    private OkHttpClient client;

    private HttpClientFactory() {
    }

    public OkHttpClient.Builder configure(OkHttpClient.Builder builder, Context context) {
        RequestOptions options = RequestHandle.getDefaultOptions();
        return builder
                .connectTimeout(options.getTimeoutMillis(), TimeUnit.MILLISECONDS)
                .readTimeout(options.getTimeoutMillis(), TimeUnit.MILLISECONDS)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(ServerSetting.resolve(chain.request().url())).build()));
    }

    /**
     * The shared client of the request layer.
     */
    public synchronized OkHttpClient getClient() {
        if (client == null) {
            // The options are read only here, so changing the default options after the first call
            // leaves this client's timeouts unchanged.
            client = configure(new OkHttpClient.Builder(), null).build();
        }
        return client;
    }
}
