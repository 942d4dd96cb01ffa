/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.common.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads and keeps the licence XML. The stand-in checks no key and grants nothing: it only
 * refuses a stream that is not XML.
 */
public final class LicenseUtil {
    private static volatile Document licenseXml;

    private LicenseUtil() {
    }

    public static void setLicenseXml(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        licenseXml = factory.newDocumentBuilder().parse(in);
    }
}
