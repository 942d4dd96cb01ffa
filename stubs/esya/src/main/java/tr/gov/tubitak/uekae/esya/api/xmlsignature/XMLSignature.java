/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.interfaces.ECKey;
import java.util.Base64;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.BigIntegers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

/**
 * An enveloping XML signature (ds:Signature holding its content in ds:Object elements).
 * Canonicalization (inclusive C14N 1.0) comes from Apache Santuario.
 */
public class XMLSignature {
    static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    private static final Map<String, String> SIGNATURE_METHODS = Map.of(
            "SHA256withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
            "SHA256withECDSA", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
            "SHA384withECDSA", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384",
            "SHA512withECDSA", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");

    private final Context context;
    private final Document document;
    private final Element signatureElement;
    private final SignedInfo signedInfo;
    private final Element signatureValue;
    private final Element signatureMethod;
    private ECertificate keyInfoCertificate;
    private int objectCount;

    public XMLSignature(Context context) throws Exception {
        Init.init();
        this.context = context;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        document = factory.newDocumentBuilder().newDocument();
        signatureElement = document.createElementNS(DSIG_NS, "ds:Signature");
        signatureElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", DSIG_NS);
        document.appendChild(signatureElement);
        Element signedInfoElement = child(signatureElement, "SignedInfo");
        child(signedInfoElement, "CanonicalizationMethod").setAttribute("Algorithm", Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        signatureMethod = child(signedInfoElement, "SignatureMethod");
        signedInfo = new SignedInfo(this, signedInfoElement);
        signatureValue = child(signatureElement, "SignatureValue");
    }

    /** Puts the content, as text in the given character set, into a new ds:Object; returns its Id. */
    public String addObject(byte[] content, String mimeType, String encoding) {
        String id = "Object-" + (++objectCount);
        Element object = child(signatureElement, "Object");
        object.setAttribute("Id", id);
        object.setIdAttribute("Id", true);
        object.setAttribute("MimeType", mimeType);
        object.setAttribute("Encoding", encoding);
        object.setTextContent(new String(content, Charset.forName(encoding)));
        return id;
    }

    public SignedInfo getSignedInfo() {
        return signedInfo;
    }

    /** Puts the certificate into ds:KeyInfo/ds:X509Data, before the ds:Object elements. */
    public void addKeyInfo(ECertificate certificate) throws Exception {
        Element keyInfo = document.createElementNS(DSIG_NS, "ds:KeyInfo");
        signatureElement.insertBefore(keyInfo, signatureValue.getNextSibling());
        child(child(keyInfo, "X509Data"), "X509Certificate")
                .setTextContent(Base64.getEncoder().encodeToString(certificate.asX509Certificate().getEncoded()));
        keyInfoCertificate = certificate;
    }

    /** Digests the references, then signs the canonical ds:SignedInfo with the card. */
    public void sign(BaseSigner signer) throws Exception {
        String method = SIGNATURE_METHODS.get(signer.getAlgorithm());
        if (method == null) {
            throw new IllegalArgumentException("Desteklenmeyen imza algoritması: " + signer.getAlgorithm());
        }
        signatureMethod.setAttribute("Algorithm", method);
        signedInfo.digestReferences();
        byte[] value = signer.sign(canonicalize(signedInfo.getElement()));
        if (signer.getAlgorithm().endsWith("ECDSA")) {
            value = toConcatenatedRS(value);
        }
        signatureValue.setTextContent(Base64.getEncoder().encodeToString(value));
    }

    public void write(OutputStream out) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(out));
    }

    Element child(Element parent, String localName) {
        Element element = document.createElementNS(DSIG_NS, "ds:" + localName);
        parent.appendChild(element);
        return element;
    }

    static byte[] canonicalize(Node node) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(node, out);
        return out.toByteArray();
    }

    /** ECDSA signatures go into XML as r‖s, each padded to the curve's size, not as DER. */
    private byte[] toConcatenatedRS(byte[] der) {
        ASN1Sequence sequence = ASN1Sequence.getInstance(der);
        BigInteger r = ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue();
        int size = keyInfoCertificate != null
                ? (((ECKey) keyInfoCertificate.asX509Certificate().getPublicKey()).getParams().getOrder().bitLength() + 7) / 8
                : Math.max(BigIntegers.asUnsignedByteArray(r).length, BigIntegers.asUnsignedByteArray(s).length);
        byte[] result = new byte[2 * size];
        System.arraycopy(BigIntegers.asUnsignedByteArray(size, r), 0, result, 0, size);
        System.arraycopy(BigIntegers.asUnsignedByteArray(size, s), 0, result, size, size);
        return result;
    }
}
