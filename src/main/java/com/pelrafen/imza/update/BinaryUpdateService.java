/*
 * Checks at startup whether a newer program build is published for this platform, and if so asks
 * the user, downloads it and opens the installer. The release entry comes from UpdateFeed.read.
 * Its download for PlatformUtil's key is compared by version, offered in a BinaryUpdateDialog on
 * the Swing thread, fetched through download(), checked by size and MD5, and handed to the
 * desktop. Every missing feed, up-to-date version, headless run, refusal or download error returns
 * true so startup goes on. Only a verified download returns false.
 */
package com.pelrafen.imza.update;

import com.pelrafen.imza.config.ConfigManager;
import com.pelrafen.imza.util.PlatformUtil;
import com.pelrafen.imza.utils.CommonUtil;
import com.google.inject.Singleton;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Başlangıçta yeni bir program sürümü olup olmadığını güncelleme akışından denetler.
 */
@Singleton
public class BinaryUpdateService {
    private static final Logger log = LogManager.getLogger(BinaryUpdateService.class);

    /**
     * @return true ise başlatma sürer; false ise güncelleme indirildi ve program kurulum için
     * kapanmalıdır
     */
    public boolean checkAndHandleUpdate() {
        BinaryUpdateInfo release;
        try {
            // The feed address comes from the config.update.rssUrl system property. A missing or
            // blank value makes read throw, which is caught here like any network or parse error.
            release = UpdateFeed.read(System.getProperty("config.update.rssUrl")).release;
        } catch (Exception e) {
            log.warn("Güncelleme bilgisi okunamadı, başlatmaya devam ediliyor: {}", e.getMessage());
            return true;
        }

        String platformKey = PlatformUtil.getPlatformKey();
        // release is null when the feed has no release item, and the map lookup is null when no
        // imza:download carries this platform key. Both cases end in the check below.
        BinaryUpdateInfo.PlatformDownload download = release == null ? null : release.getPlatformDownloads().get(platformKey);
        if (download == null || release.getVersion() == null) {
            log.info("Bu platform için yayınlanmış bir sürüm yok: {}", platformKey);
            return true;
        }
        String currentVersion = CommonUtil.getAppVersion();
        // A result of zero or less means the published version is not newer than the running one,
        // so an equal version is also treated as up to date.
        if (ConfigManager.compareVersions(release.getVersion(), currentVersion) <= 0) {
            log.info("Program güncel: çalışan={}, yayınlanan={}", currentVersion, release.getVersion());
            return true;
        }
        // Without a display no dialog can be shown, so the update is skipped rather than
        // downloaded unasked.
        if (GraphicsEnvironment.isHeadless()) {
            log.info("Yeni sürüm {} var, ancak ekran olmadığından sorulmadı", release.getVersion());
            return true;
        }

        // The release object passed to the dialog gets this platform's byte size, which the feed
        // keeps per download and not per release.
        release.setFileSize(download.getSize());
        if (!askUser(release)) {
            log.info("Kullanıcı {} sürümünü indirmeyi iptal etti", release.getVersion());
            return true;
        }

        File file;
        try {
            file = download(download);
        } catch (Exception e) {
            log.error("Güncelleme indirilemedi: {}", e.getMessage(), e);
            return true;
        }
        openWithDesktop(file);
        // Returned even when openWithDesktop could not open the file, because that method only
        // logs its failures.
        return false;
    }

    private boolean askUser(BinaryUpdateInfo release) {
        // The lambda runs on the event thread and cannot assign a local, so the answer travels
        // back in this holder. invokeAndWait blocks until the lambda ends, and if the dialog
        // cannot be shown the holder stays false, which counts as a refusal.
        AtomicBoolean accepted = new AtomicBoolean(false);
        try {
            SwingUtilities.invokeAndWait(() -> {
                BinaryUpdateDialog dialog = new BinaryUpdateDialog(null, release);
                dialog.setVisible(true);
                accepted.set(dialog.isDownloadAccepted());
            });
        } catch (Exception e) {
            log.error("Güncelleme penceresi gösterilemedi: {}", e.getMessage(), e);
        }
        return accepted.get();
    }

    /**
     * Dosyayı <app_config>/signatory/updates/ altına indirir, boyutunu ve MD5'ini akıştakiyle
     * karşılaştırır. Tutmayan ya da yarım kalan dosya silinir.
     */
    File download(BinaryUpdateInfo.PlatformDownload download) throws Exception {
        URL url = new URL(download.getUrl());
        File dir = new File(FilenameUtils.concat(System.getProperty("app_config"), "signatory/updates"));
        FileUtils.forceMkdir(dir);
        // The file is named after the last segment of the URL path, so a second download of the
        // same name replaces the earlier file.
        File file = new File(dir, FilenameUtils.getName(url.getPath()));
        try {
            UpdateFeed.download(url, file);
            // The size is compared before hashing, so a truncated download fails without reading
            // the file a second time.
            if (file.length() != download.getSize()) {
                throw new IOException("Boyut tutmuyor: beklenen " + download.getSize() + ", inen " + file.length());
            }
            String md5 = md5(file);
            if (!md5.equalsIgnoreCase(download.getMd5())) {
                throw new IOException("MD5 tutmuyor: beklenen " + download.getMd5() + ", inen " + md5);
            }
        } catch (Exception e) {
            // Any failure, including the two mismatch checks, removes the partial or wrong file
            // before the exception reaches the caller.
            Files.deleteIfExists(file.toPath());
            throw e;
        }
        log.info("Güncelleme indirildi: {}", file);
        return file;
    }

    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // The bytes are streamed through the digest and thrown away, so the file is never held in
        // memory. The hex result is lowercase, which is why the check above ignores case.
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private void openWithDesktop(File file) {
        try {
            // Both flags are checked because a platform can support Desktop yet lack the OPEN
            // action.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
                return;
            }
            log.warn("Masaüstü dosyayı açamıyor; kurulum dosyası elle açılmalı: {}", file);
        } catch (Exception e) {
            log.warn("Kurulum dosyası açılamadı ({}): {}", file, e.getMessage());
        }
    }
}
