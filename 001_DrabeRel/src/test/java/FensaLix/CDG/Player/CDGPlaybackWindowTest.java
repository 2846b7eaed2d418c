/*
 * Feeds hand-built CDG packets to a real playback window and checks the resulting 300 by 216
 * buffer of palette indexes, or the RGB image when colours matter. Each test writes a fresh
 * song.cdg, loads it and seeks far past its end, so all packets have run before the pixels are
 * read.
 */
package FensaLix.CDG.Player;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Needs a display: run under xvfb-run.
public class CDGPlaybackWindowTest {

    static CDGPlaybackWindow window;

    @TempDir
    File dir;

    @BeforeAll
    static void open() {
        window = new CDGPlaybackWindow(false);
    }

    @AfterAll
    static void close() {
        window.external.dispose();
    }

    /**
     * A packet is 24 bytes, with command 9 in byte 0, the instruction in byte 1 and the data from
     * byte 4 on.
     */
    static byte[] packet(int instruction, int... data) {
        byte[] p = new byte[24];
        p[0] = 9;
        p[1] = (byte) instruction;
        for (int i = 0; i < data.length; i++) p[4 + i] = (byte) data[i];
        return p;
    }

    /**
     * Tile data is two colours, a row and a column, followed by twelve pixel rows in bytes 8 to
     * 19, here all set to the same pattern.
     */
    static byte[] tile(int instruction, int color0, int color1, int row, int column, int bits) {
        byte[] p = packet(instruction, color0, color1, row, column);
        java.util.Arrays.fill(p, 8, 20, (byte) bits);
        return p;
    }

    // writes the packets as song.cdg beside song.mp3 and plays them through the window
    private byte[] play(byte[]... packets) throws Exception {
        ByteArrayOutputStream cdg = new ByteArrayOutputStream();
        for (byte[] p : packets) cdg.write(p);
        cdg.write(new byte[24]);
        Files.write(new File(dir, "song.cdg").toPath(), cdg.toByteArray());
        // The window is given the .mp3 path and finds the .cdg beside it.
        assertTrue(window.loadCdgFile(new File(dir, "song.mp3").getPath()));
        window.seekCdgToMs(1_000_000);
        return window.externalLyrics.getPixels();
    }

    private static int px(byte[] pixels, int x, int y) {
        return pixels[y * 300 + x];
    }

    @Test
    public void colourTablesFillTheLowAndHighHalvesOfThePalette() throws Exception {
        // colour 1 = (15, 8, 1), colour 9 = (0, 15, 4), 4 bits per channel over two 6-bit bytes
        play(packet(30, 0, 0, 0x3E, 0x01),
             packet(31, 0, 0, 0x03, 0x34),
             packet(1, 9),
             tile(6, 1, 1, 1, 1, 0));
        java.awt.image.BufferedImage image = window.externalLyrics.getBufferedImage();
        // The tile at row 1, column 1 covers x 6 to 11 and y 12 to 23 in colour 1. That gives FF
        // 88 11 once each 4-bit value is doubled into a byte, while (0, 0) keeps the preset colour
        // 9.
        assertEquals(0xFFFF8811, image.getRGB(6, 12));
        assertEquals(0xFF00FF44, image.getRGB(0, 0));
    }

    @Test
    public void xorTileFlipsTheColourAlreadyOnScreen() throws Exception {
        byte[] pixels = play(packet(1, 5), tile(38, 0, 3, 2, 3, 0x20));
        // Row 2, column 3 starts at (18, 24). Bit 0x20 is the tile's leftmost pixel, so only x 18
        // becomes 5 XOR 3 = 6.
        assertEquals(6, px(pixels, 18, 24));
        assertEquals(5, px(pixels, 19, 24));
        assertEquals(5, px(pixels, 17, 24));
    }

    @Test
    public void memoryPresetClearsTheWholeScreen() throws Exception {
        byte[] pixels = play(tile(6, 4, 4, 0, 0, 0x3F), packet(1, 3));
        for (byte p : pixels) assertEquals(3, p);
    }

    @Test
    public void scrollPresetFillsTheUncoveredStripWithItsColour() throws Exception {
        byte[] pixels = play(packet(1, 0), tile(6, 4, 4, 0, 1, 0x3F), packet(20, 2, 0x20, 0));
        // The colour-4 tile that covered x 6 to 11 now starts at x 0, one tile to the left, and
        // the strip uncovered at the right edge takes colour 2.
        assertEquals(4, px(pixels, 0, 0));
        assertEquals(0, px(pixels, 6, 0));
        assertEquals(2, px(pixels, 299, 215));
    }

    @Test
    public void scrollCopyWrapsTheRowThatLeavesTheScreen() throws Exception {
        byte[] pixels = play(packet(1, 0), tile(6, 4, 4, 0, 0, 0x3F), packet(24, 0, 0, 0x20));
        // The top tile row, y 0 to 11, wraps round to the bottom rows 204 to 215 instead of being
        // lost.
        assertEquals(4, px(pixels, 0, 204));
        assertEquals(0, px(pixels, 0, 0));
    }

    @Test
    public void fineScrollOffsetLeavesThePixelsInPlace() throws Exception {
        byte[] pixels = play(packet(1, 0), tile(6, 4, 4, 0, 0, 0x3F), packet(24, 0, 3, 5));
        // With offsets of 3 and 5 and no whole-tile move, the tile is still at the top-left.
        assertEquals(4, px(pixels, 5, 11));
        assertEquals(0, px(pixels, 0, 215));
        pixels = play(packet(1, 0), tile(6, 4, 4, 0, 0, 0x3F), packet(24, 0, 3, 0x20)); // the offset beside a whole-tile scroll
        assertEquals(4, px(pixels, 5, 204));
    }
}
