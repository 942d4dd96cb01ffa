/*
 * Fetches and parses the update feed shared by both update services, and downloads the files it
 * points to. read opens the URL with short timeouts, parses it namespace-aware with DOCTYPE
 * declarations refused, and walks every item. Config items give a version and enclosure URLs, and
 * a release item is turned into a BinaryUpdateInfo with per-platform downloads. Relative URLs are
 * resolved against the feed's own URL. download and read both go through open, so the same
 * timeouts and HTTP status check apply to each.
 */
package com.pelrafen.imza.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Güncelleme akışı (RSS 2.0). Her item'ın category'si "config" ya da "release"dir ve sürümü
 * imza:version öğesindedir. config item'ının her enclosure'ı bir konfigürasyon dosyasıdır;
 * release item'ı description (yayın notları), pubDate ve platform başına bir imza:download
 * (platform, url, md5, size) taşır. Biçim README'de anlatılır.
 */
final class UpdateFeed {
    /**
     * Namespace of the imza:version and imza:download elements. They are matched by this URI, not
     * by the prefix.
     */
    static final String NAMESPACE = "urn:pelrafen:imzager:update";
    /**
     * Used for the connect timeout and the read timeout separately, so a slow stream can take
     * longer than five seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /** Yapılandırma dosyalarının sürümü; akışta yoksa null. */
    final String configVersion;
    /**
     * Already resolved against the feed URL, and empty when the feed has no config item.
     */
    final List<URL> configFiles;
    /** Programın en yeni sürümü; akışta yoksa null. */
    final BinaryUpdateInfo release;

    private UpdateFeed(String configVersion, List<URL> configFiles, BinaryUpdateInfo release) {
        this.configVersion = configVersion;
        this.configFiles = configFiles;
        this.release = release;
    }

    static UpdateFeed read(String feedUrl) throws Exception {
        if (feedUrl == null || feedUrl.isBlank()) {
            throw new IOException("Güncelleme adresi tanımlı değil (config.update.rssUrl)");
        }
        URL url = new URL(feedUrl);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Any document with a DOCTYPE declaration fails to parse, so the feed cannot declare
        // entities.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document;
        try (InputStream in = open(url)) {
            document = factory.newDocumentBuilder().parse(in);
        }

        String configVersion = null;
        List<URL> configFiles = new ArrayList<>();
        BinaryUpdateInfo release = null;
        // Items are visited in document order. With several config items the last version wins
        // while the enclosures of all of them are collected, and with several release items the
        // last one wins.
        NodeList items = document.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String category = text(item, "category");
            String version = textNS(item, "version");
            if ("config".equals(category)) {
                configVersion = version;
                NodeList enclosures = item.getElementsByTagName("enclosure");
                for (int j = 0; j < enclosures.getLength(); j++) {
                    // A relative url attribute resolves against the feed, so "licence.xml" in a
                    // feed at /updates/rss.xml becomes /updates/licence.xml on the same host.
                    configFiles.add(new URL(url, ((Element) enclosures.item(j)).getAttribute("url")));
                }
            } else if ("release".equals(category)) {
                release = readRelease(url, item, version);
            }
        }
        return new UpdateFeed(configVersion, configFiles, release);
    }

    private static BinaryUpdateInfo readRelease(URL base, Element item, String version) throws IOException {
        Map<String, BinaryUpdateInfo.PlatformDownload> downloads = new HashMap<>();
        NodeList nodes = item.getElementsByTagNameNS(NAMESPACE, "download");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element download = (Element) nodes.item(i);
            // Keyed by the platform attribute, so a repeated platform keeps its last entry. A size
            // that does not parse as a long throws NumberFormatException out of read.
            downloads.put(download.getAttribute("platform"), BinaryUpdateInfo.PlatformDownload.builder()
                    .url(new URL(base, download.getAttribute("url")).toString())
                    .md5(download.getAttribute("md5"))
                    .size(Long.parseLong(download.getAttribute("size").trim()))
                    .build());
        }
        return BinaryUpdateInfo.builder()
                .version(version)
                .releaseNotes(text(item, "description"))
                .publicationDate(text(item, "pubDate"))
                .platformDownloads(downloads)
                .build();
    }

    /** Dosyayı kısa zaman aşımlarıyla indirir. */
    static void download(URL url, File target) throws IOException {
        try (InputStream in = open(url)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static InputStream open(URL url) throws IOException {
        var connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Connections that are not HTTP, such as file URLs, skip the status check. Any HTTP status
        // other than 200 throws with the code and the URL.
        if (connection instanceof HttpURLConnection http && http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + http.getResponseCode() + ": " + url);
        }
        return connection.getInputStream();
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        // Returns the trimmed text of the first element with that name anywhere below the parent,
        // not only among direct children, or null when there is none.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String textNS(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(NAMESPACE, localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
