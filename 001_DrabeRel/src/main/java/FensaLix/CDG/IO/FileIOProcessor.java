/*
 * Reads a whole file into memory and splits it into consecutive 24-byte packets, kept in file
 * order.
 */
package FensaLix.CDG.IO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileIOProcessor {
    private final DataChunkReader[] cdgDataChunksArray;

    public FileIOProcessor(String fileName) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(fileName));
        // Integer division drops a trailing partial packet, so a file under 24 bytes gives an
        // empty array.
        cdgDataChunksArray = new DataChunkReader[bytes.length / 24];
        for (int i = 0; i < cdgDataChunksArray.length; i++) {
            cdgDataChunksArray[i] = new DataChunkReader(bytes, i * 24);
        }
    }

    public DataChunkReader[] getCdgDataChunksArray() {
        return cdgDataChunksArray;
    }
}
