/*
 * Pins down SmartCrossfade's fade decisions through a listener that records only "up" or "down"
 * per callback. The tests drive the state machine directly with karaoke start, end, resume, level
 * and mode calls. They then compare the recorded sequence and the state label. Together they cover
 * pause and stop, the level threshold that treats a quiet song as over, and manual mode holding
 * the filler up.
 */
package FensaLix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

public class SmartCrossfadeTest {

    /**
     * Durations are ignored; only the order of fades is checked.
     */
    private static SmartCrossfade recording(List<String> fades) {
        return new SmartCrossfade(new SmartCrossfade.FadeListener() {
            public void onFadeUp(long durationMs) { fades.add("up"); }
            public void onFadeDown(long durationMs) { fades.add("down"); }
        });
    }

    @Test
    public void karaokeStartFadesTheFillerDownPauseAndStopBringItBackUp() {
        List<String> fades = new CopyOnWriteArrayList<>();
        SmartCrossfade sc = recording(fades);
        sc.onKaraokeStart();
        assertEquals("FADING_DOWN", sc.getStateLabel());
        sc.onFadeDownComplete();
        assertEquals("FILLER_DOWN", sc.getStateLabel());
        sc.onKaraokeEnd();      // pause
        sc.onKaraokeResume();
        sc.onKaraokeStart();    // already going down: no second fade
        sc.onKaraokeEnd();      // stop
        // Trace: start fades down, the pause brings the filler up, resume fades down again, the
        // second start adds nothing and the stop brings it up.
        assertEquals(List.of("down", "up", "down", "up"), fades);
        assertEquals("FADING_UP", sc.getStateLabel());
    }

    @Test
    public void karaokeLevelBelowTheCutThresholdBringsTheFillerBackUp() throws Exception {
        List<String> cutFades = new CopyOnWriteArrayList<>(), keptFades = new CopyOnWriteArrayList<>();
        SmartCrossfade cut = recording(cutFades);     // default cut at -40 dB
        SmartCrossfade kept = recording(keptFades);
        kept.setCutThreshold(-60f);
        for (SmartCrossfade sc : List.of(cut, kept)) {
            sc.onKaraokeStart();
            sc.onFadeDownComplete();
        }
        for (int i = 0; i < 50; i++) {  // 2.5 s of karaoke at -50 dBFS
            cut.onKaraokeLevel(-50f);
            kept.onKaraokeLevel(-50f);
            Thread.sleep(50);
        }
        // At −50 dBFS the default −40 dB cut treats the song as too quiet and raises the filler,
        // while the −60 dB setting keeps it down.
        assertEquals(List.of("down", "up"), cutFades);
        assertEquals(List.of("down"), keptFades);
        cut.onKaraokeLevel(-10f);       // the song is loud again
        assertEquals(List.of("down", "up", "down"), cutFades);
    }

    @Test
    public void manualModeHoldsTheFillerUpUntilAutoTakesOverAgain() {
        List<String> fades = new CopyOnWriteArrayList<>();
        SmartCrossfade sc = recording(fades);
        sc.onKaraokeStart();
        sc.setMode(SmartCrossfade.CrossfadeMode.MANUAL);
        sc.onKaraokeEnd();
        sc.onKaraokeStart();
        // In manual mode the end raised the filler and the next start left it up.
        assertEquals(List.of("down", "up"), fades);
        sc.setMode(SmartCrossfade.CrossfadeMode.AUTO);
        // Switching back to AUTO while karaoke is running fades the filler down at once.
        assertEquals(List.of("down", "up", "down"), fades);
    }
}
