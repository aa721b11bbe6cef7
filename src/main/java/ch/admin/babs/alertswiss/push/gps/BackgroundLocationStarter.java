/*
 * Reacts to a broadcast by scheduling the background location job, but only when the user setting
 * for GPS-based push is on; otherwise it logs a warning and returns without scheduling.
 */
package ch.admin.babs.alertswiss.push.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.data.UserDatabaseProvider;

public class BackgroundLocationStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!UserDatabaseProvider.getUserDatabase(context).userSettings().getWantsGpsPush()) {
            Log.w("BackgroundLocationStar~", "not enabled");
            return;
        }

        Log.i("BackgroundLocationStar~", "onReceive");

        Log.i("BackgroundLocationStar~", "scheduled job");
        BackgroundLocationJobService.scheduleJob(context);
    }
}
