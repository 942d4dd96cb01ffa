/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.crypto.alg;

public final class SignatureAlg {
    public static final SignatureAlg ECDSA_SHA256 = new SignatureAlg("SHA256withECDSA");
    public static final SignatureAlg ECDSA_SHA384 = new SignatureAlg("SHA384withECDSA");
    public static final SignatureAlg ECDSA_SHA512 = new SignatureAlg("SHA512withECDSA");

    private final String name;

    private SignatureAlg(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
