/*
 * Builds broadcast PendingIntents that carry a warning identifier under one of two extra keys. On
 * receipt, the identifier goes to the push database for GPS warnings or to the push manager for
 * favorite warnings, which delete the message or mark it clicked, and the outcome is forwarded to
 * statistics. The extra key chosen when the intent is built decides which branch runs later.
 */
package ch.admin.babs.alertswiss.push.gps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import alerts.CapUpdateResultHelper;

import app.push.PushManagerProvider;

import pushdatabase.PushDatabaseProvider;

public class NotificationCancelledReceiver extends BroadcastReceiver {

    public static PendingIntent getFavoriteWarningPendingIntent(Context context, String warningIdentifier, int warningId) {
        Intent intent = new Intent(context.getApplicationContext(), NotificationCancelledReceiver.class);
        intent.putExtra("favoritewarning", warningIdentifier);
        // The warning id is used as request code, so there is one PendingIntent per warning;
        // FLAG_CANCEL_CURRENT drops any earlier one with the same id, so the extra always holds
        // the latest identifier.
        return PendingIntent
                .getBroadcast(context.getApplicationContext(), warningId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getGpsWarningPendingIntent(Context context, String warningIdentifier, int warningId) {
        Intent intent = new Intent(context.getApplicationContext(), NotificationCancelledReceiver.class);
        intent.putExtra("gpswarning", warningIdentifier);
        return PendingIntent
                .getBroadcast(context.getApplicationContext(), warningId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NotificationCancelledR~", "onReceive");

        String gpsWarningIdentifier = intent.getStringExtra("gpswarning");
        // The GPS key is checked first and returns, so an intent carrying both extras is handled
        // only as a GPS warning; an intent with neither extra does nothing beyond logging.
        if (gpsWarningIdentifier != null) {
            CapUpdateResultHelper.sendStatistics(
                    PushDatabaseProvider.getPushDatabase(context).deleteOrClickedPushMessage(gpsWarningIdentifier));
            Log.i("NotificationCancelledR~", "onReceive GPS");
            return;
        }

        String favoriteWarningIdentifier = intent.getStringExtra("favoritewarning");
        if (favoriteWarningIdentifier != null) {
            CapUpdateResultHelper.sendStatistics(
                    PushManagerProvider.getPushManager(context).deleteOrClickedPushMessage(favoriteWarningIdentifier));
            Log.i("NotificationCancelledR~", "onReceive Favorite");
        }
    }

}
