/*
 * Handles cancel pushes: every stored identifier-to-notification-id entry named in the cancel
 * result is removed from both the general and the favorite mapping, both maps are saved, and only
 * then are the matching system notifications cancelled.
 */
package app.push;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import ch.admin.babs.alertswiss.shared.cap.PushCancelResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NotificationCanceller {

	public static boolean isCancelPush(Map<String, String> data) {
		// Only the exact string "true" counts; a missing key or any other value means no cancel.
		return "true".equals(data.get("isCancel"));
	}

	public static void cancelNotifications(Context context, PushCancelResult pushCancelResult) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		HashMap<String, Integer> mappings = GpsPushNotifications.getNotificationMapping(context);
		HashMap<String, Integer> favoriteMappings = GpsPushNotifications.getFavoriteNotificationMapping(context);

		// Collects the removed entries from both maps so their notification ids can be cancelled
		// after saving.
		Set<Map.Entry<String, Integer>> mappingsToRemove = new HashSet<>();
		for (Iterator<Map.Entry<String, Integer>> mappingIt = mappings.entrySet().iterator(); mappingIt.hasNext(); ) {

			Map.Entry<String, Integer> mapping = mappingIt.next();

			for (String identifier : pushCancelResult.getCancel().getIdentifiersToCancel()) {
				if (identifier.equals(mapping.getKey())) {
					// Removing through the iterator keeps the loop valid; removing from the map
					// directly here would throw ConcurrentModificationException.
					mappingIt.remove();
					mappingsToRemove.add(mapping);
					break;
				}
			}
		}

		for (Iterator<Map.Entry<String, Integer>> mappingIt = favoriteMappings.entrySet().iterator(); mappingIt.hasNext(); ) {

			Map.Entry<String, Integer> mapping = mappingIt.next();

			for (String identifier : pushCancelResult.getCancel().getIdentifiersToCancel()) {
				if (identifier.equals(mapping.getKey())) {
					mappingIt.remove();
					mappingsToRemove.add(mapping);
					break;
				}
			}
		}


		GpsPushNotifications.saveNotificationMapping(context, mappings);
		GpsPushNotifications.saveFavoriteNotificationMapping(context, favoriteMappings);

		for (Map.Entry<String, Integer> entry : mappingsToRemove) {
			notificationManager.cancel(entry.getValue());
			// The entry prints as key=value, so the log shows identifier and id, then the
			// identifier again.
			Log.i("PUSH", "cancel notification #" + entry + ", " + entry.getKey());
		}
	}
}
