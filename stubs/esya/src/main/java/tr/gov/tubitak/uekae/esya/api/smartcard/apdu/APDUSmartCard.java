/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard.apdu;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.smartcardio.CardTerminal;

import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.BaseSmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

/** APDU access needs a PC/SC reader, which soft cards lack: they go the PKCS#11 way. */
public class APDUSmartCard implements BaseSmartCard {
    private static final String UNSUPPORTED = "APDU erişimi bir PC/SC kart okuyucu ister; yazılım kartları P11 ile açılır";

    public static boolean isSupported(String terminal) {
        return false;
    }

    public void openSession(CardTerminal terminal) throws SmartCardException {
        throw new SmartCardException(UNSUPPORTED);
    }

    @Override
    public boolean isSessionActive() {
        return false;
    }

    @Override
    public byte[] getSerial() throws SmartCardException {
        throw new SmartCardException(UNSUPPORTED);
    }

    @Override
    public List<byte[]> getSignatureCertificates() throws SmartCardException {
        throw new SmartCardException(UNSUPPORTED);
    }

    @Override
    public void login(String pin) throws SmartCardException {
        throw new SmartCardException(UNSUPPORTED);
    }

    @Override
    public BaseSigner getSigner(X509Certificate certificate, String algorithm) throws SmartCardException {
        throw new SmartCardException(UNSUPPORTED);
    }

    @Override
    public void closeSession() throws SmartCardException {
        throw new SmartCardException(UNSUPPORTED);
    }
}
