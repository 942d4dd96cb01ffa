/*
 * Signs a document read from a stream with a key on a smart card and writes an enveloping XML
 * signature to another stream. sign borrows a card through ISmartCardService and resolves the
 * certificate by serial. It then gets a PIN-authenticated signer from getSignerBase that matches
 * the key type, embeds the content as a signature object referenced by id, and signs and writes.
 * Afterwards the card goes back to the pool when the service is the concrete SmartCardService.
 * Each call builds its own Context from the configured XML-signature config file.
 */
package com.pelrafen.imza.service;

import com.pelrafen.imza.config.IConfigManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.crypto.Algorithms;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.SignatureAlg;
import tr.gov.tubitak.uekae.esya.api.crypto.util.ECUtil;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.BaseSmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.LoginException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.XMLSignature;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.config.Config;

/**
 * Provides methods to sign XML documents using a smart card.
 */
@Singleton
public class XmlSignService implements IXmlSignService {
    private static final Logger log = LogManager.getLogger(XmlSignService.class);
    private final ISmartCardService smartCardService;
    private final IConfigManager configManager;

    @Inject
    public XmlSignService(IConfigManager configManager, ISmartCardService smartCardService) {
        this.smartCardService = smartCardService;
        this.configManager = configManager;
    }

    /**
     * Creates a new Context.
     */
    private Context createContext() {
        final Context context = new Context();
        // A new Config is built from the file path on every call, so signings never share a
        // Context.
        final Config config = new Config(configManager.getXmlsignatureConfigFile().getAbsolutePath());
        context.setConfig(config);
        return context;
    }

    @Override
    @SuppressWarnings("java:S2095")
    public void sign(final InputStream input, final OutputStream output, final String aTerminalName,
                     final BigInteger aCertSerial, final String aPinCode, final String aMimeType, final String aEncoding) {
        BaseSmartCard bsc = null;
        // The close shields let try-with-resources close the wrappers without closing the caller's
        // streams, which remain the caller's to close.
        try (final CloseShieldInputStream bufferedInput = CloseShieldInputStream.wrap(input);
             final CloseShieldOutputStream bufferedOutput = CloseShieldOutputStream.wrap(output)) {
            final Context context = createContext();
            
            // Get smart card and certificate
            log.debug("Getting smart card for terminal: {}", aTerminalName);
            bsc = smartCardService.getSmartCard(aTerminalName);
            
            log.debug("Getting certificate with serial: {}", aCertSerial);
            final ECertificate eCertificate = smartCardService.getECertificate(bsc, aCertSerial);
            
            log.debug("Creating signer for certificate");
            // The PIN login happens here, before any input is read, so a wrong PIN fails without
            // consuming the input stream.
            final BaseSigner signer = getSignerBase(bsc, aPinCode, eCertificate.asX509Certificate());
            
            // Create XML signature
            log.debug("Creating XML signature");
            final XMLSignature signature = new XMLSignature(context);
            
            // Read XML content and add object
            log.debug("Reading XML content");
            // The whole document is held in memory as one byte array.
            final byte[] xmlContent = IOUtils.toByteArray(bufferedInput);
            
            // Add signed data object
            log.debug("Adding object to signature");
            // addObject returns the id of the embedded object. The "#" + id reference makes the
            // signature cover that object, and the three nulls leave the other reference
            // parameters unset.
            final String objectId = signature.addObject(xmlContent, aMimeType, aEncoding);
            signature.getSignedInfo().addReference("#" + objectId, null, null, null);
            
            log.debug("Adding key info to signature");
            // Places the signing certificate in the signature's KeyInfo.
            signature.addKeyInfo(eCertificate);
            
            // Sign the document
            log.debug("Signing XML document");
            signature.sign(signer);
            
            // Write the signed document to output stream
            log.debug("Writing signed XML document");
            signature.write(bufferedOutput);
            // The shield's close does not reach the caller's stream, so this flush pushes the
            // written bytes through.
            bufferedOutput.flush();
        } catch (Exception e) {
            log.error("Error during XML signing", e);
            throw new RuntimeException(e);
        } finally {
            // Return the smart card connection to the pool instead of closing it
            try {
                // The card goes back only when its session is still active and the service is a
                // SmartCardService with a pool. Errors here are logged, not thrown, so they never
                // replace an exception from signing.
                if (bsc != null && bsc.isSessionActive() && 
                        smartCardService instanceof SmartCardService && 
                        ((SmartCardService) smartCardService).getConnectionPool() != null) {
                    ((SmartCardService) smartCardService).getConnectionPool().returnConnection(aTerminalName, bsc);
                    log.debug("Returned smart card connection to pool for terminal: {}", aTerminalName);
                }
            } catch (Exception e) {
                log.error("Error closing smart card session", e);
            }
        }
    }


    /**
     * Logs into the card with the PIN and returns a signer for the certificate's key. RSA keys get
     * SHA-256 with RSA, EC keys get the algorithm the library picks for the certificate, and any
     * other key type raises SmartCardException. The method is synchronized on this singleton, so
     * only one thread at a time logs in and builds a signer.
     */
    public synchronized BaseSigner getSignerBase(final BaseSmartCard bsc, final String aCardPIN, final X509Certificate aCert) 
            throws SmartCardException, LoginException {
        bsc.login(aCardPIN);
        final String algorithmType = aCert.getPublicKey().getAlgorithm();
        
        if (algorithmType.equals("RSA")) {
            return bsc.getSigner(aCert, Algorithms.SIGNATURE_RSA_SHA256);
        } 
        if (algorithmType.equals("EC")) {
            try {
                final SignatureAlg signatureAlg = ECUtil.getConvenientECSignatureAlgForECCertificate(new ECertificate(aCert.getEncoded()));
                return bsc.getSigner(aCert, signatureAlg.getName());
            } catch (Exception e) {
                throw new SmartCardException(e);
            }
        } else {
            throw new SmartCardException("Unknown algorithm type: " + algorithmType);
        }
    }
}
