/*
 * Tests the configuration update service with a fresh injector from TestApp.start() before each
 * test. Setup pins config-version.txt, which sits beside the licence file, to 1.0.0 and saves the
 * licence and smart-card config texts. Teardown writes them back and clears the feed property, so
 * each test begins and ends with the same files. Feeds come from a local HTTP server: a newer
 * version must replace the known files in the background, while a partly served, malformed or
 * missing feed must change nothing.
 */
package com.pelrafen.imza.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pelrafen.imza.TestApp;
import com.pelrafen.imza.config.IConfigManager;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigUpdateServiceTest {
    private static final String NEW_LICENCE = "<license>yeni</license>";
    private static final String NEW_SMARTCARD = "<smartcard-config>yeni</smartcard-config>";

    /**
     * Set up anew before each test; the saved texts below are what teardown restores.
     */
    private Injector injector;
    private IConfigManager configManager;
    private File versionFile;
    private String oldLicence;
    private String oldSmartcard;

    @BeforeEach
    void keepFiles() throws Exception {
        injector = TestApp.start();
        configManager = injector.getInstance(IConfigManager.class);
        versionFile = new File(configManager.getLicenceFile().getParentFile(), "config-version.txt");
        // Written before anything is read so that every test starts from 1.0.0, whatever an
        // earlier run left behind.
        Files.writeString(versionFile.toPath(), "1.0.0");
        oldLicence = Files.readString(configManager.getLicenceFile().toPath());
        oldSmartcard = Files.readString(configManager.getSmartcardConfigFile().toPath());
    }

    @AfterEach
    void restoreFiles() throws Exception {
        // Restored after every test, failed or not, so that one test's writes never reach the
        // next.
        Files.writeString(versionFile.toPath(), "1.0.0");
        Files.writeString(configManager.getLicenceFile().toPath(), oldLicence);
        Files.writeString(configManager.getSmartcardConfigFile().toPath(), oldSmartcard);
        System.clearProperty("config.update.rssUrl");
    }

    @Test
    void newerFeedVersionReplacesListedFilesInTheBackground() throws Exception {
        HttpServer server = TestApp.serve(Map.of(
                "/update.xml", feed("1.1.0", "config/lisans.xml", "config/smartcard-config.xml", "config/bilinmeyen.xml"),
                "/config/lisans.xml", NEW_LICENCE.getBytes(StandardCharsets.UTF_8),
                "/config/smartcard-config.xml", NEW_SMARTCARD.getBytes(StandardCharsets.UTF_8),
                "/config/bilinmeyen.xml", "<x/>".getBytes(StandardCharsets.UTF_8)));
        try {
            System.setProperty("config.update.rssUrl", TestApp.url(server, "/update.xml"));
            // The async call returns at once; the loop below polls the version file every 100 ms,
            // up to 100 times (about 10 seconds), until it reads 1.1.0.
            injector.getInstance(ConfigUpdateService.class).checkForUpdatesAsync();
            for (int i = 0; i < 100 && !Files.readString(versionFile.toPath()).trim().equals("1.1.0"); i++) {
                Thread.sleep(100);
            }
            // Checked first because the loop may also end by timing out; the two file contents are
            // compared after it.
            assertEquals("1.1.0", Files.readString(versionFile.toPath()).trim());
            assertEquals(NEW_LICENCE, Files.readString(configManager.getLicenceFile().toPath()));
            assertEquals(NEW_SMARTCARD, Files.readString(configManager.getSmartcardConfigFile().toPath()));
            assertFalse(new File(versionFile.getParentFile(), "bilinmeyen.xml").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void failedUpdateChangesNothing() throws Exception {
        HttpServer server = TestApp.serve(Map.of(
                "/missing-file.xml", feed("1.1.0", "config/lisans.xml", "config/smartcard-config.xml"),
                "/config/lisans.xml", NEW_LICENCE.getBytes(StandardCharsets.UTF_8),
                "/bad.xml", "<rss><channel>".getBytes(StandardCharsets.UTF_8)));
        try {
            for (String feed : new String[] {"/missing-file.xml", "/bad.xml", "/no-feed.xml"}) {
                System.setProperty("config.update.rssUrl", TestApp.url(server, feed));
                // The blocking call is used here so the checks can follow at once.
                injector.getInstance(ConfigUpdateService.class).checkForUpdates();
                assertEquals("1.0.0", Files.readString(versionFile.toPath()).trim(), feed);
                assertEquals(oldLicence, Files.readString(configManager.getLicenceFile().toPath()), feed);
                assertEquals(oldSmartcard, Files.readString(configManager.getSmartcardConfigFile().toPath()), feed);
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Builds a config item with one enclosure per file path, given relative to the feed. Each
     * enclosure claims length 1 though the served files are longer, so the first test passes only
     * if the service does not reject that mismatch.
     */
    static byte[] feed(String configVersion, String... files) {
        StringBuilder enclosures = new StringBuilder();
        for (String file : files) {
            enclosures.append("<enclosure url=\"").append(file).append("\" length=\"1\" type=\"application/xml\"/>");
        }
        // The category config sets this item apart from the release items that the binary update
        // test builds.
        return ("<rss version=\"2.0\" xmlns:imza=\"" + UpdateFeed.NAMESPACE + "\"><channel><title>t</title>"
                + "<item><title>Yapılandırma</title><category>config</category><imza:version>" + configVersion
                + "</imza:version>" + enclosures + "</item></channel></rss>").getBytes(StandardCharsets.UTF_8);
    }
}
