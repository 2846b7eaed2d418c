/*
 * Turns eight two-byte entries from data into AWT colours and stores them in eight consecutive
 * colormap slots, starting at startIndex.
 */
package FensaLix.CDG.CommandProcessors;

import java.awt.Color;

public abstract class ColorTable {

    public static void setColormap(byte[] data, int startIndex, Color[] colormap) {
        byte highByte;
        byte lowByte;
        byte r;
        byte g;
        byte bl;

        for (int i = 0; i < 16; i = i + 2) {
            highByte = data[i];
            highByte = (byte) (highByte & (byte) 63);
            lowByte = data[i + 1];
            lowByte = (byte) (lowByte & (byte) 63);

            // The two masked 6-bit bytes hold 4 bits per channel, for example high 0x3F and low
            // 0x3F give r=15, g=3*4+3=15, b=15.
            bl = (byte) (lowByte & (byte) 15);
            r = (byte) (highByte >> 2);
            g = (byte) (((highByte & 3) * 4) + (lowByte >> 4));


            // Multiplying by 17 stretches 0–15 to 0–255.
            setColormapElement(colormap, startIndex, i, r * 17, g * 17, bl * 17);
        }
    }

    public static void setColormapElement(Color[] colormap, int startIndex, int index, int r, int g, int b) {
        // index advances by two per entry, so halving it gives 0–7.
        colormap[startIndex + (index / 2)] = new Color(r, g, b);
    }
}
