/*
 * Parses one 24-byte CD+G packet starting at an offset. It keeps the low six bits of the command
 * and instruction bytes and its own copy of the 16 data bytes. The constants name instruction code
 * values.
 */
package FensaLix.CDG.IO;

import java.util.Arrays;

public class DataChunkReader {
    public static final int CDG_MEMORY_PRESET = 1;
    public static final int CDG_BORDER_PRESET = 2;
    public static final int CDG_TILE_NORMAL = 6;
    public static final int CDG_SCROLL_PRESET = 20;
    public static final int CDG_SCROLL_COPY = 24;
    public static final int CDG_LOAD_COL_TABLE_LOW = 30;
    public static final int CDG_LOAD_COL_TABLE_HIGH = 31;
    public static final int CDG_TILE_XOR = 38;

    private final int cdgCommand;
    private final int cdgInstruction;
    private final byte[] cdgData;

    // one packet: command, instruction, 2 parity bytes, 16 data bytes, 4 parity bytes
    public DataChunkReader(byte[] bytes, int offset) {
        // Only the low six bits hold the code, so the mask drops the top two bits.
        cdgCommand = bytes[offset] & 0x3F;
        cdgInstruction = bytes[offset + 1] & 0x3F;
        // Takes bytes 4 to 19. If the array ends early, copyOfRange pads the missing bytes with
        // zeros.
        cdgData = Arrays.copyOfRange(bytes, offset + 4, offset + 20);
    }

    public int getCdgCommand() {
        return cdgCommand;
    }

    public int getCdgInstruction() {
        return cdgInstruction;
    }

    public byte[] getCdgData() {
        return cdgData;
    }
}
