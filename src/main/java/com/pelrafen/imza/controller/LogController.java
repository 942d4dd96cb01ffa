/*
 * Serves an HTTP request by zipping the current day's log files from a fixed directory under the
 * user's home and streaming the archive as a download. getLogs checks the directory, asks
 * findTodaysLogFiles for today's active and rolled files, sets the download headers, then hands
 * the response output stream to streamZip. Status and headers must be set before streaming starts,
 * because once ZIP bytes reach the client the response is committed and can no longer turn into an
 * error.
 */
package com.pelrafen.imza.controller;

import com.google.inject.Singleton;

import io.javalin.http.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides an endpoint to download today's log files as a single ZIP archive.
 */
@Singleton
public class LogController implements ILogController {
    private static final Logger logger = LogManager.getLogger(LogController.class);

    @Override
    public void getLogs(Context ctx) {
        // The path is built from the user.home system property, so the endpoint reads from the
        // home directory of whatever user runs the server process.
        String logDir = System.getProperty("user.home") + "/signatory/logs";
        Path logsPath = Paths.get(logDir);

        try {
            // A missing path and a path that is not a directory both give 404 with the directory
            // in the message, before any ZIP header is set.
            if (!Files.exists(logsPath) || !Files.isDirectory(logsPath)) {
                ctx.status(404).result("Log klasörü bulunamadı: " + logDir);
                return;
            }

            // Determine today's date string (yyyy-MM-dd)
            String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT));

            // Collect relevant files for today (app.log, error.log, performance.log and rolled variants)
            List<Path> filesToZip = findTodaysLogFiles(logsPath, today);

            // An existing directory with no file from today also answers 404 rather than sending
            // an empty archive.
            if (filesToZip.isEmpty()) {
                ctx.status(404).result("Bugüne ait log bulunamadı");
                return;
            }

            // Uses the same yyyy-MM-dd string as the file search, so the archive name matches the
            // day whose logs it holds.
            String filename = "logs-" + today + ".zip";

            // Set headers to trigger file download
            ctx.contentType("application/zip");
            ctx.header("Content-Disposition", "attachment; filename=\"" + filename + "\"");

            // Stream directly to response output
            streamZip(ctx.res().getOutputStream(), filesToZip);
        } catch (Exception e) {
            logger.error("Log arşivi oluşturulamadı", e);
            // Once streaming has begun the response is committed, so only failures before the
            // first byte can still become a 500; later ones are only logged.
            if (!ctx.res().isCommitted()) {
                ctx.status(500).result("Log arşivi oluşturulamadı: " + e.getMessage());
            }
        }
    }

    /**
     * Finds today's log files based on known base names and the rolling date pattern.
     */
    private List<Path> findTodaysLogFiles(Path logsPath, String todayDateStr) throws IOException {
        // Active files are added first, in the fixed app, error, performance order, followed by
        // the rolled files.
        List<Path> result = new ArrayList<>();

        // Base files
        String[] baseFiles = new String[]{"app.log", "error.log", "performance.log"};
        // Add current writer files if modified today (files live in logs dir)
        LocalDateTime startOfToday = LocalDate.now().atStartOfDay();
        // Start of today in the system default zone as epoch millis; e.g. an app.log last written
        // at 23:59 yesterday falls below this and is left out, while one written at 00:01 today is
        // included.
        long startMillis = startOfToday.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        for (String name : baseFiles) {
            Path p = logsPath.resolve(name);
            if (Files.exists(p) && Files.isRegularFile(p)) {
                // A file whose modification time cannot be read is skipped instead of failing the
                // whole download.
                try {
                    long lastModified = Files.getLastModifiedTime(p).toMillis();
                    if (lastModified >= startMillis) {
                        result.add(p);
                    }
                } catch (IOException ignored) {}
            }
        }

        // Rolled files for today (compressed .gz)
        if (Files.exists(logsPath) && Files.isDirectory(logsPath)) {
            try (Stream<Path> stream = Files.list(logsPath)) {
                List<Path> rolled = stream
                        .filter(Files::isRegularFile)
                        .filter(path -> {
                            String fn = path.getFileName().toString();
                            // Matches rolled names of the form base-today-suffix.log.gz, e.g.
                            // performance-<today>-3.log.gz; the later sort is lexicographic, so a
                            // -10 suffix comes before -2.
                            return (fn.startsWith("app-" + todayDateStr + "-") ||
                                    fn.startsWith("error-" + todayDateStr + "-") ||
                                    fn.startsWith("performance-" + todayDateStr + "-"))
                                    && fn.endsWith(".log.gz");
                        })
                        .sorted()
                        .collect(Collectors.toList());
                result.addAll(rolled);
            }
        }

        return result;
    }

    /**
     * Writes a ZIP archive of given files into the provided output stream.
     */
    private void streamZip(OutputStream responseOut, List<Path> files) throws IOException {
        // Closing the ZipOutputStream at the end of this try also closes the response output
        // stream passed in.
        try (ZipOutputStream zos = new ZipOutputStream(responseOut)) {
            // One 16 KiB buffer is reused to copy every file in chunks, so memory use does not
            // grow with log size.
            byte[] buffer = new byte[16 * 1024];
            for (Path file : files) {
                // Entries are named by file name only, so the archive is flat; getFileName is null
                // only for a path with no name element, which requireNonNull turns into an
                // exception.
                String entryName = Objects.requireNonNull(file.getFileName()).toString();
                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                try (InputStream in = new FileInputStream(file.toFile())) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }
            zos.finish();
        }
    }
}
