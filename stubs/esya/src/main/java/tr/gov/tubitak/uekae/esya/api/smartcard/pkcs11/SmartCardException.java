/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

public class SmartCardException extends Exception {
    public SmartCardException(String message) {
        super(message);
    }

    public SmartCardException(Throwable cause) {
        super(cause);
    }

    public SmartCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
