/*
 * Refreshes the signer's configuration files from the update feed on a daemon thread. The feed's
 * config version is compared with config-version.txt, which sits next to the signature config
 * file. When the feed is newer, each enclosure whose file name matches one of the seven managed
 * config files is downloaded into a temporary file beside its target. Only after all downloads
 * succeed are the files moved into place, and then the new version is written. Temporary files are
 * deleted in the finally block whatever the outcome.
 */
package com.pelrafen.imza.update;

import com.pelrafen.imza.config.ConfigManager;
import com.pelrafen.imza.config.IConfigManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Konfigürasyon dosyalarını arka planda güncelleme akışından yeniler.
 */
@Singleton
public class ConfigUpdateService {
    private static final Logger log = LogManager.getLogger(ConfigUpdateService.class);

    private final IConfigManager configManager;

    @Inject
    public ConfigUpdateService(IConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Hemen döner; akış arka plandaki bir thread'de okunur.
     */
    public void checkForUpdatesAsync() {
        // The thread is a daemon, so an update that is still running never keeps the JVM alive at
        // exit.
        Thread thread = new Thread(this::checkForUpdates, "config-update");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Akıştaki config sürümü yereldekinden yeniyse listelenen dosyaları indirir, sonra sürümü
     * config-version.txt'ye yazar. Dosyalar önce geçici olarak indirilir; herhangi bir hata
     * dosyaları ve sürümü olduğu gibi bırakır.
     */
    void checkForUpdates() {
        Map<File, File> staged = new LinkedHashMap<>();
        try {
            UpdateFeed feed = UpdateFeed.read(System.getProperty("config.update.rssUrl"));
            File versionFile = new File(configManager.getSignatureConfigFile().getParentFile(), "config-version.txt");
            // With no version file the local version counts as "0", so any published config
            // version that compares higher triggers a download.
            String localVersion = versionFile.exists()
                    ? FileUtils.readFileToString(versionFile, StandardCharsets.UTF_8).trim() : "0";
            // A null feed version means the feed has no config item.
            if (feed.configVersion == null || ConfigManager.compareVersions(feed.configVersion, localVersion) <= 0) {
                log.info("Konfigürasyon güncel: yerel={}, akış={}", localVersion, feed.configVersion);
                return;
            }

            // Targets are keyed by bare file name. If two managed files shared a name, toMap would
            // throw, and the catch below would turn that into a skipped update.
            Map<String, File> targets = Stream.of(configManager.getLicenceFile(), configManager.getCertstoreFile(),
                    configManager.getSmartcardConfigFile(), configManager.getCertvalPolicyFile(),
                    configManager.getCertvalPolicyMalimuhurFile(), configManager.getXmlsignatureConfigFile(),
                    configManager.getSignatureConfigFile())
                    .collect(Collectors.toMap(File::getName, Function.identity()));
            for (URL url : feed.configFiles) {
                String name = FilenameUtils.getName(url.getPath());
                File target = targets.get(name);
                if (target == null) {
                    log.warn("Bilinmeyen konfigürasyon dosyası atlandı: {}", name);
                    continue;
                }
                FileUtils.forceMkdir(target.getParentFile());
                // The temporary file is created in the target's own directory, so the later move
                // stays within one directory.
                File temp = File.createTempFile(name, ".download", target.getParentFile());
                // The file is recorded before it is downloaded, so a download that fails still has
                // its temporary file deleted in finally.
                staged.put(temp, target);
                UpdateFeed.download(url, temp);
            }

            // Moves start only after every download has finished. The LinkedHashMap keeps them in
            // feed order.
            for (Map.Entry<File, File> entry : staged.entrySet()) {
                Files.move(entry.getKey().toPath(), entry.getValue().toPath(), StandardCopyOption.REPLACE_EXISTING);
                log.info("Konfigürasyon dosyası güncellendi: {}", entry.getValue());
            }
            // The version is written last, so a failure at any earlier step leaves the old version
            // and the next run tries again.
            FileUtils.writeStringToFile(versionFile, feed.configVersion, StandardCharsets.UTF_8);
            log.info("Konfigürasyon {} sürümüne güncellendi", feed.configVersion);
        } catch (Exception e) {
            log.warn("Konfigürasyon güncellemesi yapılamadı, dosyalar olduğu gibi bırakıldı: {}", e.toString());
        } finally {
            // After successful moves these paths no longer exist, and deleteIfExists simply does
            // nothing.
            for (File temp : staged.keySet()) {
                try {
                    Files.deleteIfExists(temp.toPath());
                } catch (IOException e) {
                    log.warn("Geçici dosya silinemedi: {}", temp);
                }
            }
        }
    }
}
