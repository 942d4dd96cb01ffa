/*
 * Loads the application's icon and logo images from the classpath root through the class loader
 * and decodes them with ImageIO, logging and returning null when decoding throws an IOException.
 */
package com.pelrafen.imza.utils;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IconHelper {

    private static final Logger log = LogManager.getLogger(IconHelper.class);

    public static Image loadIcon(){
        URL imageUrl = IconHelper.class.getClassLoader().getResource("icon.png");

        // A missing icon.png is logged as a warning and yields null rather than an exception, so
        // callers must handle null.
        if(imageUrl == null){
            log.warn("Icon file not found!");
            return null;
        }

        try {
            return ImageIO.read(imageUrl);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public static Image loadLogo(){
        URL imageUrl = IconHelper.class.getClassLoader().getResource("logo.png");
        try {
            assert imageUrl != null;
            return ImageIO.read(imageUrl);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
