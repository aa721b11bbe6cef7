package app.alerts.ui;

public class ClickThrottle {

    /**
     * This is static, so one window is shared by every caller in the process.
     */
    private static long lastClickTime = 0;

    // Returns true when called again within one second of the last accepted call.
    public static boolean isThrottled() {
        long now = System.currentTimeMillis();

        // A throttled call does not move the window forward.
        if (lastClickTime > now - 1000)
            return true;

        lastClickTime = now;
        return false;
    }
}
