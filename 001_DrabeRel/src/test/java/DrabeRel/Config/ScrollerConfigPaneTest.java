/*
 * Checks that saving ScrollerConfigPane keeps a FONT_SIZE set from outside rather than resetting
 * it to a stored value.
 */
package DrabeRel.Config;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Main;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class ScrollerConfigPaneTest {

    @Test
    public void aSettingChangeKeepsTheFontSizedByTheCdgWindow() throws Exception {
        File file = Main.appFile("data/config/gui/ScrollerConfig.properties");
        byte[] before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        try {
            // With no file, the pane starts from its defaults, which include proportional
            // scrolling.
            file.delete();
            ScrollerConfigPane scp = new ScrollerConfigPane();
            assertTrue(ScrollerConfigPane.SCROLLER_PROPORTIONAL);
            ScrollerConfigPane.FONT_SIZE = 30; // as the CDG window sets it from its height
            scp.savePreferences();             // what a style or colour change does first
            // This fails if the save puts a stored size back over the value set just before.
            assertEquals(30, ScrollerConfigPane.FONT_SIZE);
        } finally {
            if (before != null) Files.write(file.toPath(), before);
            else file.delete();
        }
    }
}
