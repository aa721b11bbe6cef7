/*
 * Builds and caches one XML signature verifier per certificate source, each backed by a single PEM
 * certificate copied from the assets into filesDir, and usePolyalert picks which one is returned.
 * A certificate file is copied only when it is absent, so an existing file is reused as it is.
 */
package app.data;

import android.content.Context;

import ch.admin.babs.alertswiss.shared.signing.XmlVerifierInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.alerts.ui.StreamUtils;

/**
 * Provides XmlVerifiers, singleton based.
 *
 */
public class XmlVerifierProvider {
    /**
     * Each is created at most once, under the class lock that getVerifier holds.
     */
    private static XmlVerifierInterface alertswissVerifier, polyalertVerifier;

    private static File copyAlertswissCertificate(Context context) {
        File pemFile = new File(context.getFilesDir(), "alertswiss_app_prod_certificate.pem");

        if (!pemFile.exists()) {
            try {
                // If the asset cannot be read or written, the exception is only printed and the
                // path is returned anyway.
                StreamUtils.copyStream(context.getAssets().open("metadata/certificates/alertswiss_app_prod_certificate.pem"), new FileOutputStream(pemFile));
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return pemFile;
    }

    public synchronized static XmlVerifierInterface getVerifier(Context context, boolean usePolyalert) {
        // Only the requested verifier is built; the other stays null until it is asked for.
        if (!usePolyalert && alertswissVerifier == null) {
            ArrayList<String> certificates = new ArrayList<String>();

            certificates.add(copyAlertswissCertificate(context).getAbsolutePath());

            alertswissVerifier = XmlVerifierInterface.xmlVerifier(certificates);
        } else if (usePolyalert && polyalertVerifier == null) {
            ArrayList<String> certificates = new ArrayList<String>();

            certificates.add(copyPolyalertCertificate(context).getAbsolutePath());

            polyalertVerifier = XmlVerifierInterface.xmlVerifier(certificates);
        }

        if (usePolyalert) {
            return polyalertVerifier;
        } else {
            return alertswissVerifier;
        }
    }

    private static File copyPolyalertCertificate(Context context) {
        File pemFile = new File(context.getFilesDir(), "polyalert_prod_certificate.pem");

        if (!pemFile.exists()) {
            try {
                StreamUtils.copyStream(context.getAssets().open("metadata/certificates/polyalert_prod_certificate.pem"), new FileOutputStream(pemFile));
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return pemFile;
    }
}
