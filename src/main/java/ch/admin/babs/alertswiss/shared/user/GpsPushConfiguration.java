/*
 * Holds the settings sent along with forwarded GPS data as a mutable, serializable bean. The
 * constructor sets all six values at once, each value has a getter and a setter, and toString
 * lists every field in declaration order.
 */
package ch.admin.babs.alertswiss.shared.user;

import java.io.Serializable;

/**
 * Class for the user configuration for forwarding the user gps data to the backend.
 */
public final class GpsPushConfiguration implements Serializable {

    /**
     * pushToken
     */
    protected String pushToken;

    /**
     * deviceId
     */
    protected String deviceId;

    /**
     * type
     */
    protected String type;

    /**
     * language
     */
    protected String language;

    /**
     * Id of selected Region
     */
    protected String quadrantId;

    /**
     * minType
     */
    protected long minType;

    /**
     * The selectedRegionId argument is stored as quadrantId, so getQuadrantId and setQuadrantId
     * read and replace it. No argument is checked, so null strings are kept as given.
     */
    public GpsPushConfiguration(String pushToken, String deviceId, String type, String language, String selectedRegionId, long minType) {
        this.pushToken = pushToken;
        this.deviceId = deviceId;
        this.type = type;
        this.language = language;
        this.quadrantId = selectedRegionId;
        this.minType = minType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLanguage() {
        return language;
    }

    public long getMinType() {
        return minType;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getQuadrantId() {
        return quadrantId;
    }

    public String getType() {
        return type;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * minType is a plain long with no range check, so any value, including zero or a negative
     * number, is stored as is.
     */
    public void setMinType(long minType) {
        this.minType = minType;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setQuadrantId(String quadrantId) {
        this.quadrantId = quadrantId;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // String concatenation writes a null field as the text null, so this works on a partly
        // filled configuration, and minType prints as a decimal number.
        return "GpsPushConfiguration{" +
                "pushToken=" + pushToken +
                "," + "deviceId=" + deviceId +
                "," + "type=" + type +
                "," + "language=" + language +
                "," + "quadrantId=" + quadrantId +
                "," + "minType=" + minType +
                "}";
    }
}
