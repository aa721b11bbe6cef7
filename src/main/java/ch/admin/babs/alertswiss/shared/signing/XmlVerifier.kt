package ch.admin.babs.alertswiss.shared.signing

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.File
import java.io.StringReader
import java.security.PublicKey
import java.security.cert.CertificateFactory
import javax.xml.XMLConstants
import javax.xml.crypto.dsig.XMLSignature
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMValidateContext
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Verifies enveloped XML signatures (RSA-SHA256, exclusive C14N) against the public keys of the
 * X.509 PEM certificates at the given paths; a document is valid when any of the keys validates
 * its signature. A certificate that cannot be read validates nothing.
 */
class XmlVerifier(pemPaths: List<String>) : XmlVerifierInterface() {

    private val keys: List<PublicKey> = pemPaths.mapNotNull { path ->
        runCatching {
            File(path).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it).publicKey }
        }.getOrNull()
    }

    override fun verify(xmlString: String): VerifyResult {
        val document = parse(xmlString)
        return VerifyResult(document != null && isSigned(document), null)
    }

    override fun verifyAndReturnEmbeddedContent(xmlString: String): VerifyResult {
        val document = parse(xmlString)
        if (document == null || !isSigned(document)) {
            return VerifyResult(false, null)
        }
        val children = document.documentElement.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child is Element && child.localName == "content") {
                return VerifyResult(true, child.textContent)
            }
        }
        return VerifyResult(false, null)
    }

    private fun isSigned(document: Document): Boolean {
        val signature = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0) ?: return false
        val factory = XMLSignatureFactory.getInstance("DOM")
        return keys.any { key ->
            val context = DOMValidateContext(key, signature)
            runCatching { factory.unmarshalXMLSignature(context).validate(context) }.getOrDefault(false)
        }
    }

    companion object {
        /** Namespace-aware parse without DTDs or external entities; null when the text is no XML. */
        private fun parse(xmlString: String): Document? = runCatching<Document> {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = true
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            factory.isExpandEntityReferences = false
            factory.isXIncludeAware = false
            factory.newDocumentBuilder().parse(InputSource(StringReader(xmlString)))
        }.getOrNull()
    }
}
