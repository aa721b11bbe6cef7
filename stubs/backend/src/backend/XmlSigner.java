// Part of the replacement backend (stands in for the real servers' signing): signs XML with one of
// the private keys in stubs/backend/keys, whose certificates the app ships in
// src/main/assets/metadata/certificates. W3C XML-DSig, enveloped, RSA-SHA256, exclusive C14N.
package backend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class XmlSigner {

    private final PrivateKey key;

    private XmlSigner(PrivateKey key) {
        this.key = key;
    }

    /** Reads an RSA private key from a PKCS#8 PEM file. */
    public static XmlSigner fromPem(Path key) throws IOException, GeneralSecurityException {
        String pem = new String(Files.readAllBytes(key), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return new XmlSigner(KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
    }

    /** Appends an enveloped signature as the last child of the document element. */
    public String sign(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return sign(factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    /** Signs {@code <signedContent><content>BASE64</content></signedContent>} holding the payload. */
    public String signEmbedded(byte[] payload) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        Element root = document.createElement("signedContent");
        Element content = document.createElement("content");
        content.setTextContent(Base64.getEncoder().encodeToString(payload));
        root.appendChild(content);
        document.appendChild(root);
        return sign(document);
    }

    private String sign(Document document) throws Exception {
        XMLSignatureFactory dsig = XMLSignatureFactory.getInstance("DOM");
        List<Transform> transforms = List.of(
                dsig.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                dsig.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
        Reference reference = dsig.newReference("", dsig.newDigestMethod(DigestMethod.SHA256, null),
                transforms, null, null);
        SignedInfo signedInfo = dsig.newSignedInfo(
                dsig.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                dsig.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(reference));
        DOMSignContext context = new DOMSignContext(key, document.getDocumentElement());
        context.setDefaultNamespacePrefix("ds");
        dsig.newXMLSignature(signedInfo, null).sign(context);

        StringWriter out = new StringWriter();
        TransformerFactory.newDefaultInstance().newTransformer()
                .transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }
}
