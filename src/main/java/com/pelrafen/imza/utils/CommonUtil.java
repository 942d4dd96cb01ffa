package com.pelrafen.imza.utils;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class CommonUtil {


    public static boolean isWindows(){

        return System.getProperty("os.name").toLowerCase().contains("win");

    }

    /**
     * Returns the base folder under which "signatory/logs" is created: C:/bulut_imza on Windows,
     * otherwise (or when that folder cannot be made) user.home.
     */
    public static String getUserHome(){

        String defaultHome = System.getProperty("user.home");

        // Windows için C:/bulut_imza klasörü oluştur ve döndür
        if(isWindows()){
            String path = "C:/bulut_imza";
            try {
                File dir = new File(path);
                if (!dir.exists()) {
                    FileUtils.forceMkdir(dir);
                }
                // Log klasörünü de oluştur
                File logsDir = new File(dir, "signatory/logs");
                if (!logsDir.exists()) {
                    FileUtils.forceMkdir(logsDir);
                }
                return path;
            } catch (Exception e) {
                // Oluşturulamazsa aşağıda user.home altında devam et
            }
        }

        // Mac/Linux için (ya da Windows klasörü oluşturulamazsa) klasörleri oluştur
        try {
            File logsDir = new File(defaultHome, "signatory/logs");
            if (!logsDir.exists()) {
                FileUtils.forceMkdir(logsDir);
            }
        } catch (Exception e) {
            // Klasör oluşturulamazsa sessizce devam et
        }

        return defaultHome;
    }

    /**
     * The running program's version: the jar's Implementation-Version, or "dev" when it runs
     * outside the jar.
     */
    public static String getAppVersion(){
        String version = CommonUtil.class.getPackage().getImplementationVersion();
        return version != null ? version : "dev";
    }

}
