/*
 * Checks that PlaylistPane mirrors PlaylistEngine. The pane's table and queued-time total follow
 * the engine's entries, and its popup actions work through the engine and come back to the table.
 * One test swaps Main.mpg for a player that keeps the scroll entries it is given, to see the
 * ticker follow moves and played marks. The last test shows the filler tab listing and reordering
 * Main.fillerPlaylist. Table updates arrive on the Swing event thread, so flush waits for queued
 * events before the table is read.
 */
package DrabeRel.Playlist;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Config.ConfigPane;
import DrabeRel.Filler.FillerEntry;
import DrabeRel.Filler.FillerPlaylistEngine;
import DrabeRel.Main;
import DrabeRel.Utils.ScrollEntry;
import FensaLix.PlayerGUI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class PlaylistPaneTest {

    /**
     * The singer name doubles as hash, and singer plus title forms the entry hash, so entries
     * differ whenever the names differ.
     */
    private static PlaylistEntry entry(String singer, String title, int length) {
        PlaylistEntry e = new PlaylistEntry();
        e.karaokeSingerName = singer;
        e.singerHash = singer;
        e.songTitle = title;
        e.songLength = length;
        e.entryHash = singer + title;
        e.timeEntered = Calendar.getInstance();
        return e;
    }

    /** An engine with Ann then Bob queued, joined to a pane as Main joins them. */
    private static PlaylistPane paneWithTwoSingers(PlaylistEngine pe) throws Exception {
        PlaylistPane pp = new PlaylistPane(null);
        pe.registerPlaylistPane(pp);
        pp.registerPlaylistEngine(pe);
        // Ann's song runs 200 seconds and Bob's 185.
        pe.addEntryToPlaylist(0, entry("Ann", "Song A", 200));
        pe.addEntryToPlaylist(1, entry("Bob", "Song B", 185));
        flush();
        return pp;
    }

    private static void flush() throws Exception {
        // An empty invokeAndWait returns only after every event queued before it has run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void theEngineShowsItsQueueWithTimeToPlay() throws Exception {
        PlaylistPane pp = paneWithTwoSingers(new PlaylistEngine());
        assertEquals(2, pp.table.getRowCount());
        assertEquals("Bob", pp.table.getValueAt(1, 1));
        assertEquals("Song B", pp.table.getValueAt(1, 2));
        // Bob waits for Ann's 200 seconds, shown as 3:20.
        assertEquals("3:20", pp.table.getValueAt(1, PlaylistPane.COL_WAIT));
        // The total is 200 + 185 = 385.
        assertEquals(385, pp.totalSongQueuedTime);
    }

    @Test
    public void menuMovesAndMarksPlayedThroughTheEngine() throws Exception {
        PlaylistEngine pe = new PlaylistEngine();
        PlaylistPane pp = paneWithTwoSingers(pe);
        pp.table.setRowSelectionInterval(1, 1);
        // Moving Bob up puts him at the head, and the engine locks his entry.
        pp.popMoveUp.doClick();
        flush();
        assertEquals("Bob", pe.getCurrentPlaylist().get(0).karaokeSingerName);
        assertTrue(pe.getCurrentPlaylist().get(0).locked);
        assertEquals("Bob", pp.table.getValueAt(0, 1));

        pp.table.setRowSelectionInterval(0, 0);
        // Row 0 is now Bob, so marking it played leaves only Ann's 200 seconds in the total.
        pp.popTogglePlayed.doClick();
        flush();
        assertTrue(pe.getCurrentPlaylist().get(0).played);
        assertEquals(true, pp.table.getValueAt(0, PlaylistPane.COL_PLAYED));
        assertEquals(200, pp.totalSongQueuedTime);
    }

    @Test
    public void theTickerFollowsMovesAndPlayedMarks() throws Exception {
        // Same setup as PlaylistEngineTest.makeConfigPane, skipped when another test has made the
        // pane already.
        if (Main.cp == null) { // what Main.main makes before the player
            PlayerGUI.volumeBar = new JSlider(1, 100, 50);
            Main.fillerVolumeBar = new JSlider(0, 100, 40);
            Main.karaokeBalanceBar = new JSlider(-100, 100, 0);
            Main.fillerBalanceBar = new JSlider(-100, 100, 0);
            Main.cp = new ConfigPane(null, "Config", true);
        }
        List<ScrollEntry> shown = new ArrayList<>();
        PlayerGUI old = Main.mpg;
        // The subclass keeps a copy of the last list given to setScrollEntries; the previous
        // player is put back in finally.
        Main.mpg = new PlayerGUI(null, 0) {
            @Override public void setScrollEntries(List<ScrollEntry> entries) { shown.clear(); shown.addAll(entries); }
        };
        try {
            PlaylistPane pp = paneWithTwoSingers(new PlaylistEngine());
            pp.table.setRowSelectionInterval(1, 1);
            pp.popMoveUp.doClick();
            flush();
            assertEquals("Bob", shown.get(0).singerName);
            pp.table.setRowSelectionInterval(0, 0);
            pp.popTogglePlayed.doClick();
            flush();
            // Once Bob is marked played only Ann is left on the ticker, so played entries drop off
            // it.
            assertEquals(1, shown.size());
            assertEquals("Ann", shown.get(0).singerName);
        } finally {
            Main.mpg = old;
        }
    }

    @Test
    public void theFillerTabShowsAndReordersTheFillerQueue() {
        // The pane reads the static Main.fillerPlaylist; it is set back to null afterwards so
        // other tests see no filler queue.
        Main.fillerPlaylist = new FillerPlaylistEngine();
        try {
            Main.fillerPlaylist.enqueue(new FillerEntry("a.mp3", FillerEntry.Type.FILE));
            Main.fillerPlaylist.enqueue(new FillerEntry("b.mp3", FillerEntry.Type.FILE));
            PlaylistPane pp = new PlaylistPane(null);
            // showView(true) switches the pane to the filler tab.
            pp.showView(true);
            assertTrue(pp.isShowingFiller());
            assertEquals(2, pp.fillerTable.getRowCount());

            pp.fillerTable.setRowSelectionInterval(0, 0);
            // Moving the first row down swaps a and b, in the engine and in the table.
            pp.popMoveDown.doClick();
            assertEquals("b.mp3", Main.fillerPlaylist.peekCurrent().path);
            assertEquals("b.mp3", pp.fillerTable.getValueAt(0, 1));
        } finally {
            Main.fillerPlaylist = null;
        }
    }
}
