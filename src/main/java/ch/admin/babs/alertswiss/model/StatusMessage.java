/*
 * Immutable status value that holds a message with an optional link, a required app version, two
 * flags and a data load time. Every field is set once in a constructor and exposed only through
 * getters.
 */
package ch.admin.babs.alertswiss.model;

public final class StatusMessage {
    private final long dataLoadTime;
    private final boolean isHeartbeatFailed;
    private final String linkLabel;
    private final String linkUrl;
    private final String message;
    private final String requiredAppVersion;
    private final boolean showReloadButton;

    public StatusMessage(
            String message,
            String linkLabel,
            String linkUrl,
            String requiredAppVersion,
            boolean isHeartbeatFailed,
            boolean showReloadButton,
            long dataLoadTime
    ) {
        this.message = message;
        this.linkLabel = linkLabel;
        this.linkUrl = linkUrl;
        this.requiredAppVersion = requiredAppVersion;
        this.isHeartbeatFailed = isHeartbeatFailed;
        this.showReloadButton = showReloadButton;
        this.dataLoadTime = dataLoadTime;
    }

    /**
     * Shorter form for callers without heartbeat state.
     */
    public StatusMessage(
            String message,
            String linkLabel,
            String linkUrl,
            String requiredAppVersion,
            boolean showReloadButton,
            long dataLoadTime
    ) {
        // Delegates with isHeartbeatFailed set to false and keeps the other arguments in their
        // order.
        this(message, linkLabel, linkUrl, requiredAppVersion, false, showReloadButton, dataLoadTime);
    }

    public final long getDataLoadTime() {
        return this.dataLoadTime;
    }

    public final String getLinkLabel() {
        return this.linkLabel;
    }

    public final String getLinkUrl() {
        return this.linkUrl;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getRequiredAppVersion() {
        return this.requiredAppVersion;
    }

    public final boolean getShowReloadButton() {
        return this.showReloadButton;
    }

    public final boolean isHeartbeatFailed() {
        return this.isHeartbeatFailed;
    }
}
