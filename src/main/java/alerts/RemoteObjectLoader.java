package alerts;

import android.content.Context;
import android.util.Base64;

import ch.admin.babs.alertswiss.shared.signing.VerifyResult;

import app.alerts.ui.StreamUtils;
import app.data.XmlVerifierProvider;

import com.google.gson.Gson;

import errors.CoroutineSuspension;

import http.Request;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import loader.CachedFileLoader;

/**
 * Downloads a signed XML document into the cache, verifies it with the alertswiss certificate and
 * parses its embedded Base64 JSON content into the result class.
 */
public class RemoteObjectLoader<T> extends CachedFileLoader<T> {
    private final Context context;
    private final Class<T> resultClass;

    public RemoteObjectLoader(Context context, Request request, Class<T> resultClass) {
        super(request);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.resultClass = resultClass;
    }

    @Override
    public T load() throws IOException, CoroutineSuspension {
        super.load();
        String xml;
        try (FileInputStream input = new FileInputStream(getFile())) {
            xml = StreamUtils.readStreamToString(input);
        }
        VerifyResult verifyResult = XmlVerifierProvider.getVerifier(context, false).verifyAndReturnEmbeddedContent(xml);
        if (!verifyResult.isOk()) {
            // A document that fails the check is not kept for later loads.
            removeFromCache();
            throw new VerificationException();
        }
        return parseResponse(new String(Base64.decode(verifyResult.getEmbeddedJson(), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    protected T parseResponse(String response) {
        return new Gson().fromJson(response, resultClass);
    }

    public static class VerificationException extends IOException {
        public VerificationException() {
            super("Signature verification failed");
        }
    }
}
