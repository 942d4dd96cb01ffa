/*
 * Checks how the config manager's init treats the config-version file against the bundled files,
 * and that a licence which is not XML makes init fail. It uses the shared program from TestApp.
 */
package com.pelrafen.imza.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelrafen.imza.TestApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigManagerTest {
    private static IConfigManager configManager;
    private static File versionFile;

    @BeforeAll
    static void startProgram() throws Exception {
        configManager = TestApp.start().getInstance(IConfigManager.class);
        // The version file sits beside the smartcard config.
        versionFile = new File(configManager.getSmartcardConfigFile().getParentFile(), "config-version.txt");
    }

    @Test
    void newerBundledVersionRewritesFilesAndOlderKeepsThem() throws Exception {
        File smartcardConfig = configManager.getSmartcardConfigFile();
        String bundled = Files.readString(smartcardConfig.toPath());

        // A version older than the bundled one should make init overwrite the local edit and store
        // 1.0.0.
        Files.writeString(versionFile.toPath(), "0.9.9");
        Files.writeString(smartcardConfig.toPath(), "<local-edit/>");
        configManager.init();
        assertEquals(bundled, Files.readString(smartcardConfig.toPath()));
        assertEquals("1.0.0", Files.readString(versionFile.toPath()).trim());

        // 1.10.0 must count as newer than 1.0.0, so the local edit survives and the stored version
        // is kept.
        Files.writeString(versionFile.toPath(), "1.10.0");
        Files.writeString(smartcardConfig.toPath(), "<local-edit/>");
        configManager.init();
        assertEquals("<local-edit/>", Files.readString(smartcardConfig.toPath()));
        assertEquals("1.10.0", Files.readString(versionFile.toPath()).trim());

        // Restores both files so later tests see the bundled state.
        Files.writeString(versionFile.toPath(), "1.0.0");
        Files.writeString(smartcardConfig.toPath(), bundled);
    }

    @Test
    void licenceThatIsNotXmlFailsInit() throws Exception {
        File licence = configManager.getLicenceFile();
        String original = Files.readString(licence.toPath());
        // The version is set to the bundled one, so init does not rewrite the broken licence
        // before validating it.
        Files.writeString(versionFile.toPath(), "1.0.0");
        Files.writeString(licence.toPath(), "not a licence");
        try {
            assertThrows(Exception.class, configManager::init);
        } finally {
            Files.writeString(licence.toPath(), original);
        }
    }
}
