/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

/** Thrown by login when the card refuses the PIN. */
public class LoginException extends SmartCardException {
    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
