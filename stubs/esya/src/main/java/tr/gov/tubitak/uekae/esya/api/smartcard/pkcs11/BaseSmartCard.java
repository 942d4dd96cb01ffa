/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.security.cert.X509Certificate;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

/** A session with a card. */
public interface BaseSmartCard {
    boolean isSessionActive();

    byte[] getSerial() throws SmartCardException;

    /** The DER bytes of the card's signature certificates. */
    List<byte[]> getSignatureCertificates() throws SmartCardException;

    void login(String pin) throws SmartCardException;

    BaseSigner getSigner(X509Certificate certificate, String algorithm) throws SmartCardException;

    void closeSession() throws SmartCardException;
}
