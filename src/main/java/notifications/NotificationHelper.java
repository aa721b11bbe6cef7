package notifications;

import android.content.Context;

import app.push.TestPushNotifier;

import ch.admin.babs.alertswiss.push.PushMessageHandler;

/**
 * Posts the app's notifications by their fixed id.
 */
public class NotificationHelper {
    /** The id TestPushNotifier posts the push-test notification under. */
    public static final int PUSH_TEST_NOTIFICATION_ID = 284358197;

    private final Context context;

    private NotificationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NotificationHelper getInstance(Context context) {
        return new NotificationHelper(context);
    }

    /**
     * Brings the notification channels in line with the app's current set (MainActivity, on start).
     */
    public void sync() {
        PushMessageHandler.createChannels(context);
    }

    /**
     * Shows the notification with the given id again. Only the push-test notification has a fixed
     * id; other ids show nothing.
     */
    public void show(int notificationId) {
        if (notificationId == PUSH_TEST_NOTIFICATION_ID) {
            TestPushNotifier.showTestNotification(context);
        }
    }
}
