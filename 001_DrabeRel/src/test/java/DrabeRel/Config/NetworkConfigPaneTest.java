/*
 * Checks that NetworkConfigPane creates its properties file when there is none, and that values
 * changed through its fields are written and read back by a new pane.
 */
package DrabeRel.Config;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Main;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class NetworkConfigPaneTest {

    @Test
    public void settingsChangedInThePaneSurviveARestart() throws Exception {
        File file = Main.appFile("data/config/gui/NetworkConfigPane.properties");
        byte[] before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        try {
            // Deleting the file first makes the constructor start from nothing, which wasEmpty
            // then reports.
            file.delete();
            NetworkConfigPane ncp = new NetworkConfigPane();
            assertTrue(NetworkConfigPane.wasEmpty);
            assertTrue(file.exists());

            ncp.cb_oscEnabled.setSelected(true);
            ncp.tf_rcvPlay.setText("/kj/play");
            ncp.updateHTTPPort("8123");
            // The statics are cleared so the asserts below can pass only if the second pane
            // reloads them from the file.
            NetworkConfigPane.OSC_ENABLED = false;
            NetworkConfigPane.OSC_RECEIVE_PLAY = null;
            NetworkConfigPane.HTTP_PORT = null;

            new NetworkConfigPane();
            assertFalse(NetworkConfigPane.wasEmpty);
            assertTrue(NetworkConfigPane.OSC_ENABLED);
            assertEquals("/kj/play", NetworkConfigPane.OSC_RECEIVE_PLAY);
            assertEquals("8123", NetworkConfigPane.HTTP_PORT);
        } finally {
            if (before != null) Files.write(file.toPath(), before);
            else file.delete();
        }
    }
}
