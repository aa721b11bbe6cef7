/*
 * Signs XML with the PEM keys under stubs/backend/keys and hands it to the verifiers from
 * XmlVerifierProvider. A bundle signed with the app's key verifies and returns its payload. A
 * payload swapped after signing fails and returns none. A CAP alert signed with the other key
 * verifies only with the verifier obtained with true. The last test calls the SHA check directly
 * on bytes.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.XmlSigner;
import ch.admin.babs.alertswiss.shared.signing.ShaChecksum;
import ch.admin.babs.alertswiss.shared.signing.VerifyResult;
import ch.admin.babs.alertswiss.shared.signing.XmlVerifierInterface;

@RunWith(RobolectricTestRunner.class)
public class XmlVerifierProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static XmlSigner signer(String name) throws Exception {
        return XmlSigner.fromPem(Paths.get("stubs/backend/keys/" + name + ".key.pem"));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void signedBundleIsAcceptedAndItsPayloadReturned() throws Exception {
        String xml = signer("alertswiss_app").signEmbedded("{\"a\":1}".getBytes(StandardCharsets.UTF_8));

        // The false argument selects the verifier that accepts documents signed with the app's
        // key, as the third test confirms.
        VerifyResult result = XmlVerifierProvider.getVerifier(context, false).verifyAndReturnEmbeddedContent(xml);

        assertTrue(result.isOk());
        // The embedded content comes back Base64-encoded rather than as JSON text, so the expected
        // value is encoded the same way.
        assertEquals(base64("{\"a\":1}"), result.getEmbeddedJson());
    }

    @Test
    public void tamperedPayloadIsRejected() throws Exception {
        // The payload is swapped inside the already signed document, so the signature remains but
        // no longer covers the content.
        String xml = signer("alertswiss_app").signEmbedded("{\"a\":1}".getBytes(StandardCharsets.UTF_8))
                .replace(base64("{\"a\":1}"), base64("{\"a\":2}"));

        VerifyResult result = XmlVerifierProvider.getVerifier(context, false).verifyAndReturnEmbeddedContent(xml);

        assertFalse(result.isOk());
        // A failed verification gives no payload at all, not the tampered one.
        assertNull(result.getEmbeddedJson());
    }

    @Test
    public void documentCountsOnlyForTheVerifierOfItsKey() throws Exception {
        String cap = signer("polyalert").sign("<alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.2\"><status>Actual</status></alert>");

        // Each boolean selects a verifier for one key: only the one obtained with true accepts
        // this document.
        assertTrue(XmlVerifierProvider.getVerifier(context, true).verify(cap).isOk());
        assertFalse(XmlVerifierProvider.getVerifier(context, false).verify(cap).isOk());
    }

    @Test
    public void imageWhoseShaDiffersIsRefused() {
        byte[] image = "abc".getBytes(StandardCharsets.US_ASCII);
        // The assertions treat this digest as the match for the three bytes; replacing each 'b'
        // with 'c' changes it, so the second check fails.
        String sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

        assertTrue(XmlVerifierInterface.checkShaSum(image, new ShaChecksum(sha, false)));
        assertFalse(XmlVerifierInterface.checkShaSum(image, new ShaChecksum(sha.replace('b', 'c'), false)));
    }
}
