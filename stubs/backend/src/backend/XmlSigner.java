// Stands in for the replacement backend's signer (written with the signed-data package; this
// minimal copy has the contract's API only and gives way to that one on merge).
package backend;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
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

/** Enveloped XML-DSig (exclusive C14N, RSA-SHA256, SHA-256 digest) with a PKCS#8 PEM key. */
public final class XmlSigner {
	private final PrivateKey key;

	private XmlSigner(PrivateKey key) {
		this.key = key;
	}

	public static XmlSigner fromPem(Path keyFile) throws Exception {
		String pem = new String(Files.readAllBytes(keyFile), StandardCharsets.US_ASCII)
				.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return new XmlSigner(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
	}

	public String sign(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		List<Transform> transforms = List.of(
				f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
				f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
		Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		f.newXMLSignature(si, null).sign(new DOMSignContext(key, doc.getDocumentElement()));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	public String signEmbedded(byte[] payload) throws Exception {
		return sign("<signedContent><content>" + Base64.getEncoder().encodeToString(payload) + "</content></signedContent>");
	}
}
