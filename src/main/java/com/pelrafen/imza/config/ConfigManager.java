/*
 * Prepares the signing library's per-user configuration files at startup and then loads the
 * license into it. init creates the config folder and compares the config-version.txt bundled on
 * the classpath with the local copy. It passes the result to each create method as forceUpdate: a
 * missing local version or a newer bundled one rewrites every file from the bundled resources, and
 * otherwise only missing files are created. Three of the files are templates whose placeholders
 * are replaced with absolute paths of other managed files. The getters return the fixed paths
 * computed in the constructor, whether or not init has run.
 */
package com.pelrafen.imza.config;

import com.pelrafen.imza.utils.CommonUtil;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tr.gov.tubitak.uekae.esya.api.common.util.LicenseUtil;

/**
 * Konfigürasyon yöneticisi.
 * <p>
 * Bu sınıf, uygulamanın konfigürasyon dosyalarını yönetir ve sistem başlangıcında
 * gerekli konfigürasyon dosyalarını oluşturur.
 * </p>
 * <p>
 * Otomatikman oluşturulan konfigürasyon dosyaları şunlardır:
 * <ul>
 *   <li>certval-policy.xml - Sertifika doğrulama politikası</li>
 *   <li>certval-policy-malimuhur.xml - Mali mühür sertifika doğrulama politikası</li>
 *   <li>esya-signature-config.xml - eSya imza yapılandırması</li>
 *   <li>xmlsignature-config.xml - XML imza yapılandırması</li>
 *   <li>smartcard-config.xml - Akıllı kart yapılandırması</li>
 *   <li>lisans.xml - Lisans dosyası</li>
 *   <li>SertifikaDeposu.svt - Sertifika deposu</li>
 * </ul>
 * </p>
 */
@Singleton
public class ConfigManager implements IConfigManager {
    private static final Logger log = LogManager.getLogger(ConfigManager.class);
    
    /**
     * These constants are computed once, when the class loads, so every path is fixed for the life
     * of the process. The certificate store folder is a sibling of signatory under the user home,
     * not a folder inside config.
     */
    private static final String USER_HOME = CommonUtil.getUserHome();
    private static final String CERT_DATABASE = FilenameUtils.concat(USER_HOME, ".sertifikadeposu");
    private static final String SIGNATORY_DIR = FilenameUtils.concat(USER_HOME, "signatory");
    private static final String CONFIG_DIR = FilenameUtils.concat(SIGNATORY_DIR, "config");

    private final File certvalPolicyFile;
    private final File certvalPolicyMalimuhurFile;

    private final File signatureConfigFile;
    private final File xmlsignatureConfigFile;
    private final File smartcardConfigFile;

    private final File licenceFile;
    private final File certstoreFile;
    /**
     * Holds the version of the config set last copied from the classpath; only the version check
     * reads and writes it, and no getter exposes it.
     */
    private final File configVersionFile;

    /**
     * Only builds path objects; nothing on disk is touched until init.
     */
    public ConfigManager() {
        this.certvalPolicyFile = new File(FilenameUtils.concat(CONFIG_DIR, "certval-policy.xml"));
        this.certvalPolicyMalimuhurFile = new File(FilenameUtils.concat(CONFIG_DIR, "certval-policy-malimuhur.xml"));
        this.signatureConfigFile = new File(FilenameUtils.concat(CONFIG_DIR, "esya-signature-config.xml"));
        this.xmlsignatureConfigFile = new File(FilenameUtils.concat(CONFIG_DIR, "xmlsignature-config.xml"));
        this.smartcardConfigFile = new File(FilenameUtils.concat(CONFIG_DIR, "smartcard-config.xml"));
        this.licenceFile = new File(FilenameUtils.concat(CONFIG_DIR, "lisans.xml"));
        this.certstoreFile = new File(FilenameUtils.concat(CERT_DATABASE, "SertifikaDeposu.svt"));
        this.configVersionFile = new File(FilenameUtils.concat(CONFIG_DIR, "config-version.txt"));
    }

    @Override
    public void init() throws Exception {
        // forceMkdir also creates the signatory parent, and it throws IOException if a plain file
        // already sits at that path.
        FileUtils.forceMkdir(new File(CONFIG_DIR));
        
        // Uygulamanın kullandığı önemli dizin bilgilerini INFO seviyesinde logla
        logStartupInfo();
        
        // Config versiyon kontrolü - tüm dosyaların güncellenip güncellenmeyeceğini belirle
        boolean shouldUpdateConfigs = checkAndUpdateConfigVersion();
        
        // The version file has already been written at this point. So if any of these calls
        // throws, init stops, and the next start sees equal versions and only recreates files that
        // are missing.
        createLisansXml(shouldUpdateConfigs);
        createCertStore(shouldUpdateConfigs);
        createSmartCardConfigXml(shouldUpdateConfigs);
        createCertvalPolicyXml(shouldUpdateConfigs);
        createCertvalPolicyMalimuhurXml(shouldUpdateConfigs);
        createXmlsignatureConfigXml(shouldUpdateConfigs);
        createSignatureConfigXml(shouldUpdateConfigs);

        // The license is read from the file on disk, not from the resource, so a local copy kept
        // when the versions match is the one loaded. Errors are logged and rethrown, so init
        // fails, and in Main the error reaches the general catch block.
        try (var fs = new FileInputStream(licenceFile)) {
            LicenseUtil.setLicenseXml(fs);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Uygulama başlangıcında önemli dizin bilgilerini INFO seviyesinde loglar
     */
    private void logStartupInfo() {
        // Wrapped so that a failure while logging never stops startup; each property has a
        // fallback value, so a missing property is logged as "unknown" or an empty string.
        try {
            String osName = System.getProperty("os.name", "unknown");
            String osVersion = System.getProperty("os.version", "unknown");
            String osArch = System.getProperty("os.arch", "unknown");
            String javaVersion = System.getProperty("java.version", "unknown");
            String javaVendor = System.getProperty("java.vendor", "unknown");
            String userHome = System.getProperty("user.home", "");
            
            log.info("Uygulama başlatılıyor...");
            log.info("İşletim Sistemi: {} {} ({}), Java: {} ({})", osName, osVersion, osArch, javaVersion, javaVendor);
            log.info("Kullanıcı Dizini (user.home): {}", userHome);
            log.info("Signatory Ana Dizini: {}", SIGNATORY_DIR);
            log.info("Config Dizini: {}", CONFIG_DIR);
            log.info("Sertifika Veritabanı Dizini: {}", CERT_DATABASE);
            log.info("Konfigürasyon Dosyaları:");
            log.info(" - Lisans: {}", licenceFile);
            log.info(" - Sertifika Deposu: {}", certstoreFile);
            log.info(" - Smartcard Config: {}", smartcardConfigFile);
            log.info(" - Certval Policy: {}", certvalPolicyFile);
            log.info(" - Certval Policy (Mali Mühür): {}", certvalPolicyMalimuhurFile);
            log.info(" - XML Signature Config: {}", xmlsignatureConfigFile);
            log.info(" - eSya Signature Config: {}", signatureConfigFile);
            log.info(" - Config Version: {}", configVersionFile);
        } catch (Exception e) {
            log.warn("Başlangıç bilgileri yazdırılırken hata oluştu: {}", e.getMessage());
        }
    }
    
    // Getter metodları
    @Override
    public File getCertvalPolicyFile() {
        return certvalPolicyFile;
    }
    
    @Override
    public File getCertvalPolicyMalimuhurFile() {
        return certvalPolicyMalimuhurFile;
    }
    
    @Override
    public File getSignatureConfigFile() {
        return signatureConfigFile;
    }
    
    @Override
    public File getXmlsignatureConfigFile() {
        return xmlsignatureConfigFile;
    }
    
    @Override
    public File getSmartcardConfigFile() {
        return smartcardConfigFile;
    }
    
    @Override
    public File getLicenceFile() {
        return licenceFile;
    }
    
    @Override
    public File getCertstoreFile() {
        return certstoreFile;
    }

    private URL getResourceURL(String aResourceName) throws IOException {
        // A leading slash resolves from the classpath root; commons-io throws IOException when the
        // resource is absent, so a missing bundled file makes init fail.
        return IOUtils.resourceToURL(aResourceName);
    }
    
    private String getResourceString(String aResourceName) throws IOException {
        return IOUtils.resourceToString(aResourceName, StandardCharsets.UTF_8);
    }

    /**
     * Returns the plain absolute path, for example the store file under the user home, not a file:
     * URL; this string is what gets substituted into the templates.
     */
    private String toFileUrl(File file) {
        // Dosyanın mutlak yolu olduğu gibi kullanılır
        String url = file.getAbsolutePath();
        log.info("Converted file URL new style2: {}", url);
        return url;
    }

    private void createLisansXml(boolean forceUpdate) throws IOException {
        // The file is skipped only when it exists and no update is forced; a forced update
        // overwrites any local edits. copyURLToFile also creates missing parent folders.
        if (licenceFile.exists() && !forceUpdate)
        {
            log.info("Lisans dosyası zaten mevcut, kopyalama atlandı: {}", licenceFile);
            return;
        }
        
        // Lisans dosyasını resource'tan kopyala
        org.apache.commons.io.FileUtils.copyURLToFile(getResourceURL("/config/lisans.xml"), licenceFile);
        log.info("Lisans dosyası {}: {}", forceUpdate ? "güncellendi" : "oluşturuldu", licenceFile);
    }
    
    private void createCertStore(boolean forceUpdate) throws IOException {
        File file = certstoreFile;
        // The store lives outside CONFIG_DIR, so its folder is created here, even when the copy is
        // then skipped.
        FileUtils.forceMkdir(file.getParentFile());
        if (file.exists() && !forceUpdate) {
            log.info("Sertifika deposu zaten mevcut, kopyalama atlandı: {}", file);
            return;
        }
        
        FileUtils.copyURLToFile(getResourceURL("/config/SertifikaDeposu.svt"), file);
        log.info("Sertifika deposu {}: {}", forceUpdate ? "güncellendi" : "oluşturuldu", file);
    }

    private void createSmartCardConfigXml(boolean forceUpdate) throws IOException {
        if (smartcardConfigFile.exists() && !forceUpdate) {
            log.info("Smartcard config zaten mevcut, kopyalama atlandı: {}", smartcardConfigFile);
            return;
        }

        FileUtils.copyURLToFile(getResourceURL("/config/smartcard-config.xml"), smartcardConfigFile);
        log.info("Smartcard config {}: {}", forceUpdate ? "güncellendi" : "oluşturuldu", smartcardConfigFile);
    }

    private void createCertvalPolicyXml(boolean forceUpdate) throws IOException {
        if (certvalPolicyFile.exists() && !forceUpdate) {
            log.info("Certval policy zaten mevcut, oluşturma atlandı: {}", certvalPolicyFile);
            return;
        }

        // String.replace swaps every "@certStoreFile" in the template; if the marker is absent,
        // the template is written unchanged.
        String xml = getResourceString("/config/certval-policy.xml");

        // Sertifika deposu yolunu yerleştir
        xml = xml.replace("@certStoreFile", toFileUrl(certstoreFile));
        
        // Dosyaya yaz
        FileUtils.writeStringToFile(certvalPolicyFile, xml, StandardCharsets.UTF_8);
        log.info("Certval policy {}: {}", forceUpdate ? "güncellendi" : "oluşturuldu", certvalPolicyFile);
    }

    private void createCertvalPolicyMalimuhurXml(boolean forceUpdate) throws IOException {
        if (certvalPolicyMalimuhurFile.exists() && !forceUpdate) {
            log.info("Certval policy (Mali Mühür) zaten mevcut, kopyalama atlandı: {}", certvalPolicyMalimuhurFile);
            return;
        }
        
        // Copied byte for byte: unlike the other policy file, no placeholder is filled in.
        FileUtils.copyURLToFile(getResourceURL("/config/certval-policy-malimuhur.xml"), certvalPolicyMalimuhurFile);
        log.info("Certval policy (Mali Mühür) {}: {}", forceUpdate ? "güncellendi" : "oluşturuldu", certvalPolicyMalimuhurFile);
    }

    private void createXmlsignatureConfigXml(boolean forceUpdate) throws IOException {
        if (xmlsignatureConfigFile.exists() && !forceUpdate) {
            log.info("XML Signature config zaten mevcut, oluşturma atlandı: {}", xmlsignatureConfigFile);
            return;
        }
        
        // The bundled name certval-policy-test.xml is mapped to the local certval-policy.xml path.
        // The first replacement's output cannot contain "certval-policy-malimuhur.xml", so the
        // second replacement never rewrites it.
        String xml = getResourceString("/config/xmlsignature-config.xml");
        
        // Değerleri güncelle
        xml = xml.replace("certval-policy-test.xml", toFileUrl(certvalPolicyFile))
                 .replace("certval-policy-malimuhur.xml", toFileUrl(certvalPolicyMalimuhurFile));
        
        // Dosyaya yaz
        FileUtils.writeStringToFile(xmlsignatureConfigFile, xml, StandardCharsets.UTF_8);
        log.info("XML Signature config {}: {}", forceUpdate ? "güncellendi" : "oluşturuldu", xmlsignatureConfigFile);
    }

    private void createSignatureConfigXml(boolean forceUpdate) throws IOException {
        if (signatureConfigFile.exists() && !forceUpdate) {
            log.info("eSya Signature config zaten mevcut, oluşturma atlandı: {}", signatureConfigFile);
            return;
        }
        
        // Uses the same two replacements as the XML signature config, so both configs point at the
        // same local policy files.
        String xml = getResourceString("/config/esya-signature-config.xml");
        
        // Değerleri güncelle
        xml = xml.replace("certval-policy-test.xml", toFileUrl(certvalPolicyFile))
                 .replace("certval-policy-malimuhur.xml", toFileUrl(certvalPolicyMalimuhurFile));
        
        // Dosyaya yaz
        FileUtils.writeStringToFile(signatureConfigFile, xml, StandardCharsets.UTF_8);
        log.info("eSya Signature config {}: {}", forceUpdate ? "güncellendi" : "oluşturuldu", signatureConfigFile);
    }
    
    /**
     * JAR'daki config-version.txt ile lokaldeki config-version.txt versiyonlarını karşılaştırır
     * JAR versiyonu daha yeni ise tüm konfigürasyon dosyalarını güncelle
     *
     * @return true eğer konfigürasyon dosyalarının güncellenmesi gerekiyorsa
     * @throws IOException
     */
    private boolean checkAndUpdateConfigVersion() throws IOException {
        // A missing bundled version resource throws here and aborts init before any file is
        // written.
        String jarVersion = readJarVersion();
        String localVersion = readLocalVersion();
        
        log.info("Config versiyon kontrolü: JAR={}, Lokal={}", jarVersion, localVersion);
        
        // A null value covers both a missing file and an unreadable one, so an unreadable local
        // version is treated like a first install and every file is rewritten.
        if (localVersion == null) {
            // İlk kurulum - config-version.txt yok
            log.info("Lokal config version dosyası bulunamadı, yeni konfigürasyon oluşturulacak");
            // JAR'dan config-version.txt'yi kopyala
            FileUtils.copyURLToFile(getResourceURL("/config/config-version.txt"), configVersionFile);
            log.info("Config version dosyası oluşturuldu: {}", configVersionFile);
            return true;
        }
        
        // Versiyon karşılaştırması - parça parça sayısal karşılaştırma
        // Örnek: "1.1.0" > "1.0.0"
        int comparison = compareVersions(jarVersion, localVersion);
        
        // Example: bundled "1.1.0" against local "1.0.0" compares 1 with 1, then 1 with 0, gives a
        // positive result, copies the new version file and forces all files to be rewritten.
        if (comparison > 0) {
            // JAR versiyonu daha yeni - konfigürasyon dosyalarını güncelle
            log.info("JAR versiyonu daha yeni, konfigürasyon dosyaları güncellenecek");
            // config-version.txt dosyasını güncelle
            FileUtils.copyURLToFile(getResourceURL("/config/config-version.txt"), configVersionFile);
            log.info("Config version dosyası güncellendi: {}", configVersionFile);
            return true;
        } else if (comparison == 0) {
            log.info("Config versiyonları eşit, güncelleme gerekmiyor");
            return false;
        } else {
            // Lokal versiyon daha yeni - bu durumda güncelleme yapma
            log.warn("Lokal config versiyonu JAR versiyonundan daha yeni! (Lokal={}, JAR={})", localVersion, jarVersion);
            return false;
        }
    }
    
    /**
     * JAR'daki config-version.txt dosyasından versiyon bilgisini okur
     *
     * @return versiyon string'i (örn: "1.0.0")
     * @throws IOException
     */
    private String readJarVersion() throws IOException {
        // Trimming removes a trailing newline, so "1.0.0" plus a line break compares the same as
        // "1.0.0".
        return getResourceString("/config/config-version.txt").trim();
    }
    
    /**
     * Lokaldeki config-version.txt dosyasından versiyon bilgisini okur
     *
     * @return versiyon string'i veya null eğer dosya yoksa
     */
    private String readLocalVersion() {
        try {
            if (!configVersionFile.exists()) {
                return null;
            }
            // Also trimmed, so both sides of compareVersions are free of surrounding whitespace.
            return FileUtils.readFileToString(configVersionFile, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            log.warn("Lokal config version okunamadı: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * İki versiyon string'ini karşılaştırır
     * Basit semantic versioning karşılaştırması (x.y.z formatı)
     *
     * @param v1 birinci versiyon
     * @param v2 ikinci versiyon
     * @return v1 > v2 ise pozitif, v1 == v2 ise 0, v1 < v2 ise negatif
     */
    public static int compareVersions(String v1, String v2) {
        // Splits on literal dots. Missing trailing parts count as 0, so "1.2" equals "1.2.0".
        // Parts that are not numbers count as 0, so "1.a" equals "1.0", and an empty string
        // compares as "0".
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int num1 = i < parts1.length ? parseIntSafe(parts1[i]) : 0;
            int num2 = i < parts2.length ? parseIntSafe(parts2[i]) : 0;
            
            if (num1 != num2) {
                // Returns at the first part that differs: "2.0" against "1.9" compares 2 with 1
                // and is positive without looking at 0 and 9.
                return Integer.compare(num1, num2);
            }
        }
        
        return 0;
    }
    
    /**
     * String'i integer'a güvenli şekilde çevirir
     *
     * @param str dönüştürülecek string
     * @return integer değer veya 0 (parse hatası durumunda)
     */
    private static int parseIntSafe(String str) {
        try {
            // A leading sign is accepted, so "-1" gives -1, while spaces, letters or values beyond
            // int range throw and fall back to 0.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
