/*
 * Holds the CD+G screen as a byte array that also backs the raster, so code writing into
 * getPixels() changes the shown image directly. The colour arrays are turned into a fresh
 * IndexColorModel image whenever they change. The pixelsChanged methods schedule repaints, which
 * silent mode suppresses, and savePixels/restorePixels copy the whole screen to and from a second
 * buffer.
 */
package FensaLix.CDG.DisplayPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import javax.swing.JPanel;

// The 300x216 CD+G screen: one byte per pixel holding a colour index 0-15, shown through the 16 colour table.
public class ImagePanel extends JPanel {
    final static int CDG_WIDTH = 300;
    final static int CDG_HEIGHT = 216;

    private final byte[] pixels = new byte[CDG_WIDTH * CDG_HEIGHT];
    private final byte[] savedPixels = new byte[CDG_WIDTH * CDG_HEIGHT];
    /**
     * The raster wraps the pixels array itself, with a scanline stride of 300 and one band at
     * offset 0, so writes into pixels appear on the next paint.
     */
    private final WritableRaster raster = Raster.createInterleavedRaster(
            new DataBufferByte(pixels, pixels.length), CDG_WIDTH, CDG_HEIGHT, CDG_WIDTH, 1, new int[] {0}, null);
    private final byte[] reds = new byte[16];
    private final byte[] greens = new byte[16];
    private final byte[] blues = new byte[16];
    private volatile BufferedImage image;
    private boolean silentMode = false;
    private boolean forceDrawFullImage = false;

    public ImagePanel() {
        setBackground(Color.BLACK);
        setPreferredSize(new Dimension(CDG_WIDTH, CDG_HEIGHT));
        updateImage();
    }

    private void updateImage() {
        // IndexColorModel builds its own colour table at construction, so edits to reds, greens or
        // blues show only after this call.
        image = new BufferedImage(new IndexColorModel(8, 16, reds, greens, blues), raster, false, null);
    }

    private void setColors(Color[] colormap, int from) {
        // Copies eight entries starting at from, so colormap needs at least from + 8 entries: the
        // low call fills indices 0-7, the high call fills 8-15.
        for (int i = from; i < from + 8; i++) {
            reds[i] = (byte) colormap[i].getRed();
            greens[i] = (byte) colormap[i].getGreen();
            blues[i] = (byte) colormap[i].getBlue();
        }
        updateImage();
        pixelsChanged();
    }

    public void setColormapLow(Color[] colormap) {
        setColors(colormap, 0);
    }

    public void setColormapHigh(Color[] colormap) {
        setColors(colormap, 8);
    }

    public byte[] getPixels() {
        return pixels;
    }

    public byte[] getColorReds() {
        return reds;
    }

    public byte[] getColorGreens() {
        return greens;
    }

    public byte[] getColorBlues() {
        return blues;
    }

    public BufferedImage getBufferedImage() {
        return image;
    }

    public void pixelsChanged() {
        if (!silentMode) repaint();
    }

    // repaints only the changed tile, scaled to the panel, unless the full image is forced
    public void pixelsChanged(Rectangle r) {
        if (silentMode || r == null) return;
        if (forceDrawFullImage) {
            repaint();
            return;
        }
        // Scales tile coordinates to the panel size. For example, on a 600x432 panel a tile at (6,
        // 12, 6, 12) gives x = 12, y = 24, width 24 - 12 + 1 = 13 and height 48 - 24 + 1 = 25; the
        // +1 covers integer rounding.
        int x = r.x * getWidth() / CDG_WIDTH;
        int y = r.y * getHeight() / CDG_HEIGHT;
        repaint(x, y, (r.x + r.width) * getWidth() / CDG_WIDTH - x + 1, (r.y + r.height) * getHeight() / CDG_HEIGHT - y + 1);
    }

    public void savePixels() {
        System.arraycopy(pixels, 0, savedPixels, 0, pixels.length);
    }

    public void restorePixels() {
        System.arraycopy(savedPixels, 0, pixels, 0, pixels.length);
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public void setForceDrawFullImage(boolean forceDrawFullImage) {
        this.forceDrawFullImage = forceDrawFullImage;
    }

    /**
     * Resets the screen and all 16 colours to black. Unlike pixelsChanged, it repaints even in
     * silent mode.
     */
    public void clearLyricsPanel() {
        Arrays.fill(pixels, (byte) 0);
        Arrays.fill(reds, (byte) 0);
        Arrays.fill(greens, (byte) 0);
        Arrays.fill(blues, (byte) 0);
        updateImage();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Stretches the 300x216 image over the whole current panel.
        g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
    }
}
