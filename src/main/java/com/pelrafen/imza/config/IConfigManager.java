package com.pelrafen.imza.config;

import java.io.File;

/**
 * Konfigürasyon yöneticisi arayüzü.
 * <p>
 * Bu arayüz, uygulamanın konfigürasyon dosyalarını yönetmek için
 * gerekli metotları tanımlar.
 * </p>
 */
public interface IConfigManager {
    /**
     * Konfigürasyon yöneticisini başlatır ve gerekli konfigürasyon dosyalarını oluşturur
     *
     * @throws Exception başlatma işlemi başarısız olursa
     */
    void init() throws Exception;
    
    /**
     * Sertifika doğrulama politikası dosyasını getirir
     *
     * @return sertifika doğrulama politikası dosyası
     */
    File getCertvalPolicyFile();
    
    /**
     * Mali mühür sertifika doğrulama politikası dosyasını getirir
     *
     * @return mali mühür sertifika doğrulama politikası dosyası
     */
    File getCertvalPolicyMalimuhurFile();

    /**
     * İmza yapılandırma dosyasını getirir
     *
     * @return eSya imza yapılandırma dosyası
     */
    File getSignatureConfigFile();
    
    /**
     * XML imza yapılandırma dosyasını getirir
     *
     * @return XML imza yapılandırma dosyası
     */
    File getXmlsignatureConfigFile();

    /**
     * Akıllı kart yapılandırma dosyasını getirir
     *
     * @return akıllı kart yapılandırma dosyası
     */
    File getSmartcardConfigFile();

    /**
     * Lisans dosyasını getirir
     *
     * @return lisans dosyası
     */
    File getLicenceFile();
    
    /**
     * Sertifika deposu dosyasını getirir
     *
     * @return sertifika deposu dosyası
     */
    File getCertstoreFile();
}
