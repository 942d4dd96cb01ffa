/*
 * Runs the local HTTP agent on port 7575 with Javalin, and starts it as soon as the injected
 * singleton is constructed. Routes for echo, certificates, sign and logs go to the injected
 * controllers. The status page, log download, ReDoc page and OpenAPI file are handled here from
 * classpath templates and the log directory. A before-filter and the CORS plugin share one origin
 * list, and two exception handlers turn failures into JSON error bodies. start, stop and restart
 * build or tear down the Javalin instance and report the running state to the system tray.
 */
package com.pelrafen.imza.server;

import com.pelrafen.imza.SystemTrayManager;
import com.pelrafen.imza.config.IConfigManager;
import com.pelrafen.imza.controller.IHelloController;
import com.pelrafen.imza.controller.ILogController;
import com.pelrafen.imza.controller.ISignController;
import com.pelrafen.imza.controller.ISmartCardController;
import com.pelrafen.imza.utils.CommonUtil;
import com.pelrafen.imza.utils.ErrorCodeEnum;
import com.pelrafen.imza.utils.ImzaException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import io.javalin.Javalin;
import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.ForbiddenResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Application server responsible for handling HTTP requests using Javalin.
 */
@Singleton
public class AppServer {
    private static final Logger log = LogManager.getLogger(AppServer.class);
    private Javalin app;
    /**
     * Set to 7575 in the constructor; it also feeds the default CORS origins, so both follow any
     * change to it.
     */
    private final int port;
    private final ISignController signController;
    private final ISmartCardController smartCardController;
    private final IHelloController helloController;
    private final ILogController logController;
    private final Provider<SystemTrayManager> systemTrayManagerProvider;
    private final IConfigManager configManager;
    /**
     * Shown on the status page; start sets it to true and stop sets it to false.
     */
    private boolean serverRunning = true;
    
    /**
     * Stores the collaborators, then runs init and start, so constructing the object already binds
     * the port.
     */
    @Inject
    public AppServer(ISignController signController, 
                    ISmartCardController smartCardController,
                    IHelloController helloController,
                    ILogController logController,
                    Provider<SystemTrayManager> systemTrayManagerProvider,
                    IConfigManager configManager) {
        this.signController = signController;
        this.smartCardController = smartCardController;
        this.helloController = helloController;
        this.logController = logController;
        this.systemTrayManagerProvider = systemTrayManagerProvider;
        this.configManager = configManager;
        this.port = 7575;
        init();
        start();
    }

    /**
     * Builds a new Javalin instance with routes, filters and exception handlers but does not start
     * it; start calls it again after stop has cleared app.
     */
    private void init() {
        // Only these origins (comma separated; by default the agent's own pages) may call it from a browser
        List<String> allowedOrigins = List.of(System.getProperty("cors.allowedOrigins",
                "http://localhost:" + port + ",http://127.0.0.1:" + port).split("\\s*,\\s*"));
        // Controller routes are declared through ApiBuilder inside the config, while the remaining
        // routes are added to the instance afterwards.
        app = Javalin.create(config -> {
            config.router.apiBuilder(() -> {
                ApiBuilder.path("echo", () -> {
                    ApiBuilder.get(helloController::echo);
                });

                ApiBuilder.path("certificates", () -> {
                    ApiBuilder.get(smartCardController::getCertificates);
                });

                ApiBuilder.path("sign", () -> {
                    ApiBuilder.post(signController::sign);
                });

                ApiBuilder.path("logs", () -> {
                    ApiBuilder.get(logController::getLogs);
                });
            });
            // ReDoc (/docs) is served from its webjar, so it renders with no internet
            config.staticFiles.enableWebjars();
            config.bundledPlugins.enableCors(cors -> {
                // Each configured origin becomes an allowed host for browser CORS replies; the
                // before-filter below enforces the same list on the server side.
                cors.addRule(corsRule -> allowedOrigins.forEach(corsRule::allowHost));
            });
        });

        // A request from any other origin is refused before it reaches a handler
        app.before(ctx -> {
            String origin = ctx.header("Origin");
            if (origin != null && !allowedOrigins.contains(origin)) {
                throw new ForbiddenResponse("İzin verilmeyen kaynak: " + origin);
            }
        });

        // Status page showing server state and directories
        app.get("/", ctx -> {
            // Formatted as dd.MM.yyyy HH:mm:ss at the moment this request is served.
            String startTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
            try {
                // A missing template raises IOException in readTemplateFromResources, and the
                // catch below turns it into a 500 text reply.
                String template = readTemplateFromResources("templates/index.html");
                
                File configFile = configManager.getSignatureConfigFile();
                String configDir = configFile.getParent();
                // Uses the path separator style of the current operating system.
                String logDir = System.getProperty("app_config") + 
                    (CommonUtil.isWindows() ? "\\signatory\\logs" : "/signatory/logs");
                
                // Each ${...} placeholder is replaced literally at every occurrence; any
                // placeholder not listed here stays in the page as written.
                template = template.replace("${serverRunning}", String.valueOf(serverRunning))
                    .replace("${startTime}", startTime)
                    .replace("${configDir}", configDir)
                    .replace("${logDir}", logDir);
                ctx.contentType("text/html");
                ctx.result(template);
            } catch (IOException e) {
                log.error("Failed to read template file", e);
                ctx.status(500).result("Failed to load template: " + e.getMessage());
            }
        });

        // Download logs as a zip file
        app.get("/download-logs", ctx -> {
            // Always joined with forward slashes, which java.nio paths accept on Windows as well
            // as elsewhere.
            String logDirPath = System.getProperty("app_config") + "/signatory/logs";
            Path logsPath = Paths.get(logDirPath);

            if (Files.exists(logsPath) && Files.isDirectory(logsPath)) {
                try {
                    byte[] zipBytes = zipDirectory(logsPath);
                    // An empty array means the folder held no regular files, so the client gets
                    // 404 instead of an empty archive.
                    if (zipBytes == null || zipBytes.length == 0) {
                        ctx.status(404).result("Ziplenebilecek log dosyası bulunamadı.");
                        return;
                    }
                    // The yyyyMMdd-HHmmss stamp gives successive downloads distinct file names.
                    String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                    String filename = "logs-" + ts + ".zip";
                    ctx.contentType("application/zip");
                    ctx.header("Content-Disposition", "attachment; filename=\"" + filename + "\"");
                    ctx.result(new ByteArrayInputStream(zipBytes));
                } catch (Exception e) {
                    log.error("Log arsivi oluşturulamadı", e);
                    ctx.status(500).result("Log arşivi oluşturulamadı: " + e.getMessage());
                }
            } else {
                ctx.status(404).result("Log klasörü bulunamadı: " + logDirPath);
            }
        });

        // Serve ReDoc HTML
        app.get("/docs", ctx -> {
            try {
                String template = readTemplateFromResources("templates/redoc.html");
                ctx.contentType("text/html");
                ctx.result(template);
            } catch (IOException e) {
                log.error("Failed to read ReDoc template file", e);
                ctx.status(500).result("Failed to load ReDoc template: " + e.getMessage());
            }
        });

        // Serves the stored classpath swagger.json as JSON; a missing resource gives a 500 text
        // reply.
        app.get("/swagger.json", ctx -> {
            try {
                String swaggerJson = generateOpenApiSpec();
                ctx.contentType("application/json");
                ctx.result(swaggerJson);
            } catch (IOException e) {
                log.error("Failed to generate OpenAPI specification", e);
                ctx.status(500).result("Failed to generate OpenAPI specification: " + e.getMessage());
            }
        });

        // An ImzaException keeps its own error code in the JSON body. Both handlers answer with
        // status 500 and a body of the form {code, message}.
        app.exception(ImzaException.class, (e, ctx) -> {
            log.error(e.getMessage(), e);
            ctx.status(500).json(new HashMap<String, Object>() {{
                put("code", e.getErrorCode());
                put("message", e.getMessage());
            }});
        });

        // Any other exception that reaches Javalin is reported with the generic UN_EXPECTED code
        // and its message.
        app.exception(Exception.class, (e, ctx) -> {
            log.error(e.getMessage(), e);
            ctx.status(500).json(new HashMap<String, Object>() {{
                put("code", ErrorCodeEnum.UN_EXPECTED.getCode());
                put("message", e.getMessage());
            }});
        });
    }

    /**
     * Rebuilds the instance first if stop has set app to null, then binds the port, marks the
     * server running and tells the tray. A tray failure is only logged, so it cannot undo a
     * successful start.
     */
    public void start() {
        if (app == null) {
            init();
        }
        app.start(port);
        serverRunning = true;
        log.info("Server started on port {}", port);
        
        // Update system tray status
        try {
            // The tray manager is fetched through the provider at call time instead of being held
            // in a field.
            SystemTrayManager systemTrayManager = systemTrayManagerProvider.get();
            if (systemTrayManager != null) {
                systemTrayManager.updateServerStatus(true);
            }
        } catch (Exception e) {
            log.warn("Could not update system tray status: {}", e.getMessage());
        }
    }

    /**
     * Does nothing when already stopped, so calling it twice does no harm. Setting app to null
     * makes the next start build a fresh Javalin instance.
     */
    public void stop() {
        if (app != null) {
            app.stop();
            app = null;
            serverRunning = false;
            log.info("Server stopped.");
            
            // Update system tray status
            try {
                SystemTrayManager systemTrayManager = systemTrayManagerProvider.get();
                if (systemTrayManager != null) {
                    systemTrayManager.updateServerStatus(false);
                }
            } catch (Exception e) {
                log.warn("Could not update system tray status: {}", e.getMessage());
            }
        }
    }

    /**
     * Works because stop clears app, which makes start run init before it binds the port again.
     */
    public void restart() {
        log.info("Restarting server...");
        stop();
        start();
    }

    /**
     * Loads a UTF-8 classpath resource as one string. Lines are joined with \n, so Windows line
     * endings become \n and a final newline is dropped.
     */
    private String readTemplateFromResources(String resourcePath) throws IOException {
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null for a missing resource; turning that into
            // IOException lets every caller handle it in the same catch.
            if (inputStream == null) {
                throw new IOException("Resource file not found: " + resourcePath);
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining("\n"));
            }
        }
    }

    /**
     * Returns the stored swagger.json resource unchanged; nothing is derived from the registered
     * routes.
     */
    private String generateOpenApiSpec() throws IOException {
        return readTemplateFromResources("swagger.json");
    }

    /**
     * Zips the directory content into a byte array. Returns an empty array if the directory does not exist
     * or contains no files.
     */
    private byte[] zipDirectory(Path directory) throws IOException {
        // These guards repeat the route's own checks, so the method also works when called on its
        // own.
        if (directory == null || !Files.exists(directory) || !Files.isDirectory(directory)) {
            return new byte[0];
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // baos is read only after this block closes zos, because closing writes the zip central
        // directory; reading it earlier would give an incomplete archive.
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            // count the files added to the archive
            int fileCount = 0;
            // Files.walk recurses into subfolders and must be closed, hence its own try.
            // Directories are skipped, so empty folders do not appear in the archive.
            try (final Stream<Path> stream = Files.walk(directory)) {
                for (Path path : (Iterable<Path>) stream::iterator) {
                    if (Files.isDirectory(path)) continue;
                    Path relative = directory.relativize(path);
                    // Entry names are relative to the log folder and use forward slashes, e.g.
                    // archive\app.log on Windows becomes archive/app.log.
                    ZipEntry entry = new ZipEntry(relative.toString().replace('\\', '/'));
                    zos.putNextEntry(entry);
                    Files.copy(path, zos);
                    zos.closeEntry();
                    fileCount++;
                }
            }
            // With no files the archive is dropped and an empty array is returned, which the route
            // answers with 404.
            if (fileCount == 0) {
                return new byte[0];
            }
        }
        return baos.toByteArray();
    }
}
