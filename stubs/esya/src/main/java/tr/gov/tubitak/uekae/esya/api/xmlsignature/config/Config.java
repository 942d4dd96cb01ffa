/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.xmlsignature.config;

/** The XML signature configuration, read from its XML file; a missing or malformed file throws. */
public class Config extends tr.gov.tubitak.uekae.esya.api.signature.config.Config {
    public Config(String path) {
        super(path);
    }
}
