/*
 * Shows a system tray icon whose popup menu and double click control the local signing server,
 * reached through a lazily resolved AppServer provider. All setup runs in the constructor, so
 * creating this singleton is enough to show the icon; Main requests it on the Swing event thread
 * after the server has been obtained. The menu actions and updateServerStatus all write the
 * serverRunning flag and then refresh both the tooltip and the disabled "Durum:" menu label, so
 * the icon and the menu report the same state. When the tray is unsupported or the icon image
 * fails to load, trayIcon stays null, and every later step checks for that and does nothing.
 */
package com.pelrafen.imza;

import com.pelrafen.imza.server.AppServer;
import com.pelrafen.imza.utils.IconHelper;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Sistem tepsisi yöneticisi.
 * <p>
 * Bu sınıf, uygulamanın sistem tepsisinde (system tray) çalışmasını sağlar.
 * </p>
 * <p>
 * Özellikler:
 * <ul>
 *   <li>Sistem tepsisinde uygulama simgesini gösterme</li>
 *   <li>Sağ tıklama menüsü (durum görüntüleme, sunucu yönetimi, uygulamadan çıkış)</li>
 *   <li>Çift tıklama ile tarayıcıda açma</li>
 *   <li>Sunucu durumu gösterme (çalışıyor/durduruldu)</li>
 *   <li>Masaüstü bildirimleri</li>
 * </ul>
 * </p>
 */
@Singleton
public class SystemTrayManager {
    private static final Logger log = LogManager.getLogger(SystemTrayManager.class);
    
    /**
     * A Provider rather than the server itself, so the AppServer object is looked up each time a
     * menu action runs, not when the tray is built.
     */
    private final Provider<AppServer> appServerProvider;
    private TrayIcon trayIcon;
    /**
     * Starts as true because Main obtains AppServer before the tray is created; only the menu
     * actions and updateServerStatus change it.
     */
    private boolean serverRunning = true;
    /**
     * Opened by a double click and by the "Tarayıcıda Aç" item; the tooltip writes port 7575 as
     * its own literal, so a port change has to be made in both places.
     */
    private final String SERVER_URL = "http://localhost:7575";
    
    @Inject
    public SystemTrayManager(Provider<AppServer> appServerProvider) {
        this.appServerProvider = appServerProvider;
        // Setup runs inside the constructor and logs its failures instead of throwing, so the
        // singleton is still created, only without an icon.
        setupTray();
    }
    
    private void setupTray() {
        // These early returns leave trayIcon null, and updateTrayIconTooltip, displayNotification
        // and updateServerStatus all test for that before using it.
        if (!SystemTray.isSupported()) {
            log.error("System Tray not supported!");
            return;
        }
        
        SystemTray tray = SystemTray.getSystemTray();
        // The menu is built before the icon because TrayIcon takes the PopupMenu in its
        // constructor.
        PopupMenu popupMenu = getPopupMenu();
        
        // İkonu yükle
        Image icon = IconHelper.loadIcon();
        if (icon == null) {
            log.error("Failed to load tray icon!");
            return;
        }
        
        // This first tooltip is replaced straight away by updateTrayIconTooltip, which adds the
        // status word and the port.
        trayIcon = new TrayIcon(icon, "İmzager - Çalışıyor", popupMenu);
        trayIcon.setImageAutoSize(true);
        updateTrayIconTooltip();
        
        // Çift tıklama ile tarayıcıda aç
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a click count of 2 acts; a single click does nothing, and the popup menu is
                // shown by AWT on its own.
                if (e.getClickCount() == 2) {
                    openInBrowser();
                }
            }
        });
        
        try {
            tray.add(trayIcon);
            // The start notification is sent only after the icon has been added; if add throws
            // AWTException, the error is logged and no notification is sent.
            displayNotification("İmzager Başlatıldı", "İmzager arka planda çalışıyor.");
        } catch (AWTException e) {
            log.error("Failed to add tray icon: {}", e.getMessage(), e);
        }
    }
    
    private void updateTrayIconTooltip() {
        if (trayIcon == null) {
            return;
        }
        // Reads the shared flag; for example, after "Sunucuyu Durdur" the flag is false and the
        // tooltip ends with "Durduruldu (Port: 7575)".
        String status = serverRunning ? "Çalışıyor" : "Durduruldu";
        trayIcon.setToolTip("İmzager - " + status + " (Port: 7575)");
    }
    
    private void displayNotification(String title, String message) {
        // Both checks are needed because the menu actions and updateServerStatus can call this
        // when no icon was ever created.
        if (trayIcon != null && SystemTray.isSupported()) {
            trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
        }
    }
    
    private void openInBrowser() {
        try {
            // If the address can't be parsed or no browser can be launched, the error is logged
            // and also shown as a tray notification so the user sees it.
            Desktop.getDesktop().browse(new URI(SERVER_URL));
        } catch (IOException | URISyntaxException e) {
            log.error("Failed to open browser: {}", e.getMessage(), e);
            displayNotification("Hata", "Tarayıcı açılamadı: " + e.getMessage());
        }
    }
    
    @NotNull
    private PopupMenu getPopupMenu() {
        PopupMenu popupMenu = new PopupMenu();
        
        // Disabled so it only shows state; the restart and stop lambdas capture this same item and
        // relabel it directly.
        MenuItem statusItem = new MenuItem("Durum: Çalışıyor");
        statusItem.setEnabled(false);
        
        MenuItem openBrowserItem = new MenuItem("Tarayıcıda Aç");
        openBrowserItem.addActionListener(e -> openInBrowser());
        
        MenuItem startItem = new MenuItem("Sunucuyu Yeniden Başlat");
        startItem.addActionListener(e -> {
            // The server call comes first, so if restart throws, the flag, tooltip and label keep
            // their previous values.
            appServerProvider.get().restart();
            serverRunning = true;
            updateTrayIconTooltip();
            statusItem.setLabel("Durum: Çalışıyor");
            displayNotification("Sunucu Yeniden Başlatıldı", "İmzager sunucusu yeniden başlatıldı.");
        });
        
        MenuItem stopItem = new MenuItem("Sunucuyu Durdur");
        stopItem.addActionListener(e -> {
            appServerProvider.get().stop();
            serverRunning = false;
            updateTrayIconTooltip();
            statusItem.setLabel("Durum: Durduruldu");
            displayNotification("Sunucu Durduruldu", "İmzager sunucusu durduruldu.");
        });
        
        MenuItem exitItem = new MenuItem("Uygulamadan Çık");
        exitItem.addActionListener((ActionEvent e) -> {
            displayNotification("Uygulama Kapatılıyor", "İmzager kapatılıyor...");
            // The server is stopped before System.exit so it shuts down before the JVM ends.
            appServerProvider.get().stop();
            System.exit(0);
        });
        
        // Insertion order is the order shown: status, then open, then restart and stop, then exit,
        // with separators between the groups.
        popupMenu.add(statusItem);
        popupMenu.addSeparator();
        popupMenu.add(openBrowserItem);
        popupMenu.addSeparator();
        popupMenu.add(startItem);
        popupMenu.add(stopItem);
        popupMenu.addSeparator();
        popupMenu.add(exitItem);
        
        return popupMenu;
    }
    
    /**
     * Sunucu durumunu günceller.
     *
     * @param running sunucu çalışıyor mu?
     */
    public void updateServerStatus(boolean running) {
        // Lets code outside the tray report the server state. The flag and tooltip are always
        // updated, but the label and the notification only when an icon exists.
        serverRunning = running;
        updateTrayIconTooltip();
        
        if (trayIcon != null && SystemTray.isSupported()) {
            String status = running ? "Çalışıyor" : "Durduruldu";
            String message = running ? "İmzager sunucusu çalışıyor." : "İmzager sunucusu durduruldu.";
            
            // Menüdeki durum öğesini güncelle
            for (int i = 0; i < trayIcon.getPopupMenu().getItemCount(); i++) {
                MenuItem item = trayIcon.getPopupMenu().getItem(i);
                if (item != null && item.getLabel().startsWith("Durum:")) {
                    item.setLabel("Durum: " + status);
                    break;
                }
            }
            
            displayNotification("Sunucu Durumu", message);
        }
    }
    
    /**
     * Eğer OS Mac ise true döner.
     *
     * @return OS Mac
     */
    private boolean isMac() {
        // Lowercased so that values like "Mac OS X" match "mac"; a missing os.name becomes an
        // empty string and yields false.
        var os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("mac");
    }
}
