package notifications;

import android.content.Context;

import app.push.TestPushNotifier;
import app.push.GpsPushNotifications;

/**
 * The notifications the app keeps itself: the location warnings and the push test notification.
 */
public final class NotificationHelper {
    /** Fixed id of the push test notification (TestPushNotifier). */
    private static final int PUSH_TEST_NOTIFICATION_ID = 284358197;

    private static NotificationHelper instance;

    private final Context context;

    private NotificationHelper(Context context) {
        this.context = context;
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Brings the location warnings in the notification shade in line with the unread warnings kept
     * for the user's location: read or ended ones go, new ones are posted.
     */
    public void sync() {
        GpsPushNotifications.Companion.generateNotifications(context);
    }

    /**
     * Posts the app's notification with this fixed id again; only the push test has one.
     */
    public void show(int notificationId) {
        if (notificationId == PUSH_TEST_NOTIFICATION_ID) {
            TestPushNotifier.showTestNotification(context);
        }
    }
}
