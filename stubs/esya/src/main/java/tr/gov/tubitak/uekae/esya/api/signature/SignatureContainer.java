/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.signature;

import java.io.IOException;
import java.io.OutputStream;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;

/** A signed document: signatures are added to it, then it is written out. */
public interface SignatureContainer {
    Signature createSignature(ECertificate certificate);

    void write(OutputStream out) throws IOException;
}
