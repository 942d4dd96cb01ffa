package com.pelrafen.imza.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Platform utility sınıfı.
 * İşletim sistemi ve CPU tipini tespit etmek için kullanılır.
 */
public final class PlatformUtil {

    /**
     * Used only to warn when detection falls back to UNKNOWN.
     */
    private static final Logger log = LogManager.getLogger(PlatformUtil.class);

    private PlatformUtil() {
        // Utility sınıfı - instance oluşturulmamalı
    }

    /**
     * İşletim sistemi enum'u
     */
    public enum OS {
        /**
         * These keys form the first half of the platform key, e.g. "macos" in "macos-arm64";
         * renaming one changes every key built from it.
         */
        MACOS("macos"),
        WINDOWS("windows"),
        LINUX("linux"),
        UNKNOWN("unknown");

        private final String key;

        OS(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * CPU mimarisi enum'u
     */
    public enum Arch {
        /**
         * These keys form the second half of the platform key; both "aarch64" and "arm64" property
         * values map to ARM64.
         */
        ARM64("arm64"),
        X86_64("x86_64"),
        UNKNOWN("unknown");

        private final String key;

        Arch(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * İşletim sistemini tespit eder.
     * @return Tespit edilen işletim sistemi
     */
    public static OS getOS() {
        // A missing os.name becomes an empty string, which matches no branch and yields UNKNOWN.
        String osName = System.getProperty("os.name", "").toLowerCase();

        // The mac/darwin test must stay before the "win" test, because "darwin" contains "win" and
        // would otherwise be reported as Windows.
        if (osName.contains("mac") || osName.contains("darwin")) {
            return OS.MACOS;
        } else if (osName.contains("win")) {
            return OS.WINDOWS;
        } else if (osName.contains("linux")) {
            return OS.LINUX;
        }

        log.warn("Unknown operating system: {}", osName);
        return OS.UNKNOWN;
    }

    /**
     * CPU mimarisini tespit eder.
     * @return Tespit edilen CPU mimarisi
     */
    public static Arch getArch() {
        // A missing os.arch becomes an empty string and yields UNKNOWN; 32-bit names such as "x86"
        // or "i386" also end up as UNKNOWN.
        String arch = System.getProperty("os.arch", "").toLowerCase();

        if (arch.contains("aarch64") || arch.contains("arm64")) {
            return Arch.ARM64;
        } else if (arch.contains("x86_64") || arch.contains("amd64") || arch.contains("x64")) {
            return Arch.X86_64;
        }

        log.warn("Unknown architecture: {}", arch);
        return Arch.UNKNOWN;
    }

    /**
     * Platform key'ini döndürür (os-arch formatında).
     * Örnek: "macos-arm64", "windows-x86_64"
     * @return Platform key'i
     */
    public static String getPlatformKey() {
        // Each detector runs and logs on its own, so an unknown part still produces a key, e.g.
        // "linux-unknown".
        OS os = getOS();
        Arch arch = getArch();
        return os.getKey() + "-" + arch.getKey();
    }

    /**
     * İnsan tarafından okunabilir platform açıklaması döndürür.
     * Örnek: "macOS (Apple Silicon)", "Windows (Intel/AMD 64-bit)"
     * @return Platform açıklaması
     */
    public static String getPlatformDescription() {
        OS os = getOS();
        Arch arch = getArch();

        StringBuilder desc = new StringBuilder();

        // Unknown parts are described rather than rejected, e.g. "Linux (Unknown Architecture)".
        switch (os) {
            case MACOS:
                desc.append("macOS");
                break;
            case WINDOWS:
                desc.append("Windows");
                break;
            case LINUX:
                desc.append("Linux");
                break;
            default:
                desc.append("Unknown OS");
                break;
        }

        desc.append(" (");

        switch (arch) {
            case ARM64:
                // ARM64 is labelled Apple Silicon only on macOS; on Windows or Linux it reads
                // "ARM64".
                if (os == OS.MACOS) {
                    desc.append("Apple Silicon");
                } else {
                    desc.append("ARM64");
                }
                break;
            case X86_64:
                desc.append("Intel/AMD 64-bit");
                break;
            default:
                desc.append("Unknown Architecture");
                break;
        }

        desc.append(")");

        return desc.toString();
    }

    /**
     * macOS üzerinde çalışıp çalışmadığını kontrol eder.
     * @return macOS ise true
     */
    public static boolean isMacOS() {
        return getOS() == OS.MACOS;
    }

    /**
     * Windows üzerinde çalışıp çalışmadığını kontrol eder.
     * @return Windows ise true
     */
    public static boolean isWindows() {
        return getOS() == OS.WINDOWS;
    }

    /**
     * Linux üzerinde çalışıp çalışmadığını kontrol eder.
     * @return Linux ise true
     */
    public static boolean isLinux() {
        return getOS() == OS.LINUX;
    }
}
