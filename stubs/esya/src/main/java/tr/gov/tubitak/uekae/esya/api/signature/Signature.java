/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.signature;

import java.util.Calendar;

import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

/** A signature being made in a container. */
public interface Signature {
    void setSigningTime(Calendar time);

    void sign(BaseSigner signer) throws Exception;
}
