package com.pelrafen.imza;

import com.pelrafen.imza.config.AppModule;
import com.pelrafen.imza.config.IConfigManager;
import com.pelrafen.imza.server.AppServer;
import com.pelrafen.imza.update.BinaryUpdateService;
import com.pelrafen.imza.update.ConfigUpdateService;
import com.pelrafen.imza.utils.CommonUtil;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.net.BindException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;

public class Main {

    public static void main(String[] args) {
        try {
            // 0. Application Data Directory setup (System Properties must be set early)
            System.setProperty("app_config", CommonUtil.getUserHome());
            // Both properties are set before the injector exists, so any object built during
            // injection already sees them. A feed URL given with -D is kept.
            System.setProperty("config.update.rssUrl", System.getProperty("config.update.rssUrl", "https://vendor.example/for-doctors/signatory/config/update.xml"));

            // 1. Guice Injector başlatma
            Injector injector = Guice.createInjector(new AppModule());

            // 2. GÜNCELLEME KONTROLÜ (Gelen bir JAR varsa işle ve çık)
            BinaryUpdateService binaryUpdateService = injector.getInstance(BinaryUpdateService.class);
            // A false result means this process must not go on; it exits with status 0 before the
            // config is initialised or the server is obtained.
            if (!binaryUpdateService.checkAndHandleUpdate()) {
                System.exit(0);
                return;
            }

            // 3. Normal Başlatma Süreci (Güncelleme yoksa devam et)
            IConfigManager configManager = injector.getInstance(IConfigManager.class);
            configManager.init();

            // 4. Sunucuyu başlatma
            injector.getInstance(AppServer.class);

            // AWT işlemleri her zaman Event Dispatch Thread'de yapılmalı
            SwingUtilities.invokeLater(() -> {
                // The instance is fetched only for its side effect: the constructor builds the
                // tray icon, so construction has to happen on the event dispatch thread.
                injector.getInstance(SystemTrayManager.class);
            });

            // 5. Config güncelleme servisini arka planda başlat
            ConfigUpdateService updateService = injector.getInstance(ConfigUpdateService.class);
            updateService.checkForUpdatesAsync();

        } catch (Exception e) {
            // BindException kontrolü - birden fazla seviye için
            boolean isPortInUse = false;
            // A BindException may arrive wrapped, so the whole cause chain is walked. The message
            // test parses as "address already in use" OR ("port" AND "in use"), because && binds
            // tighter than ||.
            Throwable current = e;
            while (current != null) {
                if (current instanceof BindException) {
                    isPortInUse = true;
                    break;
                }
                String message = current.getMessage();
                if (message != null && 
                    (message.toLowerCase().contains("address already in use") ||
                     message.toLowerCase().contains("port") && message.toLowerCase().contains("in use"))) {
                    isPortInUse = true;
                    break;
                }
                current = current.getCause();
            }
            
            if (isPortInUse) {
                // Port zaten kullanımda - başka bir instance çalışıyor
                try {
                    // Any exception from the dialog, for instance when there is no display, is
                    // ignored, and the exit below still happens.
                    JOptionPane.showMessageDialog(
                            null,
                            "Uygulama zaten çalışıyor. Lütfen mevcut örneği durdurup tekrar çalıştırın.",
                            "Bulut İmza",
                            JOptionPane.INFORMATION_MESSAGE
                    );
                } catch (Throwable throwable) {
                    // GUI gösterilemezse sessizce çık
                }
                System.exit(0);
            } else {
                // Diğer hatalar
                LogManager.getLogger(Main.class).error(e.getMessage(), e);
            }
        }
    }

}
