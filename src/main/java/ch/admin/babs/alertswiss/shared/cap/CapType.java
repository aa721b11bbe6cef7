/*
 * Enumerates the four kinds of CAP message: information, warning, alarm and system test.
 */
package ch.admin.babs.alertswiss.shared.cap;

public enum CapType {
    INFORMATION, WARNING, ALARM, SYSTEM_TEST;

}
