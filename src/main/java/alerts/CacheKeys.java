package alerts;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache keys of downloaded files.
 */
public final class CacheKeys {
    private CacheKeys() {
    }

    /**
     * The key StatusMessageLoader.hashUrl gives: SHA-256 of the URL, Base64 URL_SAFE | NO_WRAP |
     * NO_PADDING, '-' replaced with '_'.
     */
    public static String hashUrl(String url) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(url.getBytes());
            return Base64.encodeToString(messageDigest.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).replace("-", "_");
        } catch (NoSuchAlgorithmException e) {
            throw new UnsupportedOperationException(e);
        }
    }
}
