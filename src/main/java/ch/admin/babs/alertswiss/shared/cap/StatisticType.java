/*
 * Statistic events: a message received, an error, or a detail opened from the app or from a push.
 */
package ch.admin.babs.alertswiss.shared.cap;

public enum StatisticType {
    RECEIVED, ERROR, OPEN_DETAIL_FROM_APP, OPEN_DETAIL_FROM_PUSH;
}
