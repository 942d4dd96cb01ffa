/*
 * STAND-IN for the vendor's ESYA API (TÜBİTAK), which no package registry serves.
 * Written from this project's calls to it; see ../shared/esya-members.md and README.md.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.common.util.bag.Pair;

/**
 * Finds the terminals. Here a terminal is a soft card: a PKCS#12 file in the folder named by the
 * system property softcard.dir, the terminal's name being the file's name without ".p12".
 */
public final class SmartOp {
    private static final String SOFTCARD_DIR_PROPERTY = "softcard.dir";
    private static final String EXTENSION = ".p12";

    private SmartOp() {
    }

    public static String[] getCardTerminals() {
        return softCards().stream().map(SmartOp::terminalName).toArray(String[]::new);
    }

    public static Pair<Long, CardType> getSlotAndCardType(String terminal) throws SmartCardException {
        String[] terminals = getCardTerminals();
        int slot = Arrays.asList(terminals).indexOf(terminal);
        if (slot < 0) {
            throw new SmartCardException("Terminal bulunamadı: " + terminal);
        }
        return new Pair<>((long) slot, CardType.SOFT_CARD);
    }

    /** The soft card files, sorted by name; empty when the folder is not set or holds none. */
    static List<File> softCards() {
        String dir = System.getProperty(SOFTCARD_DIR_PROPERTY);
        File[] files = dir == null ? null : new File(dir).listFiles(
                file -> file.isFile() && file.getName().endsWith(EXTENSION));
        if (files == null) {
            return List.of();
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        return List.of(files);
    }

    private static String terminalName(File file) {
        String name = file.getName();
        return name.substring(0, name.length() - EXTENSION.length());
    }
}
