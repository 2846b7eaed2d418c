/*
 * Draws one 6x12 tile onto a 300-pixel-wide indexed screen from a packet's data bytes, either
 * replacing pixels or XORing colour indices into them, and returns the area it touched.
 */
package FensaLix.CDG.CommandProcessors;

import java.awt.Rectangle;

public class TileBlock {
    final static int WIDTH = 300;

    // 6x12 tile: two colours, row, column, then 12 rows of 6 pixel bits (leftmost pixel = bit 5)
    public static Rectangle drawTile(byte[] data, byte[] pixels, boolean xor) {
        byte color0 = (byte) (data[0] & 0x0F);
        byte color1 = (byte) (data[1] & 0x0F);
        int row = data[2] & 0x1F;
        int column = data[3] & 0x3F;

        // Rows above 17 or columns above 49 would run past the 300x216 screen (50x6 and 18x12), so
        // such tiles return null and draw nothing.
        if (row > 17 || column > 49) return null;

        int x = column * 6;
        int y = row * 12;
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 6; j++) {
                // For example, data[4] = 0b100001 gives color1 at j = 0 and j = 5 and color0
                // between them.
                byte color = ((data[4 + i] >> (5 - j)) & 1) == 1 ? color1 : color0;
                int p = (y + i) * WIDTH + x + j;
                pixels[p] = xor ? (byte) (pixels[p] ^ color) : color;
            }
        }
        return new Rectangle(x, y, 6, 12);
    }
}
