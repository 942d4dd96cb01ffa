/*
 * Tests the binary update service against a small local HTTP server that answers fixed bytes per
 * path, and points the service at a feed through the config.update.rssUrl system property. One
 * test checks that the update check at start returns true whether the feed is missing, lists the
 * same version or lists a newer one, and that the updates folder stays empty. The other checks
 * that a download keeps only bytes whose MD5 matches.
 */
package com.pelrafen.imza.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrafen.imza.TestApp;
import com.pelrafen.imza.util.PlatformUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BinaryUpdateServiceTest {
    /**
     * Its MD5 and length are what the feeds and download descriptions advertise, so the served
     * file always matches them.
     */
    private static final byte[] INSTALLER = "yeni sürüm".getBytes(StandardCharsets.UTF_8);

    private final BinaryUpdateService service = new BinaryUpdateService();

    @AfterEach
    void clearFeed() {
        // Cleared after each test so a feed URL set here does not reach other tests in the same
        // JVM.
        System.clearProperty("config.update.rssUrl");
    }

    @Test
    void startGoesOnWithoutFeedOrNewerReleaseOrDisplay() throws Exception {
        HttpServer server = TestApp.serve(Map.of(
                "/same.xml", release("0", "imzager.jar", md5(INSTALLER)),
                "/newer.xml", release("99.0.0", "imzager.jar", md5(INSTALLER)),
                "/imzager.jar", INSTALLER));
        try {
            for (String feed : new String[] {"/no-feed.xml", "/same.xml", "/newer.xml"}) {
                System.setProperty("config.update.rssUrl", TestApp.url(server, feed));
                assertTrue(service.checkAndHandleUpdate(), feed);
            }
            // Passes when the folder is absent or empty, so even the newer release must leave no
            // file there.
            assertFalse(updatesFolder().exists() && updatesFolder().list().length > 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void downloadKeepsOnlyAFileWhoseMd5Matches() throws Exception {
        HttpServer server = TestApp.serve(Map.of("/imzager-99.jar", INSTALLER));
        try {
            String url = TestApp.url(server, "/imzager-99.jar");
            // The check after the failed call assumes the download would be saved here, named
            // after the last segment of its URL.
            File file = new File(updatesFolder(), "imzager-99.jar");

            // With a wrong digest the call must throw IOException and leave no file; the second
            // call, given the real MD5, must keep exactly the served bytes.
            assertThrows(IOException.class, () -> service.download(new BinaryUpdateInfo.PlatformDownload(
                    url, "00000000000000000000000000000000", INSTALLER.length)));
            assertFalse(file.exists());

            File downloaded = service.download(new BinaryUpdateInfo.PlatformDownload(url, md5(INSTALLER), INSTALLER.length));
            assertArrayEquals(INSTALLER, Files.readAllBytes(downloaded.toPath()));
            // Deleted so that the folder is empty again for the start test's emptiness check.
            assertTrue(downloaded.delete());
        } finally {
            server.stop(0);
        }
    }

    private static File updatesFolder() {
        // If app_config is unset, new File(null, child) resolves the child against the working
        // directory.
        return new File(System.getProperty("app_config"), "signatory/updates");
    }

    /**
     * The download url is relative, so the served /imzager.jar is reached only if the service
     * resolves it against the feed's URL; the platform attribute is this machine's key, so the
     * item applies here.
     */
    private static byte[] release(String version, String file, String md5) {
        return ("<rss version=\"2.0\" xmlns:imza=\"" + UpdateFeed.NAMESPACE + "\"><channel><title>t</title>"
                + "<item><title>İmzager " + version + "</title><category>release</category><imza:version>" + version
                + "</imza:version><description>Notlar</description><pubDate>Fri, 18 Dec 2026 09:00:00 +0300</pubDate>"
                + "<imza:download platform=\"" + PlatformUtil.getPlatformKey() + "\" url=\"" + file + "\" md5=\"" + md5
                + "\" size=\"" + INSTALLER.length + "\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) throws Exception {
        // Gives lowercase hex, which is how HexFormat.of() formats by default.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }
}
