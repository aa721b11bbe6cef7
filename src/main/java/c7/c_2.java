/*
 * Converts Date values to and from strings. The factory matches Date.class exactly, so subclasses
 * get null. Reading tries several formats in turn, while writing always uses the US-locale default
 * date-time format, so the written text does not depend on the device locale.
 */
package c7;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import z6.t_2;
import z6.w_2;
import z6.x_2;

public final class c_2 extends w_2<Date> {
    public static final x_2 d = new x_2() {
        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public <T> w_2<T> a(z6.f_2 gson, d7.a_2<T> typeToken) {
            return typeToken.c() == Date.class
                    ? (w_2<T>) (new c_2())
                    : null;
        }
    };

    private final DateFormat a = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
    private final DateFormat b = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT);
    /**
     * The pattern expects a literal trailing Z and is read in UTC, so offsets such as +01:00 do
     * not match.
     */
    private final DateFormat c = d();

    private static DateFormat d() {
        DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso8601Format;
    }

    // Tries the default-locale format, then the US format, then ISO 8601 in UTC
    private synchronized Date e(String json) {
        try {
            return b.parse(json);
        } catch (ParseException ignored) {
        }

        try {
            return a.parse(json);
        } catch (ParseException ignored) {
        }

        try {
            return c.parse(json);
        } catch (ParseException e) {
            // When all three formats fail, t_2 carries the original text and the last parse
            // exception.
            throw new t_2(json, e);
        }
    }

    @Override
    public Date a(e7.a_2 in) throws IOException {
        if (in.B0() == e7.b_2.NULL) {
            in.u0();
            return null;
        }

        return e(in.A());
    }

    @Override
    public synchronized void c(e7.c_2 out, Date value) throws IOException {
        if (value == null) {
            out.Z();
            return;
        }

        String dateFormatAsString = a.format(value);
        out.D0(dateFormatAsString);
    }
}
