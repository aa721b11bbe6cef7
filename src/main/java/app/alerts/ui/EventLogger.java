/*
 * logEvent takes an action and a category and has an empty body, so calls have no effect.
 */
package app.alerts.ui;

public class EventLogger {

    public static void logEvent(String action, String category) {
    }

}
