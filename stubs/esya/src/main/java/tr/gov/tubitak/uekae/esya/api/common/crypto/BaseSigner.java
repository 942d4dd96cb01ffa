/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.common.crypto;

/** Signs bytes with a key that stays on the card. */
public interface BaseSigner {
    /** The JCA name of the algorithm, e.g. SHA256withRSA or SHA256withECDSA (DER signature). */
    String getAlgorithm();

    byte[] sign(byte[] data) throws Exception;
}
