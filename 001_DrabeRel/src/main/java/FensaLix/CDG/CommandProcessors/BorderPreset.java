/*
 * Paints a solid border into a 300-pixel-wide buffer, using the low four bits of data[0] as the
 * colour, which is also kept in a shared static field.
 */
package FensaLix.CDG.CommandProcessors;

import java.util.Arrays;

public class BorderPreset {
    final static int WIDTH = 300;
    static byte color;
    
    public static void drawBorder(byte[] data, byte[] pixels) {        
        color = (byte) (data[0] & 0x0F);
        Arrays.fill(pixels, 0, 12 * 300, color);
        // Rows 0–11 and 204–215 are filled whole, so pixels needs at least 216*300 bytes.
        Arrays.fill(pixels, 204*300, 216*300, color);
        
        // Each middle row gets only its first and last six pixels.
        for (int i=12;i<204;i++) {
            Arrays.fill(pixels, i*WIDTH    , i*WIDTH + 6,        color);
            Arrays.fill(pixels, i*WIDTH + 294, i*WIDTH + 294 + 6, color);
        }
        
        return;
    }
    
}
