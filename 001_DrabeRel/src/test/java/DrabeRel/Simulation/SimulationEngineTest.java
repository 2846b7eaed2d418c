/*
 * Runs SimulationEngine on joined rotation and playlist engines with a SessionLogger attached,
 * waits for it to finish, then replays the written log with SessionPlaybackEngine. countDown turns
 * a CountDownLatch into a SimulationListener so the test thread can block until
 * onSimulationComplete. The log must hold one DEQUEUE line per song the simulation played.
 */
package DrabeRel.Simulation;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Rotation.RotationEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// Settings > Misc > Simulation: a simulated night through the real engines, then its session log replayed
public class SimulationEngineTest {

    /**
     * Progress updates are ignored; only completion counts the latch down.
     */
    static SimulationEngine.SimulationListener countDown(CountDownLatch done) {
        return new SimulationEngine.SimulationListener() {
            public void onSimulationUpdate(int songsPlayed, int totalSongs, String simTime, String status) { }
            public void onSimulationComplete() { done.countDown(); }
        };
    }

    @Test
    public void aSimulatedNightRunsThroughTheEnginesAndItsLogReplays() throws Exception {
        RotationEngine re = new RotationEngine(false, null);
        PlaylistEngine pe = new PlaylistEngine(false);
        pe.registerRotationEngine(re);
        re.registerPlaylistEngine(pe);
        SessionLogger log = new SessionLogger(); // as Main records the session
        pe.setSessionLogger(log);
        // The session starts before the simulation and ends after it, so the whole run lands in
        // one file.
        log.startSession();

        SimulationEngine sim = new SimulationEngine();
        sim.setPlaylistEngine(pe);
        sim.setRotationEngine(re);
        CountDownLatch night = new CountDownLatch(1);
        sim.setListener(countDown(night));
        // The simulation is started on the Swing event thread and runs on from there; completion
        // is awaited for up to 60 seconds.
        SwingUtilities.invokeAndWait(() -> sim.start(3, 4, 1, true, true));
        assertTrue(night.await(60, TimeUnit.SECONDS));
        log.endSession();
        assertTrue(sim.getSongsPlayed() >= 4);

        File file = new File(log.getCurrentFilePath());
        // Counts the lines holding the quoted DEQUEUE token, one per song sung.
        long sung = Files.readAllLines(file.toPath()).stream().filter(l -> l.contains("\"DEQUEUE\"")).count();
        assertEquals(sim.getSongsPlayed(), sung);
        SessionPlaybackEngine replay = new SessionPlaybackEngine();
        replay.setPlaylistEngine(pe);
        replay.setRotationEngine(re);
        CountDownLatch replayed = new CountDownLatch(1);
        replay.setListener(countDown(replayed));
        // loadSession returns more events than songs sung, as the log holds other events besides
        // dequeues.
        assertTrue(replay.loadSession(file) > sung);
        SwingUtilities.invokeAndWait(replay::start);
        assertTrue(replayed.await(30, TimeUnit.SECONDS));
    }
}
