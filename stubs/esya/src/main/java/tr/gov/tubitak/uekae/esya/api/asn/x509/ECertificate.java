/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.asn.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

/** An X.509 certificate, over the JDK's parser. */
public class ECertificate {
    private static final String QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";
    private static final String EKU_TIME_STAMPING = "1.3.6.1.5.5.7.3.8";
    private static final String EKU_OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

    private final X509Certificate certificate;

    public ECertificate(byte[] encoded) {
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Sertifika çözümlenemedi: " + e.getMessage(), e);
        }
    }

    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    public EName getSubject() {
        return new EName(certificate.getSubjectX500Principal());
    }

    public EName getIssuer() {
        return new EName(certificate.getIssuerX500Principal());
    }

    public boolean isCACertificate() {
        return certificate.getBasicConstraints() != -1;
    }

    /** True when the issuer's name names Mali Mühür (the financial seal). */
    public boolean isMaliMuhurCertificate() {
        String issuer = getIssuer().stringValue().toLowerCase(new Locale("tr")).replace('ı', 'i');
        return issuer.contains("mali mühür") || issuer.contains("mali muhur");
    }

    public boolean isOCSPSigningCertificate() {
        return hasExtendedKeyUsage(EKU_OCSP_SIGNING);
    }

    public boolean isQualifiedCertificate() {
        return certificate.getExtensionValue(QC_STATEMENTS) != null;
    }

    public boolean isSelfIssued() {
        return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
    }

    public boolean isTimeStampingCertificate() {
        return hasExtendedKeyUsage(EKU_TIME_STAMPING);
    }

    public X509Certificate asX509Certificate() {
        return certificate;
    }

    public String getVersionStr() {
        return "v" + certificate.getVersion();
    }

    private boolean hasExtendedKeyUsage(String oid) {
        try {
            List<String> usages = certificate.getExtendedKeyUsage();
            return usages != null && usages.contains(oid);
        } catch (CertificateParsingException e) {
            return false;
        }
    }
}
