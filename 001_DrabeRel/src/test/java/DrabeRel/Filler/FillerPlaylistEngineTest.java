/*
 * Checks FillerPlaylistEngine's queue. nextEntry hands entries out in enqueue order and drops the
 * one that was playing. The head entry stays fixed against moves and jumps, and playFromIndex
 * chooses what plays next.
 */
package DrabeRel.Filler;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class FillerPlaylistEngineTest {

    private static FillerPlaylistEngine queueOf(String... paths) {
        FillerPlaylistEngine engine = new FillerPlaylistEngine();
        for (String p : paths) engine.enqueue(new FillerEntry(p, FillerEntry.Type.FILE));
        return engine;
    }

    @Test
    public void nextEntryDropsTheFinishedTrackAndHandsOutTheNext() {
        FillerPlaylistEngine engine = queueOf("a.mp3", "b.mp3");
        assertEquals("a.mp3", engine.nextEntry().path);
        assertEquals("b.mp3", engine.nextEntry().path);
        assertNull(engine.nextEntry());
        assertTrue(engine.isEmpty());
    }

    @Test
    public void thePlayingTrackCannotBeMovedOrJumped() {
        FillerPlaylistEngine engine = queueOf("a.mp3", "b.mp3", "c.mp3");
        engine.nextEntry();
        // After one nextEntry, a.mp3 at index 0 is playing, so neither moving b up nor moving c to
        // index 0 may displace it.
        engine.moveUp(1);
        engine.moveTo(2, 0);
        assertEquals("a.mp3", engine.peekCurrent().path);
        // Moves among the later entries still work: queue a, b, c becomes a, c, b.
        engine.moveUp(2);
        assertEquals("c.mp3", engine.getQueue().get(1).path);
    }

    @Test
    public void playFromIndexMakesTheChosenTrackNext() {
        FillerPlaylistEngine engine = queueOf("a.mp3", "b.mp3", "c.mp3");
        engine.nextEntry();
        engine.playFromIndex(2);
        assertEquals("c.mp3", engine.nextEntry().path);
        // Only c is left after the jump, so b was dropped rather than kept for later.
        assertEquals(1, engine.size());
    }
}
