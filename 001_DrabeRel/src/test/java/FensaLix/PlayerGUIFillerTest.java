/*
 * Checks that the end of a song fades the filler music back up even when the song never reported a
 * level. A SmartCrossfade whose listener only records each fade replaces the GUI's own. Karaoke
 * start records a fade down, and playerEOF must add the fade up.
 */
package FensaLix;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Config.KaraokeConfigPane;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

// Needs a display (CDG window): run under xvfb-run.
public class PlayerGUIFillerTest {

    @Test
    public void theEndOfASongBringsTheFillerBackUp() {
        PlayerGUI.volumeBar = new JSlider(1, 100, 50);
        KaraokeConfigPane.STOP_BETWEEN_SONGS = true;
        PlayerGUI gui = new PlayerGUI(null, 0);
        List<String> fades = new CopyOnWriteArrayList<>();
        gui.smartCrossfade = new SmartCrossfade(new SmartCrossfade.FadeListener() {
            public void onFadeUp(long durationMs) { fades.add("up"); }
            public void onFadeDown(long durationMs) { fades.add("down"); }
        });
        gui.smartCrossfade.onKaraokeStart();
        gui.playerEOF();    // a song that feeds no level (JavaFX video) ends
        assertEquals(List.of("down", "up"), fades);
        gui.CDGDisplay1.external.dispose();
    }
}
