package alerts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import ch.admin.babs.alertswiss.shared.signing.ShaChecksum;
import ch.admin.babs.alertswiss.shared.signing.XmlVerifierInterface;

import errors.CoroutineSuspension;

import http.RemoteRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import loader.CachedFileLoader;

public final class ShaVerifiedBitmapLoader extends CachedFileLoader<Bitmap> {
    private final ShaChecksum checksum;

    public ShaVerifiedBitmapLoader(String baseUrl, String urlKey, ShaChecksum checksum, String mimeType) {
        // The super call must come first, so the URL is built before the null checks below run.
        super(new RemoteRequest(baseUrl + urlKey + "." + mimeType));
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(urlKey, "urlKey");
        Intrinsics.checkNotNullParameter(checksum, "checksum");
        Intrinsics.checkNotNullParameter(mimeType, "mimeType");
        this.checksum = checksum;
    }

    @Override
    public Bitmap load() throws IOException, CoroutineSuspension {
        String url = getRequest().getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
        Log.d("ShaVerifierFileLoader", "Loading: " + url);
        super.load();
        File file = getFile();
        // The buffer is sized to the cached file's length in bytes.
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            fileInputStream.read(bytes);
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                // closeFinally closes the stream, and any error from close is added as suppressed
                // to the original throwable.
                CloseableKt.closeFinally(fileInputStream, throwable);
            }
        }
        CloseableKt.closeFinally(fileInputStream, null);
        // A mismatch throws IOException, so callers see a bad image as a failed load and no Bitmap
        // is built.
        if (!XmlVerifierInterface.Companion.checkShaSum(bytes, this.checksum)) {
            throw new IOException("Sha Checksum does not match");
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, length);
        // decodeByteArray returns null for data it cannot decode, and this check then throws
        // NullPointerException.
        Intrinsics.checkNotNullExpressionValue(bitmap, "decodeByteArray(...)");
        return bitmap;
    }
}
