package app.aldavia.form;

import android.content.Context;

import app.alerts.ui.LanguageUtils;

/**
 * URLs of the blog server, the data bundles and the warning images. The hosts are placeholders;
 * network.ServerSetting points them at a real server.
 */
public final class BlogUrls {
    private static final String STATIC_BASE = "https://static.service.example/v1/";
    private static final String BLOG_BASE = "https://blog.service.example/v1/";

    private BlogUrls() {
    }

    /**
     * Prefix of warning images: prefix + url key + "." + MIME type.
     */
    public static String baseUrl() {
        return STATIC_BASE + "images/";
    }

    public static String bundleUrl(String bundle) {
        return STATIC_BASE + "metadata/bundles/" + bundle + ".xml";
    }

    /**
     * All blog posts in the app's language.
     */
    public static String getBlogUrl(Context context) {
        return BLOG_BASE + "posts.xml?lang=" + LanguageUtils.getLanguage(context);
    }

    /**
     * The blog posts of one category (a danger's blog parameter).
     */
    public static String getUrl(Context context, int blogParameter) {
        return getBlogUrl(context) + "&category=" + blogParameter;
    }

    public static String detailUrl(String blogPostId) {
        return BLOG_BASE + "posts/" + blogPostId + ".xml";
    }
}
