/*
 * Posts a local test notification that opens the main screen with a test flag, and recognises test
 * pushes by their flag.
 */
package app.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ch.admin.babs.alertswiss.MainActivity;
import ch.admin.babs.alertswiss.push.PushMessageHandler;

import java.util.Map;

public class TestPushNotifier {

	public static void showTestNotification(Context context) {
		// Channels must exist before posting, since on Android O and later a notification for a
		// missing channel is not shown.
		PushMessageHandler.createChannels(context);

		Intent openAppIntent = new Intent(context, MainActivity.class);
		openAppIntent.putExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_TEST_MELDUNG", true);

		int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, flags);

		NotificationCompat.Builder builder = PushMessageHandler.createTestNotification(context, pendingIntent);

		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		// fixed id for the test notification
		int notificationId = 284358197;
		// The fixed id means each new test notification replaces the previous one instead of
		// stacking.
		notificationManager.notify(notificationId, builder.build());
	}

	public static boolean isPushTest(Map<String, String> data) {
		// Only the exact string "true" counts.
		return "true".equals(data.get("isPushTest"));
	}
}
