/*
 * Sends usage statistics to the backend stats endpoint as a background call whose outcome is only
 * logged. Both public entry points pass a StatisticsRequest to postStatistics. It drops a null
 * request or one with a null or empty list, adds a User-Agent header and hands a RegistrationCall
 * to CallbackTaskBuilder.
 */
package alerts;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import ch.admin.babs.alertswiss.shared.cap.CapUpdateResult;
import ch.admin.babs.alertswiss.shared.cap.StatisticsRequest;

import app.data.UserDatabaseProvider;

import loader.CallbackTaskBuilder;
import loader.LoadListener;
import loader.RegistrationCall;

import requests.RegistrationConfig;

public class CapUpdateResultHelper {
    public static void sendStatistics(CapUpdateResult result) {
        // A null result is ignored, so callers may pass an update result straight through.
        if (result != null) {
            postStatistics(result.getStatisticsToPost());
        }
    }

    private static void onStatsSent(Void result, LoadListener loader) {
        Log.d("CapUpdateResultHelper", "Successfully sent statistics to backend");
    }

    private static void onStatsFailed(Exception exception) {
        Log.d("CapUpdateResultHelper", "Failed to send statistics to backend");
    }

    public static void sendMeldungDetailStatistics(Context context, String id, boolean useApp) {
        // The request returned by the user database for this id and flag is posted; a null return
        // is dropped by postStatistics.
        postStatistics(UserDatabaseProvider.getUserDatabase(context).openMeldungDetail(id, useApp));
    }

    private static void postStatistics(StatisticsRequest statistics) {
        // A request with zero entries sends nothing, so no empty posts reach the server.
        if (statistics == null || statistics.getStatistics() == null || statistics.getStatistics().size() <= 0) {
            return;
        }
        RegistrationConfig registrationConfig = new RegistrationConfig("https://ws.service.example/v1/stats", statistics);
        // The header is app id, app version, "Android" and the SDK level, e.g.
        // "...;2.13.0;Android;34".
        registrationConfig.addHeader("User-Agent", "org.example.warnapp;2.13.0;Android;" + Build.VERSION.SDK_INT);
        new CallbackTaskBuilder<>().onSuccess((result, loader) -> onStatsSent((Void) result, loader))
                .onError(exception -> onStatsFailed(exception))
                .execute(new RegistrationCall(registrationConfig));
    }
}
