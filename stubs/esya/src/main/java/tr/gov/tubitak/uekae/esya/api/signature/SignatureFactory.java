/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.signature;

import java.io.IOException;
import java.io.InputStream;

import tr.gov.tubitak.uekae.esya.api.pades.pdfbox.PAdESContainer;
import tr.gov.tubitak.uekae.esya.api.pades.pdfbox.PAdESContext;

public final class SignatureFactory {
    private SignatureFactory() {
    }

    /** Reads a document in the given format; PAdES (PDF) is the one the stand-in knows. */
    public static SignatureContainer readContainer(SignatureFormat format, InputStream in, PAdESContext context)
            throws IOException {
        return new PAdESContainer(in.readAllBytes(), context);
    }
}
