/*
 * Copies or reads a stream in chunks of 4096 bytes or chars until read returns -1. Neither method
 * closes the streams it is given, so that stays the caller's duty.
 */
package app.alerts.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import kotlin.jvm.internal.Intrinsics;

public final class StreamUtils {
    public static final StreamUtils instance = new StreamUtils();

    private StreamUtils() {
    }

    public static final void copyStream(InputStream input, OutputStream output)
            throws IOException {
        Intrinsics.checkNotNullParameter(input, "input");

        Intrinsics.checkNotNullParameter(output, "output");

        byte[] buffer = new byte[4096];

        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    public static final String readStreamToString(InputStream input)
            throws IOException {
        char[] buffer = new char[4096];
        StringBuilder out = new StringBuilder();

        // Bytes are decoded as UTF-8 whatever the platform default is; malformed byte sequences
        // are replaced and do not cause an exception.
        Reader in = new InputStreamReader(input, "UTF-8");

        int read;
        while ((read = in.read(buffer, 0, buffer.length)) != -1) {
            out.append(buffer, 0, read);
        }

        return out.toString();
    }
}
