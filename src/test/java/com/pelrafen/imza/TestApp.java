/*
 * Test support that starts the real program once per JVM and offers the helpers the tests share.
 * start builds the Guice injector from AppModule, runs the config manager's init, and then creates
 * AppServer. get and postMultipart call that server on localhost port 7575 through one shared
 * HttpClient. softCards builds a soft-card folder with a shell script. serve and url run a
 * throwaway loopback HTTP server that plays the update server for update tests.
 */
package com.pelrafen.imza;

import com.pelrafen.imza.config.AppModule;
import com.pelrafen.imza.config.IConfigManager;
import com.pelrafen.imza.server.AppServer;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.ByteArrayOutputStream;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The program as Main joins it (AppModule, ConfigManager.init, AppServer on port 7575), built once
 * for all tests in this JVM, and small HTTP helpers to call it.
 */
public final class TestApp {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Terminal names and PINs given to the card script, which tests send back in sign requests and
     * match in certificate listings.
     */
    public static final String RSA_CARD = "kart-rsa";
    public static final String RSA_PIN = "123456";
    public static final String EC_CARD = "kart-ec";
    public static final String EC_PIN = "654321";
    private static Injector injector;
    private static File softCards;

    private TestApp() {
    }

    /**
     * Synchronized with a null check, so every test class that calls this shares one injector and
     * one server. Config init runs before AppServer is created.
     */
    public static synchronized Injector start() throws Exception {
        if (injector == null) {
            injector = Guice.createInjector(new AppModule());
            injector.getInstance(IConfigManager.class).init();
            injector.getInstance(AppServer.class);
        }
        return injector;
    }

    public static HttpResponse<byte[]> get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:7575" + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /** POSTs the fields and, when given, the file as multipart/form-data. */
    public static HttpResponse<byte[]> postMultipart(String path, Map<String, String> fields, byte[] file) throws Exception {
        // A fixed boundary, so field values and file bytes must not contain it. Fields are written
        // in the map's iteration order.
        String boundary = "----imzager-test";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                    + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // With a null file no file part is sent at all.
        if (file != null) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"belge\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.writeBytes(file);
            body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter has the two trailing dashes, and it is written even when there are
        // no fields and no file.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:7575" + path))
                        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * The soft card folder, made once: an RSA card holding two certificates and an EC card holding
     * one. Tests point softcard.dir at it.
     */
    public static synchronized File softCards() throws Exception {
        if (softCards == null) {
            // The folder under user.home is wiped and rebuilt on the first call in each JVM, so
            // cards from earlier runs never linger.
            File dir = new File(System.getProperty("user.home"), "softcards");
            org.apache.commons.io.FileUtils.deleteDirectory(dir);
            makeCard(dir, RSA_CARD, RSA_PIN, "CN=Ayşe Yılmaz, SERIALNUMBER=12345678901, O=Pelrafen, C=TR", "RSA");
            // The same terminal and PIN as the line above, so this adds a second certificate to
            // the RSA card instead of making a new card. Only the OU differs.
            makeCard(dir, RSA_CARD, RSA_PIN, "CN=Ayşe Yılmaz, SERIALNUMBER=12345678901, OU=Kaşe, O=Pelrafen, C=TR", "RSA");
            makeCard(dir, EC_CARD, EC_PIN, "CN=Mehmet Demir, SERIALNUMBER=98765432109, O=Mali Mühür Test, C=TR", "EC");
            softCards = dir;
        }
        return softCards;
    }

    /**
     * Serves the given paths' bodies on a free port of this machine (404 for any other path), as
     * the update server would.
     */
    public static HttpServer serve(Map<String, byte[]> files) throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local
        // to this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Makes (or adds a certificate to) a soft card with stubs/softcard/make-card.sh. */
    public static void makeCard(File dir, String terminal, String pin, String dn, String keyType) throws Exception {
        // The script path is relative, so tests must run with the project root as working
        // directory. Output is discarded and only a non-zero exit is reported.
        Process process = new ProcessBuilder("bash", "stubs/softcard/make-card.sh", dir.getPath(), terminal, pin, dn, keyType)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("make-card.sh failed for " + terminal);
        }
    }
}
