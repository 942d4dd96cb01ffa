/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.crypto.util;

import java.security.interfaces.ECPublicKey;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.SignatureAlg;

public final class ECUtil {
    private ECUtil() {
    }

    /** Picks the ECDSA digest by the curve's size: up to 256 bits SHA-256, up to 384 SHA-384, else SHA-512. */
    public static SignatureAlg getConvenientECSignatureAlgForECCertificate(ECertificate certificate) {
        ECPublicKey key = (ECPublicKey) certificate.asX509Certificate().getPublicKey();
        int bits = key.getParams().getOrder().bitLength();
        if (bits <= 256) {
            return SignatureAlg.ECDSA_SHA256;
        }
        return bits <= 384 ? SignatureAlg.ECDSA_SHA384 : SignatureAlg.ECDSA_SHA512;
    }
}
