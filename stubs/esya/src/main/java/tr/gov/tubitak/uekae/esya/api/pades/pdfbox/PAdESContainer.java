/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.pades.pdfbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.signature.Signature;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureContainer;

/**
 * A PDF read with PDFBox. Each signature is added in an incremental update, SubFilter
 * ETSI.CAdES.detached, its CMS built with BouncyCastle around the card's signer.
 */
public class PAdESContainer implements SignatureContainer {
    private static final COSName SUB_FILTER_CADES_DETACHED = COSName.getPDFName("ETSI.CAdES.detached");

    private final PAdESContext context;
    private byte[] pdf;

    public PAdESContainer(byte[] pdf, PAdESContext context) throws IOException {
        // Bozuk ya da PDF olmayan içerik burada reddedilir
        Loader.loadPDF(pdf).close();
        this.pdf = pdf;
        this.context = context;
    }

    @Override
    public Signature createSignature(ECertificate certificate) {
        return new PAdESSignature(certificate.asX509Certificate());
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(pdf);
    }

    private class PAdESSignature implements Signature {
        private final X509Certificate certificate;
        private Calendar signingTime = Calendar.getInstance();

        PAdESSignature(X509Certificate certificate) {
            this.certificate = certificate;
        }

        @Override
        public void setSigningTime(Calendar time) {
            signingTime = time;
        }

        @Override
        public void sign(BaseSigner signer) throws IOException {
            try (PDDocument document = Loader.loadPDF(pdf)) {
                PDSignature signature = new PDSignature();
                signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                signature.setSubFilter(SUB_FILTER_CADES_DETACHED);
                signature.setSignDate(signingTime);
                document.addSignature(signature, content -> cms(content.readAllBytes(), signer));
                ByteArrayOutputStream signed = new ByteArrayOutputStream();
                document.saveIncremental(signed);
                pdf = signed.toByteArray();
            }
        }

        private byte[] cms(byte[] content, BaseSigner signer) throws IOException {
            try {
                CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().build()).build(contentSigner(signer), certificate));
                generator.addCertificates(new JcaCertStore(List.of(certificate)));
                return generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
            } catch (Exception e) {
                throw new IOException("CMS imzası oluşturulamadı: " + e.getMessage(), e);
            }
        }
    }

    private static ContentSigner contentSigner(BaseSigner signer) {
        AlgorithmIdentifier algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find(signer.getAlgorithm());
        ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithm;
            }

            @Override
            public OutputStream getOutputStream() {
                return toBeSigned;
            }

            @Override
            public byte[] getSignature() {
                try {
                    return signer.sign(toBeSigned.toByteArray());
                } catch (Exception e) {
                    throw new IllegalStateException("Kart imzalayamadı: " + e.getMessage(), e);
                }
            }
        };
    }
}
