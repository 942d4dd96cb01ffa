/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.common.util;

import java.util.HexFormat;

public final class StringUtil {
    private StringUtil() {
    }

    /** Baytları onaltılık metin olarak döndürür (kart seri numarası için). */
    public static String toString(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
