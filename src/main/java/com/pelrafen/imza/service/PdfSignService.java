/*
 * Produces a PAdES signature on a PDF with a certificate held on a smart card. sign reads the
 * input into a signature container and fetches the card and the certificate from the smart card
 * service. It then logs in with the PIN to get a signer, signs with the current time and writes
 * the result to the output stream. Any failure is logged and rethrown unchecked. The finally block
 * hands an active card session back to the connection pool when the service is a SmartCardService
 * that has one.
 */
package com.pelrafen.imza.service;

import com.pelrafen.imza.config.IConfigManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.crypto.Algorithms;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.SignatureAlg;
import tr.gov.tubitak.uekae.esya.api.crypto.util.ECUtil;
import tr.gov.tubitak.uekae.esya.api.pades.pdfbox.PAdESContext;
import tr.gov.tubitak.uekae.esya.api.signature.Signature;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureContainer;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureFactory;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureFormat;
import tr.gov.tubitak.uekae.esya.api.signature.config.Config;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.BaseSmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.LoginException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

@Singleton
public class PdfSignService implements IPdfSignService {

    private static final Logger log = LogManager.getLogger(PdfSignService.class);

    private final ISmartCardService smartCardService;
    private final IConfigManager configManager;

    @Inject
    public PdfSignService(IConfigManager configManager, ISmartCardService smartCardService) {
        this.smartCardService = smartCardService;
        this.configManager = configManager;

    }

    /**
     * Builds a new context for each call, loading the signature settings from the absolute path of
     * the configured file.
     */
    private PAdESContext createContext() {
        PAdESContext context = new PAdESContext();
        Config config = new Config(configManager.getSignatureConfigFile().getAbsolutePath());
        context.setConfig(config);
        return context;
    }

    @Override
    public void sign(InputStream aPdf, OutputStream aSignedPdf, String aTerminalName, BigInteger aCertSerial, String aPinCode) {
        // Declared outside the try so the finally block can still return the card when a later
        // step fails.
        BaseSmartCard bsc = null;
        // The close shields let try-with-resources close the wrappers without closing the caller's
        // streams, which stay the caller's to close.
        try (CloseShieldInputStream bufferedPdf = CloseShieldInputStream.wrap(aPdf);
                CloseShieldOutputStream bufferedSignedPdf = CloseShieldOutputStream.wrap(aSignedPdf)) {
            log.debug("Reading signature container for PDF signing");
            SignatureContainer signatureContainer = SignatureFactory.readContainer(
                    SignatureFormat.PAdES, bufferedPdf, createContext());

            log.debug("Getting smart card for terminal: {}", aTerminalName);
            bsc = smartCardService.getSmartCard(aTerminalName);

            log.debug("Getting certificate with serial: {}", aCertSerial);
            ECertificate eCertificate = smartCardService.getECertificate(bsc, aCertSerial);

            log.debug("Creating signer for certificate");
            // The PIN login happens here, before the signature object is created, so a wrong PIN
            // or unsupported key type fails the whole call.
            BaseSigner signer = getSignerBase(bsc, aPinCode, eCertificate.asX509Certificate());

            log.debug("Creating signature");
            Signature signature = signatureContainer.createSignature(eCertificate);

            signature.setSigningTime(Calendar.getInstance());
            log.debug("Signing document");
            signature.sign(signer);

            log.debug("Writing signed document");
            signatureContainer.write(bufferedSignedPdf);
            // Flushing pushes buffered bytes to the caller's stream, because closing the shield
            // does not close or flush it.
            bufferedSignedPdf.flush();
        } catch (Exception e) {
            log.error("Error during PDF signing", e);
            // Wrapping in RuntimeException keeps the interface method free of checked exceptions;
            // the original error is available through getCause.
            throw new RuntimeException(e);
        } finally {
            try {
                // Only an active session is handed back, and only when the injected service is the
                // concrete SmartCardService with a non-null pool. Errors here are logged and never
                // replace the signing result or its exception.
                if (bsc != null && bsc.isSessionActive())
                    if (smartCardService instanceof SmartCardService)
                        if (((SmartCardService) smartCardService).getConnectionPool() != null) {
                            ((SmartCardService) smartCardService).getConnectionPool().returnConnection(aTerminalName, bsc);
                            log.debug("Returned smart card connection to pool for terminal: {}", aTerminalName);
                        }
            } catch (Exception e) {
                log.error("Error closing smart card session", e);
            }
        }
    }

    /**
     * Synchronized on this singleton, so logins and signer creation run one at a time across all
     * terminals. RSA keys get RSA with SHA-256. For EC keys, ECUtil picks the algorithm after the
     * certificate is re-encoded as an ECertificate. Errors there, and any other key type, raise
     * SmartCardException.
     */
    public synchronized BaseSigner getSignerBase(BaseSmartCard bsc, String aCardPIN, X509Certificate aCert) throws SmartCardException, LoginException {
        bsc.login(aCardPIN);

        String algorithmType = aCert.getPublicKey().getAlgorithm();
        if (algorithmType.equals("RSA")) {
            return bsc.getSigner(aCert, Algorithms.SIGNATURE_RSA_SHA256);
        } else if (algorithmType.equals("EC")) {
            try {
                SignatureAlg signatureAlg = ECUtil.getConvenientECSignatureAlgForECCertificate(new ECertificate(aCert.getEncoded()));
                return bsc.getSigner(aCert, signatureAlg.getName());
            } catch (Exception e) {
                throw new SmartCardException(e);
            }
        } else {
            throw new SmartCardException("Unknown algorithm type: " + algorithmType);
        }
    }
}
