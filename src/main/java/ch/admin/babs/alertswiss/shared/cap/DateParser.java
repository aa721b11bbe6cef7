/*
 * Abstract hook that turns a date string into a long value.
 */
package ch.admin.babs.alertswiss.shared.cap;

public abstract class DateParser {

    public abstract long parseDate(String date);
}
