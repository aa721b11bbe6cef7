/*
 * Downloads a signed XML document into a given file, verifies its signature and replaces the
 * file's contents with the Base64 payload embedded in it. The parent download runs first.
 * Verification runs on the whole file read as a string, and a failed check throws
 * VerificationException. The method returns null because its product is the rewritten file.
 */
package alerts;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import ch.admin.babs.alertswiss.shared.signing.VerifyResult;

import app.data.XmlVerifierProvider;

import errors.CoroutineSuspension;

import http.Request;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import loader.FileDownloadLoader;

import app.alerts.ui.StreamUtils;

public class SignedXmlLoader extends FileDownloadLoader<Void> {
    private Context context;

    public SignedXmlLoader(Context context, Request fileRequest, File file) {
        super(fileRequest, file);
        this.context = context;
    }

    @Override
    public Void load() throws IOException, CoroutineSuspension {
        Log.d("XmlSigGsonLoader", "Loading: " + getRequest().getUrl().toString());
        super.load();
        File file = getFile();
        // The flag passed to the verifier is false.
        VerifyResult verifyResult = XmlVerifierProvider.getVerifier(this.context, false).verifyAndReturnEmbeddedContent(StreamUtils.readStreamToString(new FileInputStream(file)));
        if (!verifyResult.isOk()) {
            // This throws before the file is opened for writing, so on failure the downloaded XML
            // stays in place.
            throw new RemoteObjectLoader.VerificationException();
        }
        // Overwrites the same file the XML was read from. After success it holds the
        // Base64-decoded bytes, not the XML.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        fileOutputStream.write(Base64.decode(verifyResult.getEmbeddedJson(), Base64.DEFAULT));
        fileOutputStream.flush();
        fileOutputStream.close();
        return null;
    }
}
