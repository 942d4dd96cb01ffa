/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.signature.config;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/** The signature configuration, read from its XML file; a missing or malformed file throws. */
public class Config {
    private final Document document;

    public Config(String path) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new File(path));
        } catch (Exception e) {
            throw new IllegalArgumentException("Yapılandırma dosyası okunamadı: " + path, e);
        }
    }
}
