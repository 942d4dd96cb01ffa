/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.asn.x509;

import java.util.Map;

import javax.security.auth.x500.X500Principal;

/** A distinguished name. */
public class EName {
    private static final Map<String, String> KEYWORDS = Map.of(
            "2.5.4.5", "SERIALNUMBER",
            "1.2.840.113549.1.9.1", "EMAILADDRESS");

    private final X500Principal principal;

    EName(X500Principal principal) {
        this.principal = principal;
    }

    /** The name as "CN=…, SERIALNUMBER=…, O=…, C=…", most specific part first. */
    public String stringValue() {
        return principal.getName(X500Principal.RFC1779, KEYWORDS);
    }
}
