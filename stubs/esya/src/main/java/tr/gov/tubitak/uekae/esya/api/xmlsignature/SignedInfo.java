/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/** The ds:SignedInfo of an XMLSignature: its references and their digests. */
public class SignedInfo {
    private static final String DIGEST_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
    private static final Map<String, String> DIGESTS = Map.of(
            DIGEST_SHA256, "SHA-256",
            "http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384",
            "http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512");

    private final XMLSignature signature;
    private final Element element;
    private final List<Element> references = new ArrayList<>();

    SignedInfo(XMLSignature signature, Element element) {
        this.signature = signature;
        this.element = element;
    }

    /**
     * Adds a reference to a same-document URI ("#id"). A null digest method means SHA-256 and a
     * null type writes no Type; transforms are not supported, so the referenced element is
     * digested in canonical XML.
     */
    public void addReference(String uri, List<String> transforms, String digestMethod, String type) {
        if (transforms != null && !transforms.isEmpty()) {
            throw new IllegalArgumentException("Dönüşümler desteklenmiyor: " + transforms);
        }
        String digestUri = digestMethod == null ? DIGEST_SHA256 : digestMethod;
        if (!DIGESTS.containsKey(digestUri)) {
            throw new IllegalArgumentException("Desteklenmeyen özet algoritması: " + digestUri);
        }
        Element reference = signature.child(element, "Reference");
        reference.setAttribute("URI", uri);
        if (type != null) {
            reference.setAttribute("Type", type);
        }
        signature.child(reference, "DigestMethod").setAttribute("Algorithm", digestUri);
        signature.child(reference, "DigestValue");
        references.add(reference);
    }

    Element getElement() {
        return element;
    }

    /** Computes each reference's DigestValue over the canonical form of the element it points at. */
    void digestReferences() throws Exception {
        for (Element reference : references) {
            String uri = reference.getAttribute("URI");
            Element target = uri.startsWith("#") ? element.getOwnerDocument().getElementById(uri.substring(1)) : null;
            if (target == null) {
                throw new IllegalStateException("Referans çözülemedi: " + uri);
            }
            Element digestMethod = (Element) reference.getElementsByTagNameNS(XMLSignature.DSIG_NS, "DigestMethod").item(0);
            byte[] digest = digest(DIGESTS.get(digestMethod.getAttribute("Algorithm")), XMLSignature.canonicalize(target));
            reference.getElementsByTagNameNS(XMLSignature.DSIG_NS, "DigestValue").item(0)
                    .setTextContent(Base64.getEncoder().encodeToString(digest));
        }
    }

    private static byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }
}
