/*
 * Tests of the /certificates listing. With softcard.dir set, it must report all three soft-card
 * certificates with their parsed subject, issuer and flag fields. Without it, the answer is
 * ERA-002.
 */
package com.pelrafen.imza.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrafen.imza.TestApp;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmartCardControllerTest {

    @BeforeAll
    static void startProgram() throws Exception {
        TestApp.start();
        // Cards are built once here, but the property that exposes them is set only inside the
        // test that needs them.
        TestApp.softCards();
    }

    @AfterEach
    void clearSoftCards() {
        // Clearing after each test means the no-terminal test sees no cards whatever order the
        // tests run in.
        System.clearProperty("softcard.dir");
    }

    @Test
    void listsEveryCertificateOfEveryCard() throws Exception {
        System.setProperty("softcard.dir", TestApp.softCards().getPath());
        HttpResponse<byte[]> response = TestApp.get("/certificates");
        assertEquals(200, response.statusCode());
        List<JsonNode> certificates = StreamSupport.stream(new ObjectMapper().readTree(response.body()).spliterator(), false)
                .collect(Collectors.toList());
        // Two certificates on the RSA card plus one on the EC card.
        assertEquals(3, certificates.size());

        List<JsonNode> rsa = certificates.stream()
                .filter(c -> c.at("/terminal/name").asText().equals(TestApp.RSA_CARD)).collect(Collectors.toList());
        assertEquals(2, rsa.size());
        // Both RSA certificates share one terminal serial but have distinct certificate serials.
        assertEquals(rsa.get(0).at("/terminal/serialNumber"), rsa.get(1).at("/terminal/serialNumber"));
        assertNotEquals(rsa.get(0).get("serialNumber"), rsa.get(1).get("serialNumber"));
        // Only the second RSA certificate has an OU, so the one with a non-null issuerOwnerUnit is
        // that one.
        JsonNode withUnit = rsa.stream().filter(c -> !c.get("issuerOwnerUnit").isNull()).findFirst().orElseThrow();
        assertEquals("Ayşe Yılmaz", withUnit.get("subjectCertificateName").asText());
        assertEquals("12345678901", withUnit.get("subjectSerialNumber").asText());
        assertEquals("TR", withUnit.get("subjectCountry").asText());
        assertEquals("Kaşe", withUnit.get("issuerOwnerUnit").asText());
        assertEquals("Pelrafen", withUnit.get("issuerOwner").asText());
        assertEquals("SHA256withRSA", withUnit.get("signatureAlgorithmName").asText());
        assertEquals("v3", withUnit.get("version").asText());
        assertTrue(withUnit.get("selfIssued").asBoolean());
        assertFalse(withUnit.get("caCertificate").asBoolean());
        assertFalse(withUnit.get("financialSealCertificate").asBoolean());

        JsonNode ec = certificates.stream()
                .filter(c -> c.at("/terminal/name").asText().equals(TestApp.EC_CARD)).findFirst().orElseThrow();
        // The EC card must report its own terminal serial, different from the RSA card's.
        assertNotEquals(rsa.get(0).at("/terminal/serialNumber"), ec.at("/terminal/serialNumber"));
        assertEquals("SHA256withECDSA", ec.get("signatureAlgorithmName").asText());
        assertTrue(ec.get("financialSealCertificate").asBoolean());
        assertFalse(ec.get("qualifiedCertificate").asBoolean());
    }

    @Test
    void noTerminalAnswersNoCertificateFound() throws Exception {
        // No softcard.dir is set here, so no terminal is found and the program answers 500 with
        // ERA-002.
        HttpResponse<byte[]> response = TestApp.get("/certificates");
        assertEquals(500, response.statusCode());
        assertEquals("ERA-002", new ObjectMapper().readTree(response.body()).get("code").asText());
    }
}
