/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.common.crypto;

/** İmza algoritması adları (JCA adlarıyla). */
public final class Algorithms {
    public static final String SIGNATURE_RSA_SHA256 = "SHA256withRSA";

    private Algorithms() {
    }
}
