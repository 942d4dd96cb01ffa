/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

/** The kind of card. The stand-in knows one: a soft card, a PKCS#12 file. */
public enum CardType {
    SOFT_CARD
}
