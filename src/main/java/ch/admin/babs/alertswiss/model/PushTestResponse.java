package ch.admin.babs.alertswiss.model;

/**
 * Holds a push test id, which is only read through the getter here.
 */
public class PushTestResponse {
    private String pushTestId;

    public String getPushTestId() {
        return pushTestId;
    }
}
