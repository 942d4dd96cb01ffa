/*
 * Starts the application once for the class and checks what it leaves behind and what it serves:
 * config files under the user's home with absolute paths written into them, a log file, the status
 * page, the echo endpoint, the API docs and their script bundle, zipped logs, and the origin check
 * on browser calls. All tests share that single start, and the origin test calls the fixed address
 * localhost:7575 directly. Each test only reads files or sends requests, so the tests do not
 * depend on one another's order.
 */
package com.pelrafen.imza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrafen.imza.TestApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppServerTest {
    /**
     * Read once when the class loads, before the application starts; every expected path below is
     * built from it.
     */
    private static final String HOME = System.getProperty("user.home");

    @BeforeAll
    static void startProgram() throws Exception {
        // Runs once for the whole class, so every test sees the same running application.
        TestApp.start();
    }

    @Test
    void startWritesConfigFilesWithPathsFilledIn() throws Exception {
        File configDir = new File(HOME, "signatory/config");
        String policy = Files.readString(new File(configDir, "certval-policy.xml").toPath());
        // The policy must name the certificate store by its full absolute path under home; passing
        // the whole file as the message shows its text when the check fails.
        assertTrue(policy.contains(new File(HOME, ".sertifikadeposu/SertifikaDeposu.svt").getAbsolutePath()), policy);
        // Both signature configs must point at both policy files by absolute path.
        for (String name : List.of("esya-signature-config.xml", "xmlsignature-config.xml")) {
            String xml = Files.readString(new File(configDir, name).toPath());
            assertTrue(xml.contains(new File(configDir, "certval-policy.xml").getAbsolutePath()), xml);
            assertTrue(xml.contains(new File(configDir, "certval-policy-malimuhur.xml").getAbsolutePath()), xml);
        }
        // Logging must already have created app.log by the time start returns.
        assertTrue(new File(HOME, "signatory/logs/app.log").isFile());
    }

    @Test
    void statusPageShowsTheRealDirectories() throws Exception {
        HttpResponse<byte[]> response = TestApp.get("/");
        String page = new String(response.body(), StandardCharsets.UTF_8);
        assertEquals(200, response.statusCode());
        assertTrue(page.contains(new File(HOME, "signatory/config").getAbsolutePath()), page);
        // Unlike the line above, this expects the literal text home + "/signatory/logs", so it
        // passes only where the page shows the path with forward slashes.
        assertTrue(page.contains(HOME + "/signatory/logs"), page);
        // Some element on the page must have exactly true as its whole text.
        assertTrue(page.contains(">true<"), page);
    }

    @Test
    void echoTellsThatTheAgentRuns() throws Exception {
        HttpResponse<byte[]> response = TestApp.get("/echo");
        assertEquals(200, response.statusCode());
        String body = new String(response.body(), StandardCharsets.UTF_8);
        // Both fragments are matched literally, so the JSON must have no spaces around its colons.
        assertTrue(body.contains("\"status\":\"running\"") && body.contains("\"version\":\"dev\""), body);
    }

    @Test
    void apiDocsRenderFromBundledFiles() throws Exception {
        String spec = new String(TestApp.get("/swagger.json").body(), StandardCharsets.UTF_8);
        for (String path : List.of("\"/echo\"", "\"/certificates\"", "\"/sign\"", "\"/logs\"")) {
            assertTrue(spec.contains(path), path);
        }
        String docs = new String(TestApp.get("/docs").body(), StandardCharsets.UTF_8);
        // With (?s) the dots also cross line breaks, and the greedy leading .* makes the capture
        // the src of the last script tag; if no tag matches, replaceAll leaves the whole page in
        // script.
        String script = docs.replaceAll("(?s).*<script src=\"([^\"]+)\".*", "$1");
        assertTrue(docs.contains("spec-url=\"/swagger.json\""), docs);
        HttpResponse<byte[]> bundle = TestApp.get(script);
        assertEquals(200, bundle.statusCode(), script);
        // More than 100,000 bytes shows that a real bundle came back, not a short error or an
        // empty body.
        assertTrue(bundle.body().length > 100_000);
    }

    @Test
    void logsDownloadAsZips() throws Exception {
        HttpResponse<byte[]> today = TestApp.get("/logs");
        assertEquals(200, today.statusCode());
        // Entry names must be bare file names; the second zipEntries call only builds the failure
        // message.
        assertTrue(zipEntries(today.body()).containsAll(List.of("app.log", "performance.log")), zipEntries(today.body()).toString());

        HttpResponse<byte[]> all = TestApp.get("/download-logs");
        assertEquals(200, all.statusCode());
        assertTrue(zipEntries(all.body()).contains("app.log"));
    }

    @Test
    void onlyTheAgentsOwnOriginMayCallItFromABrowser() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        // A POST with a foreign Origin must get 403 even though its body is empty, so the origin
        // check has to answer before any handling that would reject the missing body.
        HttpResponse<String> foreign = client.send(HttpRequest.newBuilder(URI.create("http://localhost:7575/sign"))
                .header("Origin", "https://baska.example").POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(403, foreign.statusCode(), foreign.body());
        // A refused request must not carry the allow-origin header either.
        assertTrue(foreign.headers().firstValue("Access-Control-Allow-Origin").isEmpty());

        HttpResponse<String> own = client.send(HttpRequest.newBuilder(URI.create("http://localhost:7575/echo"))
                .header("Origin", "http://localhost:7575").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, own.statusCode());
        // The agent's own origin is echoed back exactly, not replaced by a wildcard.
        assertEquals("http://localhost:7575", own.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    }

    private static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // getNextEntry skips any unread data of the previous entry, so only names are
            // collected and no content is read.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
