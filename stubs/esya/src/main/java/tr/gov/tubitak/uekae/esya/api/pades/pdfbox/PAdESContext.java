/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.pades.pdfbox;

import tr.gov.tubitak.uekae.esya.api.signature.config.Config;

public class PAdESContext {
    private Config config;

    public void setConfig(Config config) {
        this.config = config;
    }
}
