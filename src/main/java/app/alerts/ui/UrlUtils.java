package app.alerts.ui;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public final class UrlUtils {

    public static final Uri parseUrl(String urlString) {
        Intrinsics.checkNotNullParameter(urlString, "url");
        String url = ensureHttps(urlString);
        return Uri.parse(url);
    }

    private static final String ensureHttps(String url) {
        String result;
        if (!url.startsWith("http://") &&
                !url.startsWith("https://")) {
            result = "https://" + url;
        } else {
            result = url;
        }

        return result;
    }

}
