/*
 * Turns an incoming data push into a notification: the payload is verified by the shared
 * PushManager, statistics go out for every result, and only an OKAY result carrying a message is
 * shown. Showing it cancels the notifications of messages it references, takes a fresh id used for
 * both the notification and its tap intent, and records the identifier against that id in the
 * saved favorite mapping.
 */
package app.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ch.admin.babs.alertswiss.MainActivity;
import ch.admin.babs.alertswiss.push.PushMessageHandler;
import ch.admin.babs.alertswiss.push.gps.NotificationCancelledReceiver;
import ch.admin.babs.alertswiss.shared.cap.CapUpdateResult;
import ch.admin.babs.alertswiss.shared.cap.CapUpdateResultType;
import ch.admin.babs.alertswiss.shared.cap.MeldungPushModel;

import alerts.CapUpdateResultHelper;

import java.util.HashMap;
import java.util.Map;

public class PushReceiver {

	public static void onPushReceived(Context context, Map<String, String> data) {
		CapUpdateResult result = PushManagerProvider.getPushManager(context).verifyAndReturnMeldung(data.get("payload"));
		// Sent before the result is checked, so failed verifications are counted too.
		CapUpdateResultHelper.sendStatistics(result);
		Log.i("PushReceiverService", "Received  message");
		if (result.getResult() == CapUpdateResultType.OKAY && result.getPushMeldung() != null) {
			showFavoriteNotification(context, result.getPushMeldung());
		}
		else {
			// Reached for any non-OKAY result and for an OKAY result without a message.
			Log.e("PushReceiverService", "Received corrupted message");
		}
	}


	private static void showFavoriteNotification(Context context, MeldungPushModel meldung) {

		HashMap<String, Integer> notificationMappings = GpsPushNotifications.getFavoriteNotificationMapping(context);
		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		// remove notifications of the messages this one references
		for (String identifier : meldung.getReferences()) {
			// Referenced messages without a stored id are skipped; cancelled ones keep their
			// entries in the map.
			if (notificationMappings.containsKey(identifier)) {
				int oldNotificationId = notificationMappings.get(identifier);
				notificationManager.cancel(oldNotificationId);
			}
		}

		int notificationId = GpsPushNotifications.nextNotificationId(context);

		// open app intent
		Intent openAppIntent = new Intent(context, MainActivity.class);
		openAppIntent.putExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_FAVORITE_MELDUNG_IDENTIFIER", meldung.getIdentifier());

		int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		// The notification id doubles as the request code, so each notification gets its own
		// PendingIntent instead of sharing one whose extras FLAG_UPDATE_CURRENT would overwrite.
		PendingIntent pendingOpenAppIntent = PendingIntent.getActivity(context, notificationId, openAppIntent, flags);

		// cancel intent
		PendingIntent pendingCancelIntent = NotificationCancelledReceiver.getFavoriteWarningPendingIntent(context, meldung.getIdentifier(), notificationId);

		NotificationCompat.Builder builder = PushMessageHandler.createNotification(
				context, meldung, pendingOpenAppIntent, pendingCancelIntent
		);

		// A repeated identifier is overwritten with the new id; the map is persisted only after
		// the notification is posted.
		notificationMappings.put(meldung.getIdentifier(), notificationId);

		Log.i("PushReceiverService", "showPushFavoriteNotification");
		notificationManager.notify(notificationId, builder.build());
		Log.i("PushReceiverService", "end");

		// speichere Mappings discretID <-> notificationID
		GpsPushNotifications.saveFavoriteNotificationMapping(context, notificationMappings);
	}

}
