package com.pelrafen.imza.update;

import com.pelrafen.imza.util.PlatformUtil;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Lombok generates accessors, equals/hashCode, toString, a builder and an all-arguments
 * constructor.
 */
@Data
@Builder
@AllArgsConstructor
public class BinaryUpdateInfo {

    private String version;

    private String releaseNotes;

    private String publicationDate;

    // Platform-specific downloads, keyed by platform key
    private Map<String, PlatformDownload> platformDownloads;

    /**
     * The dialog shows this value only when it is greater than zero.
     */
    private long fileSize;

    /**
     * Gets download URL for current platform
     * @return URL for current platform, or null if not available
     */
    public String getDownloadUrlForCurrentPlatform() {
        String platformKey = PlatformUtil.getPlatformKey();
        // Returns null when the current platform key has no entry or that entry has no url.
        PlatformDownload download = platformDownloads.get(platformKey);
        return download != null ? download.getUrl() : null;
    }

    @Data
    @Builder
    @AllArgsConstructor
    public static class PlatformDownload {
        private String url;
        private String md5;
        private long size;
    }
}
