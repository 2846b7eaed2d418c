/*
 * Checks that an AUTO_AUTH_ACCOUNT_CREDIT value written straight into the properties file is
 * loaded by the next KioskConfigPane and is not overwritten by that pane's own save.
 */
package DrabeRel.Config;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class KioskConfigPaneTest {

    @Test
    public void theNewAccountCreditSurvivesARestartAndTheNextSave() throws Exception {
        File file = Main.appFile("data/config/gui/KioskConfigPane.properties");
        // The file's bytes are kept so that finally can put them back, or delete the file if there
        // was none.
        byte[] before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        try {
            new KioskConfigPane().savePreferences(); // every setting in the file
            Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream(file)) { prop.load(in); }
            prop.setProperty("AUTO_AUTH_ACCOUNT_CREDIT", "250");
            try (FileOutputStream out = new FileOutputStream(file)) { prop.store(out, null); }

            // Building a new pane loads the edited file, so the static field should now hold 250
            // even after its save.
            new KioskConfigPane().savePreferences();
            assertEquals(250, KioskConfigPane.AUTO_AUTH_ACCOUNT_CREDIT);
        } finally {
            if (before != null) Files.write(file.toPath(), before);
            else file.delete();
        }
    }
}
