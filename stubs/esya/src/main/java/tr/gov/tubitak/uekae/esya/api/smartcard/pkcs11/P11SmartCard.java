/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

/**
 * A session with a soft card: a PKCS#12 file whose certificates are stored unencrypted, so they
 * are read without the PIN, and whose private keys open only with the PIN (the store's password).
 */
public class P11SmartCard implements BaseSmartCard {
    private final CardType cardType;
    private File cardFile;
    private char[] pin;

    public P11SmartCard(CardType cardType) {
        this.cardType = cardType;
    }

    /**
     * In this stub the slot is an index into SmartOp's sorted list of soft-card files. In ESYA it
     * is a PKCS#11 slot ID, and P11SmartCard opens a session on a token through a PKCS#11 library.
     */
    public void openSession(long slot) throws SmartCardException {
        List<File> cards = SmartOp.softCards();
        if (slot < 0 || slot >= cards.size()) {
            throw new SmartCardException("Slot bulunamadı: " + slot + " (" + cardType + ")");
        }
        cardFile = cards.get((int) slot);
        pin = null;
    }

    @Override
    public boolean isSessionActive() {
        return cardFile != null;
    }

    /** The first 8 bytes of the SHA-256 of the card's file; throws once the file is gone. */
    @Override
    public byte[] getSerial() throws SmartCardException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(activeCard().toPath()));
            return Arrays.copyOf(digest, 8);
        } catch (IOException | GeneralSecurityException e) {
            throw new SmartCardException("Kart okunamadı: " + e.getMessage(), e);
        }
    }

    @Override
    public List<byte[]> getSignatureCertificates() throws SmartCardException {
        try {
            KeyStore store = load(null);
            List<byte[]> certificates = new ArrayList<>();
            for (String alias : sortedAliases(store)) {
                if (store.isKeyEntry(alias) && store.getCertificate(alias) != null) {
                    certificates.add(store.getCertificate(alias).getEncoded());
                }
            }
            return certificates;
        } catch (IOException | GeneralSecurityException e) {
            throw new SmartCardException("Sertifikalar okunamadı: " + e.getMessage(), e);
        }
    }

    /** Checks the PIN against the card on every call. */
    @Override
    public void login(String aPin) throws SmartCardException {
        char[] candidate = aPin == null ? new char[0] : aPin.toCharArray();
        try {
            load(candidate);
        } catch (FileNotFoundException e) {
            throw new SmartCardException(e);
        } catch (IOException e) {
            pin = null;
            throw new LoginException("Hatalı PIN", e);
        } catch (GeneralSecurityException e) {
            throw new SmartCardException(e);
        }
        pin = candidate;
    }

    @Override
    public BaseSigner getSigner(X509Certificate certificate, String algorithm) throws SmartCardException {
        if (pin == null) {
            throw new SmartCardException("Önce PIN ile giriş yapılmalı");
        }
        try {
            KeyStore store = load(pin);
            String alias = store.getCertificateAlias(certificate);
            if (alias == null || !store.isKeyEntry(alias)) {
                throw new SmartCardException("Kartta bu sertifikanın anahtarı yok: " + certificate.getSerialNumber());
            }
            // In this stub the private key is read from the file into memory, and a JCA Signature
            // signs with it. In ESYA a token's key stays on the card, and the token does the
            // signing.
            PrivateKey key = (PrivateKey) store.getKey(alias, pin);
            return new BaseSigner() {
                @Override
                public String getAlgorithm() {
                    return algorithm;
                }

                @Override
                public byte[] sign(byte[] data) throws GeneralSecurityException {
                    Signature signature = Signature.getInstance(algorithm);
                    signature.initSign(key);
                    signature.update(data);
                    return signature.sign();
                }
            };
        } catch (IOException | GeneralSecurityException e) {
            throw new SmartCardException(e);
        }
    }

    /**
     * This only clears the file and the PIN. There is no PKCS#11 session to close, unlike in ESYA.
     */
    @Override
    public void closeSession() {
        cardFile = null;
        pin = null;
    }

    private File activeCard() throws SmartCardException {
        if (cardFile == null) {
            throw new SmartCardException("Oturum açık değil");
        }
        return cardFile;
    }

    private KeyStore load(char[] password) throws SmartCardException, IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(activeCard())) {
            store.load(in, password);
        }
        return store;
    }

    private static List<String> sortedAliases(KeyStore store) throws GeneralSecurityException {
        List<String> aliases = Collections.list(store.aliases());
        Collections.sort(aliases);
        return aliases;
    }
}
