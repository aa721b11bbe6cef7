/*
 * Request body whose OS release, manufacturer and model, fixed type and fixed app version are
 * captured at construction. Only the push token comes from the caller.
 */
package ch.admin.babs.alertswiss.model;

import android.os.Build;

public class PushTestRequest {
    private final String appVersion;
    private final String os;
    private final String type;
    private final String device;
    private final String pushToken;

    public PushTestRequest(String pushToken) {
        appVersion = "2.13.0";
        os = Build.VERSION.RELEASE;
        type = "AND";
        device = Build.MANUFACTURER + " " + Build.MODEL;
        this.pushToken = pushToken;
    }
}
