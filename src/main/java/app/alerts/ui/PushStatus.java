package app.alerts.ui;

import android.text.TextUtils;

/**
 * Push readiness as seen from the stored FCM token.
 */
public final class PushStatus {

    private PushStatus() {
    }

    /**
     * Push counts as enabled once a registration has stored a token.
     */
    public static boolean isEnabled(String token) {
        return !TextUtils.isEmpty(token);
    }
}
