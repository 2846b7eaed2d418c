package FensaLix.CDG.CommandProcessors;

import java.util.Arrays;

public class MemoryPreset {

    // returns false when the screen already has the colour (the preset is sent repeatedly)
    public static boolean clearScreen(byte[] data, byte[] pixels) {
        byte color = (byte) (data[0] & 0x0F);
        for (byte p : pixels) {
            if (p != color) {
                Arrays.fill(pixels, color);
                return true;
            }
        }
        return false;
    }
}
