/*
 * Lists card terminals, reads the signature certificates held by the card in each terminal into
 * transfer objects, and looks up one certificate by serial number for a given card. Cards are
 * borrowed from the injected connection pool and, in getCertificates, handed back in finally
 * blocks. Parsed certificates go into a thread-safe map keyed by terminal name, an underscore and
 * the certificate serial. getCertificates fills that map and getECertificate reads it first. As a
 * Guice singleton, one instance and one cache serve all callers.
 */
package com.pelrafen.imza.service;

import com.pelrafen.imza.dto.Certificate;
import com.pelrafen.imza.dto.Terminal;
import com.pelrafen.imza.utils.ErrorCodeEnum;
import com.pelrafen.imza.utils.ImzaException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.util.StringUtil;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.BaseSmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartOp;

@Singleton
public class SmartCardService implements ISmartCardService {
    private static final Logger log = LogManager.getLogger(SmartCardService.class);
    /**
     * Keys look like "Reader0_12345". Nothing in this class removes entries, so a cached
     * certificate stays for the life of the instance.
     */
    private final ConcurrentMap<String, ECertificate> certificateCache;
    private final SmartCardConnectionPool connectionPool;

    @Inject
    public SmartCardService(SmartCardConnectionPool connectionPool) {
        this.certificateCache = new ConcurrentHashMap<>();
        this.connectionPool = connectionPool;
        log.info("SmartCardService initialized with SmartCardConnectionPool");
    }

    @Override
    public BaseSmartCard getSmartCard(final String aTerminalName) {
        // The constructor stores the pool as injected, so a null pool shows up here as
        // IllegalStateException rather than a NullPointerException later.
        if (connectionPool == null) {
            log.error("Connection pool not initialized. Cannot obtain smart card for terminal: {}", aTerminalName);
            throw new IllegalStateException("SmartCardConnectionPool is not initialized");
        }
        log.debug("Using connection pool for terminal: {}", aTerminalName);
        // Callers in this class give the card back through returnConnection, using the same
        // terminal name.
        return connectionPool.getConnection(aTerminalName);
    }

    @Override
    public List<String> getTerminalNames() {
        try {
            // An empty array raises ImzaException, but the catch below wraps it in
            // RuntimeException like any other failure, so callers only see ImzaException as the
            // cause.
            final String[] cardNames = SmartOp.getCardTerminals();
            if (cardNames.length == 0) {
                throw new ImzaException(ErrorCodeEnum.NO_TERMINAL_FOUND);
            }
            // Arrays.asList returns a fixed-size list backed by the array, so adding to or
            // removing from the result throws.
            return Arrays.asList(cardNames);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Certificate> getCertificates() {
        try {
            // getTerminalNames throws when no terminal is attached. An empty result therefore
            // means terminals exist but hold no signature certificates.
            final List<String> cardNames = getTerminalNames();
            final List<Certificate> result = new ArrayList<>();
            for (String name : cardNames) {
                // Get a smart card connection from the pool
                final BaseSmartCard bsc = getSmartCard(name);
                try {
                    final Terminal terminal = new Terminal();
                    terminal.setName(name);
                    // One Terminal object, carrying the card serial converted to text, is shared
                    // by every certificate read from this card.
                    terminal.setSerialNumber(StringUtil.toString(bsc.getSerial()));
                    final List<Certificate> certificates = getCertificates(bsc);
                    for (Certificate certificate : certificates) {
                        certificate.setTerminal(terminal);
                        result.add(certificate);
                        // Cache the certificate for future use
                        String cacheKey = name + "_" + certificate.getSerialNumber();
                        // Reads the raw certificate bytes from the card again and takes the entry
                        // at this DTO's position in the list. This depends on the card returning
                        // certificates in the same order as the earlier read.
                        ECertificate eCert = new ECertificate(bsc.getSignatureCertificates().get(certificates.indexOf(certificate)));
                        certificateCache.put(cacheKey, eCert);
                        log.debug("Cached certificate: {}", cacheKey);
                    }
                } finally {
                    // Return the smart card connection to the pool
                    if (connectionPool != null) {
                        connectionPool.returnConnection(name, bsc);
                    }
                }
            }
            return result;
        } catch (Exception e) { 
            log.error("Error getting certificates", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses each raw certificate into a Certificate DTO: it copies the serial, the DN strings,
     * the type flags, the algorithm and the version, then splits the issuer and subject DNs into
     * named parts.
     */
    private List<Certificate> getCertificates(final BaseSmartCard aSmartCard) {
        try {
            List<byte[]> certBytes = aSmartCard.getSignatureCertificates();
            List<Certificate> certs = new ArrayList<>();
            for (byte[] bs : certBytes) {
                ECertificate eCert = new ECertificate(bs);
                Certificate cert = new Certificate();
                cert.setSerialNumber(eCert.getSerialNumber().toString());
                cert.setSubjectFull(eCert.getSubject().stringValue());
                cert.setIssuerFull(eCert.getIssuer().stringValue());
                cert.setCaCertificate(eCert.isCACertificate());
                cert.setFinancialSealCertificate(eCert.isMaliMuhurCertificate());
                cert.setOcspSigningCertificate(eCert.isOCSPSigningCertificate());
                cert.setQualifiedCertificate(eCert.isQualifiedCertificate());
                cert.setSelfIssued(eCert.isSelfIssued());
                cert.setTimeStampingCertificate(eCert.isTimeStampingCertificate());
                cert.setSignatureAlgorithmName(eCert.asX509Certificate().getSigAlgName());
                cert.setVersion(eCert.getVersionStr());

                // Splits the DN on commas and keeps the text after the attribute prefix. For
                // example, " O=Example" is trimmed to "O=Example", and substring(2) gives
                // "Example". Each setter overwrites the last one, so when several parts match, the
                // last wins.
                String[] splitIssuer = cert.getIssuerFull().split(",");
                for (String x  : splitIssuer) {
                    if (x.contains("CN=")) {
                        cert.setIssuerCertificateName(x.trim().substring(3));
                    }

                    if (x.contains("OU=")) {
                        cert.setIssuerOwnerUnit(x.trim().substring(3));
                    }

                    if (x.contains("O=")) {
                        cert.setIssuerOwner(x.trim().substring(2));
                    }

                    if (x.contains("C=")) {
                        cert.setIssuerCountry(x.trim().substring(2));
                    }
                }

                String[] splitSubject = cert.getSubjectFull().split(",");
                for (String x : splitSubject) {
                    if (x.contains("CN=")) {
                        cert.setSubjectCertificateName(x.trim().substring(3));
                    }
                    if (x.contains("SERIALNUMBER=")) {
                        // "SERIALNUMBER=" is 13 characters long, so "SERIALNUMBER=12345" yields
                        // "12345".
                        cert.setSubjectSerialNumber(x.trim().substring(13));
                    }
                    if (x.contains("C=")) {
                        cert.setSubjectCountry(x.trim().substring(2));
                    }
                }

                certs.add(cert);
            }
            return certs;
        } catch (Exception e) {
            // Any parse failure aborts the whole list, not just the bad certificate.
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the terminal holding the given card by comparing card serials, then checks the cache
     * under that terminal's key. On a miss, it scans the card's signature certificates for the
     * serial and caches the match. The finally returns a borrowed card only while no match has
     * been found, so the matching card is not passed to returnConnection here. Throws
     * ImzaException when no certificate has the serial.
     */
    @Override
    public ECertificate getECertificate(final BaseSmartCard aBaseSmartCard, final BigInteger aCertSerial) {
        // To find the cache key, we need to know which terminal this smart card belongs to
        String terminalName = null;
        try {
            for (String name : getTerminalNames()) {
                BaseSmartCard tempCard = null;
                try {
                    tempCard = getSmartCard(name);
                    if (Arrays.equals(tempCard.getSerial(), aBaseSmartCard.getSerial())) {
                        terminalName = name;
                        break;
                    }
                } finally {
                    if (connectionPool != null && tempCard != null && terminalName == null) {
                        connectionPool.returnConnection(name, tempCard);
                    }
                }
            }
        } catch (Exception e) {
            // No terminals, or any error during the search, only logs a warning. terminalName
            // stays null, and the method falls back to reading the card without caching.
            log.warn("Could not determine terminal name for certificate lookup", e);
            // Continue without caching if we can't determine the terminal
        }

        if (terminalName != null) {
            // The BigInteger prints in decimal here, matching the getSerialNumber().toString() key
            // written by getCertificates.
            String cacheKey = terminalName + "_" + aCertSerial;
            ECertificate cachedCert = certificateCache.get(cacheKey);
            
            if (cachedCert != null) {
                log.debug("Using cached certificate: {}", cacheKey);
                return cachedCert;
            }
        }

        // If not in cache or we couldn't determine the terminal, retrieve from smart card
        ECertificate eCert = null;
        try {
            List<byte[]> eCerts = aBaseSmartCard.getSignatureCertificates();
            for (byte[] bs : eCerts) {
                ECertificate candidate = new ECertificate(bs);
                // BigInteger.equals compares numeric value, so a serial of 255 matches however it
                // was encoded.
                if (candidate.getSerialNumber().equals(aCertSerial)) {
                    eCert = candidate;
                    // Cache the certificate for future use if we know the terminal
                    if (terminalName != null) {
                        String cacheKey = terminalName + "_" + aCertSerial;
                        certificateCache.put(cacheKey, eCert);
                        log.debug("Cached certificate: {}", cacheKey);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            log.error("Error getting certificate with serial: {}", aCertSerial, e);
            throw new RuntimeException(e);
        }
        
        // Reached when the card holds no certificate with this serial. Unlike the errors above,
        // this ImzaException is thrown unwrapped.
        if (eCert == null) {
            log.error("Certificate not found with serial: {}", aCertSerial);
            throw new ImzaException(ErrorCodeEnum.NO_CERT_FOUND);
        }
        
        return eCert;
    }

    /**
     * Gets the smart card connection pool
     * @return The smart card connection pool or null if not initialized
     */
    public SmartCardConnectionPool getConnectionPool() {
        // XmlSignService uses this to hand a card back to the pool after signing.
        return connectionPool;
    }
}
