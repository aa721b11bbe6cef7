/*
 * File and buffer helpers for loading fonts. They create a unique temp file in the cache
 * directory, copy a stream or raw resource into a file, and memory-map font URIs opened through
 * the content resolver. Failures come back as null or false instead of exceptions, and streams are
 * closed quietly, so callers must check the return values.
 */
package typeface;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.provider.FontsContractCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TypefaceCompatUtil {
    /**
     * A null argument is ignored and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException unused) {
            }
        }
    }

    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Process and thread ids keep concurrent callers apart, e.g. ".font1234-5678-0".
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        // Up to 100 names, suffixes 0 to 99, are tried. createNewFile returns false for an
        // existing name, and null comes back once all of them are taken.
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException unused) {
            }
        }
        return null;
    }

    public static ByteBuffer mapUriToBuffer(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        // try-with-resources closes the descriptor. The mapped buffer stays valid after its
        // channel is closed.
        try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (descriptor == null) {
                return null;
            }
            try (FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor())) {
                FileChannel channel = fileInputStream.getChannel();
                // The whole file is mapped read-only, from offset 0 to its current size.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
            }
        } catch (IOException unused) {
            return null;
        }
    }

    public static boolean copyStreamToFile(File file, InputStream inputStream) {
        // Disk writes are allowed for this thread during the copy, and the previous policy is
        // restored in finally.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        FileOutputStream outputStream = null;
        try {
            // false truncates any existing content rather than appending.
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // The input stream is left open; the caller owns it, as copyRawResourceToFile shows.
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(outputStream);
            StrictMode.setThreadPolicy(policy);
        }
    }

    public static boolean copyRawResourceToFile(File file, Resources resources, int resourceId) {
        InputStream inputStream = null;
        try {
            inputStream = resources.openRawResource(resourceId);
            return copyStreamToFile(file, inputStream);
        } finally {
            // The resource stream is closed even when the copy fails or throws.
            closeQuietly(inputStream);
        }
    }

    public static Map<Uri, ByteBuffer> loadFontUriBuffers(Context context, FontsContractCompat.FontInfo[] fonts, CancellationSignal cancellationSignal) {
        HashMap<Uri, ByteBuffer> map = new HashMap<>();
        for (FontsContractCompat.FontInfo font : fonts) {
            // Only fonts whose result code is 0 are mapped. Each URI is mapped once, so duplicates are
            // skipped. A URI that fails to map is still stored, with a null value.
            if (font.getResultCode() == FontsContractCompat.Columns.RESULT_CODE_OK) {
                Uri uri = font.getUri();
                if (!map.containsKey(uri)) {
                    map.put(uri, mapUriToBuffer(context, cancellationSignal, uri));
                }
            }
        }
        // The returned map is read-only.
        return Collections.unmodifiableMap(map);
    }
}
