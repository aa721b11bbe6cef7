package notifications;

import android.content.Context;

import ch.admin.babs.alertswiss.shared.cap.CapUpdateResultType;
import ch.admin.babs.alertswiss.shared.cap.PushTestResult;

/**
 * Decides whether a received push test is shown as the test notification.
 */
public final class NotificationDispatcher {

    private NotificationDispatcher() {
    }

    /**
     * Only a push test whose signature verified (OKAY with its model) is shown.
     */
    public static boolean shouldNotify(Context context, PushTestResult result) {
        return result.getResult() == CapUpdateResultType.OKAY && result.getPushTest() != null;
    }
}
