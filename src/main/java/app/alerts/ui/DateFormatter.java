/*
 * Formats epoch-millisecond timestamps as a long localized date, a fixed numeric date-time and a
 * relative day label. Both static formatters are cached in static fields, and their methods are
 * synchronized because java.text formatters must not be used by several threads at once. The
 * localized date and the day comparison use the Europe/Zurich zone.
 */
package app.alerts.ui;

import android.annotation.SuppressLint;
import android.content.Context;

import ch.admin.babs.alertswiss.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public final class DateFormatter {
    public static final DateFormatter INSTANCE = new DateFormatter();

    private static final TimeZone zurichZone = TimeZone.getTimeZone("Europe/Zurich");
    private static SimpleDateFormat dateTimeFormat;
    private static Locale currentLocale;
    private static java.text.DateFormat localeDateFormat;

    private DateFormatter() {
    }

    public static synchronized String formatDate(long dateTime, String currentLanguage) {
        java.text.DateFormat df;

        Locale locale = new Locale(currentLanguage);
        // The cached formatter is rebuilt only when the language changes: "de" followed by "de"
        // reuses it, while a following "fr" replaces it.
        if (localeDateFormat == null || !locale.equals(currentLocale)) {
            currentLocale = locale;
            df = DateFormat.getDateInstance(java.text.DateFormat.LONG, currentLocale);
            df.setTimeZone(zurichZone);

            localeDateFormat = df;
        }
        df = localeDateFormat;
        return df.format(new Date(dateTime));
    }

    public static synchronized String formatDateTime(long dateTime) {
        if (dateTimeFormat == null) {
            // No time zone is set on this formatter, so it formats in the device's default zone.
            dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        }
        SimpleDateFormat df = dateTimeFormat;
        return df.format(new Date(dateTime));
    }

    public final LocalDate today() {
        return Instant.now().atZone(zurichZone.toZoneId()).toLocalDate();
    }

    public final String relativeDate(long date, LocalDate referenceDate, Context context) {
        String relativeDate;
        // Compares calendar days in Zurich, not 24-hour periods: 0 gives today, 1 yesterday; any
        // other count, including a negative one for a date after referenceDate, goes into the
        // created label.
        long diff = ChronoUnit.DAYS.between(Instant.ofEpochMilli(date).atZone(zurichZone.toZoneId()).toLocalDate(), referenceDate);
        if (diff == 0L) {
            relativeDate = context.getString(R.string.label_today);
        }
        else if (diff==1L){
            relativeDate = context.getString(R.string.label_yesterday);

        }
        else {
            String label = context.getString(R.string.meldung_created);
            // For a difference of 5 days the {DAYS} placeholder becomes "5".
            relativeDate = label.replace("{DAYS}", String.valueOf(diff));
        }
        return relativeDate;
    }
}
