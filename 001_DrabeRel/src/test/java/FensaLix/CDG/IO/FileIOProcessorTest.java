/*
 * Writes a small .cdg file by hand and checks that it is cut into 24-byte packets whose command,
 * instruction and 16 data bytes come out as they were set.
 */
package FensaLix.CDG.IO;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileIOProcessorTest {

    @TempDir
    File dir;

    @Test
    public void packetsAreSplitAndMaskedLikeTheCdgFormat() throws Exception {
        byte[] file = new byte[24 * 2 + 10];
        Arrays.fill(file, (byte) 0x7F);
        file[0] = (byte) 0xC9;
        file[1] = (byte) (0x40 | 38);
        for (int i = 0; i < 16; i++) file[4 + i] = (byte) (i + 1);
        File cdg = new File(dir, "song.cdg");
        Files.write(cdg.toPath(), file);

        // The 58 bytes give two chunks, since the last 10 do not form a full packet. 0xC9 reads as
        // command 9 and 0x40|38 as the XOR-tile instruction, so the top bits of both bytes are
        // dropped.
        DataChunkReader[] chunks = new FileIOProcessor(cdg.getPath()).getCdgDataChunksArray();
        assertEquals(2, chunks.length);
        assertEquals(9, chunks[0].getCdgCommand());
        assertEquals(DataChunkReader.CDG_TILE_XOR, chunks[0].getCdgInstruction());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, chunks[0].getCdgData());
    }
}
