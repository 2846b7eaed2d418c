/*
 * Writes an Output.properties that names the same device for mains and headphones. It then checks
 * that OutputConfigPane finds that device at index 0, starts the headphone cue bus, stops the bus
 * on closeDown, and keeps the headphones choice in the file.
 */
package DrabeRel.Config;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Main;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// Settings > Output over PortAudio and the null ALSA device, which PortAudio lists as "default" (needs xvfb-run)
public class OutputConfigPaneTest {

    @Test
    public void theSavedHeadphonesChoiceComesBackAndRunsTheCueBusUntilExit() throws Exception {
        File props = Main.appFile("data/config/gui/Output.properties");
        props.getParentFile().mkdirs();
        Files.writeString(props.toPath(), "AUDIO_DRIVER=ALSA\nMAINS_DEVICE=default\nPHONES_DEVICE=default\n");
        Main.headphoneCueBus = null;
        OutputConfigPane ocp = new OutputConfigPane();
        // The bus starts without blocking the constructor. This loop waits up to 100 tries of 50
        // ms, five seconds in all, for it to run.
        for (int i = 0; i < 100 && (Main.headphoneCueBus == null || !Main.headphoneCueBus.isRunning()); i++) Thread.sleep(50);
        assertEquals(0, OutputConfigPane.MAINS_DEVICE_IDX);
        assertEquals(0, OutputConfigPane.PHONES_DEVICE_IDX);
        assertTrue(Main.headphoneCueBus.isRunning());
        ocp.closeDown();
        assertFalse(Main.headphoneCueBus.isRunning());
        assertTrue(Files.readString(props.toPath()).contains("PHONES_DEVICE=default"));
        props.delete();
    }
}
