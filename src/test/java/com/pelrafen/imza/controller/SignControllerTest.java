/*
 * End-to-end tests of /sign against the shared program using the soft cards. Setup points
 * softcard.dir at the card folder and reads both certificate serials from /certificates. The PDF
 * test checks a detached CAdES signature with PDFBox and BouncyCastle. The XML test validates an
 * enveloping XML signature with the JDK's XML DSig API for both an RSA and an EC card. The other
 * tests check the error codes returned for a wrong PIN and for missing or wrong fields.
 */
package com.pelrafen.imza.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrafen.imza.TestApp;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SignControllerTest {
    private static String rsaSerial;
    private static String ecSerial;

    @BeforeAll
    static void startProgram() throws Exception {
        TestApp.start();
        // Set before the certificate listing, so the program sees the soft cards when it
        // enumerates terminals.
        System.setProperty("softcard.dir", TestApp.softCards().getPath());
        for (JsonNode certificate : new ObjectMapper().readTree(TestApp.get("/certificates").body())) {
            // Every certificate that is not on the EC card is taken as RSA. Because the RSA card
            // holds two, rsaSerial ends up as whichever one the listing returns last.
            if (certificate.at("/terminal/name").asText().equals(TestApp.EC_CARD)) {
                ecSerial = certificate.get("serialNumber").asText();
            } else {
                rsaSerial = certificate.get("serialNumber").asText();
            }
        }
    }

    @AfterAll
    static void clearSoftCards() {
        // Cleared so that tests in other classes that expect no terminal are not affected.
        System.clearProperty("softcard.dir");
    }

    @Test
    void signsPdfWithAVerifiableCadesSignature() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        HttpResponse<byte[]> response = sign(TestApp.RSA_CARD, TestApp.RSA_PIN, rsaSerial, "application/pdf", pdf.toByteArray());
        // On failure the response body is shown as the assertion message, which carries the
        // program's error.
        assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));

        byte[] signed = response.body();
        try (PDDocument document = Loader.loadPDF(signed)) {
            PDSignature signature = document.getLastSignatureDictionary();
            assertEquals("ETSI.CAdES.detached", signature.getSubFilter());
            // The signature is detached, so the signed bytes are taken from the PDF's byte ranges
            // and the Contents entry is parsed as a CMS ContentInfo.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)),
                    ContentInfo.getInstance(new ASN1InputStream(signature.getContents()).readObject()));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            // The certificate is picked by the signer's identifier, then its serial must equal the
            // one requested and it must verify the signature.
            X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            assertEquals(new BigInteger(rsaSerial), certificate.getSerialNumber());
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        }
    }

    @Test
    void signsTextAsXmlSignatureThatTheJdkValidates() throws Exception {
        byte[] content = "<belge>Merhaba & dünya</belge>".getBytes(StandardCharsets.UTF_8);
        // Each row holds terminal, PIN, serial and mimeType. The same bytes are signed once by RSA
        // as text/plain and once by EC as application/xml.
        for (String[] card : new String[][] {{TestApp.RSA_CARD, TestApp.RSA_PIN, rsaSerial, "text/plain"},
                {TestApp.EC_CARD, TestApp.EC_PIN, ecSerial, "application/xml"}}) {
            HttpResponse<byte[]> response = sign(card[0], card[1], card[2], card[3], content);
            assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body()));
            Element signatureElement = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            DOMValidateContext context = new DOMValidateContext(new KeyInfoCertificate(), signatureElement);
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            assertTrue(signature.validate(context), card[0]);
            Element object = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Object").item(0);
            // The ampersand must come back unchanged as text, so the content was embedded as
            // escaped text, and the Object's MimeType echoes the request's mimeType.
            assertEquals("<belge>Merhaba & dünya</belge>", object.getTextContent());
            assertEquals(card[3], object.getAttribute("MimeType"));
        }
    }

    @Test
    void wrongPinAnswersInvalidPin() throws Exception {
        // A one-byte body is enough, because the PIN fails before the content matters.
        HttpResponse<byte[]> response = sign(TestApp.EC_CARD, "000000", ecSerial, "text/plain", new byte[] {1});
        assertEquals(500, response.statusCode());
        assertEquals("ERA-012", code(response));
    }

    @Test
    void missingOrWrongFieldsAnswerTheirCodes() throws Exception {
        // Each call breaks one input: no certSerial gives ERA-004, no terminal ERA-005, no PIN
        // ERA-003, an unsupported image/png ERA-007, and a serial that is on no card ERA-011.
        assertEquals("ERA-004", code(sign(TestApp.RSA_CARD, TestApp.RSA_PIN, null, "text/plain", new byte[] {1})));
        assertEquals("ERA-005", code(sign(null, TestApp.RSA_PIN, rsaSerial, "text/plain", new byte[] {1})));
        assertEquals("ERA-003", code(sign(TestApp.RSA_CARD, null, rsaSerial, "text/plain", new byte[] {1})));
        assertEquals("ERA-007", code(sign(TestApp.RSA_CARD, TestApp.RSA_PIN, rsaSerial, "image/png", new byte[] {1})));
        assertEquals("ERA-011", code(sign(TestApp.RSA_CARD, TestApp.RSA_PIN, "42", "text/plain", new byte[] {1})));
    }

    private static HttpResponse<byte[]> sign(String terminal, String pin, String serial, String mimeType, byte[] file) throws Exception {
        // Null arguments leave their field out of the form entirely instead of sending it empty.
        Map<String, String> fields = new HashMap<>();
        putIfSet(fields, "terminal", terminal);
        putIfSet(fields, "pin", pin);
        putIfSet(fields, "certSerial", serial);
        putIfSet(fields, "mimeType", mimeType);
        return TestApp.postMultipart("/sign", fields, file);
    }

    private static void putIfSet(Map<String, String> fields, String name, String value) {
        if (value != null) {
            fields.put(name, value);
        }
    }

    private static String code(HttpResponse<byte[]> response) throws Exception {
        // Error responses carry a JSON body with a code field.
        return new ObjectMapper().readTree(response.body()).get("code").asText();
    }

    /** Takes the key from the certificate in the signature's own KeyInfo. */
    private static class KeyInfoCertificate extends KeySelector {
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
            // Uses the first X509Certificate in any X509Data of the signature's KeyInfo, and
            // throws if there is none. Validation thus checks the signature only against its own
            // embedded certificate.
            X509Certificate certificate = keyInfo.getContent().stream().filter(X509Data.class::isInstance)
                    .flatMap(data -> ((X509Data) data).getContent().stream())
                    .filter(X509Certificate.class::isInstance).map(X509Certificate.class::cast)
                    .findFirst().orElseThrow();
            Key key = certificate.getPublicKey();
            return () -> key;
        }
    }
}
