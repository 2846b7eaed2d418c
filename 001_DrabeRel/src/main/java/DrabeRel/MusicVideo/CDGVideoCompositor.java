package DrabeRel.MusicVideo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Composites a CDG overlay on top of a music video frame.
 * <p>
 * The CDG layer (300×216 indexed-colour) is drawn with fully transparent
 * pixels so the video frame shows through.  Only coloured CDG lyric text
 * is opaque.
 *
 * <h3>Transparency method</h3>
 * Every CDG pixel whose palette index equals
 * <code>transparentColorIndex</code> (default 0) is drawn fully transparent;
 * all other indices are drawn opaque using the current palette colours.
 *
 * @see MusicVideoManager
 */
public class CDGVideoCompositor {

    private static final int CDG_W = 300;
    private static final int CDG_H = 216;

    private BufferedImage composite;
    private int lastWidth = -1, lastHeight = -1;

    /** Color index from the CDG palette that is treated as transparent.
     *  Set to 0 by default. */
    private int transparentColorIndex = 0;

    /** Video background brightness: 0.0 = black, 1.0 = full brightness. */
    private float videoDimLevel = 0.5f;

    // ═══════════════════════════════════════════════════════════════
    //  Core Compositing
    // ═══════════════════════════════════════════════════════════════

    /**
     * Composite a CDG overlay on top of a video frame.
     *
     * @param videoFrame      current video frame, cover-scaled to the output size; may be null
     * @param cdgPixels       CDG colour-index array (300×216)
     * @param cdgReds         CDG palette red component
     * @param cdgGreens       CDG palette green component
     * @param cdgBlues        CDG palette blue component
     * @param outputWidth     window width
     * @param outputHeight    window height
     * @return composite image ready to draw
     */
    public BufferedImage composite(BufferedImage videoFrame,
                                   byte[] cdgPixels,
                                   byte[] cdgReds,
                                   byte[] cdgGreens,
                                   byte[] cdgBlues,
                                   int outputWidth,
                                   int outputHeight)
    {
        if (composite == null || lastWidth != outputWidth || lastHeight != outputHeight) {
            composite  = new BufferedImage(outputWidth, outputHeight,
                    BufferedImage.TYPE_INT_ARGB);
            lastWidth  = outputWidth;
            lastHeight = outputHeight;
        }

        Graphics2D g = composite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        /* Layer 1: Video background — cover-scaled & dimmed */
        if (videoFrame != null) {
            drawCoverScaled(g, videoFrame, outputWidth, outputHeight);
            /* Overlay black to dim the video — CDG text stays bright */
            if (videoDimLevel < 1.0f) {
                int alpha = (int)((1.0f - videoDimLevel) * 255);
                g.setColor(new Color(0, 0, 0, alpha));
                g.fillRect(0, 0, outputWidth, outputHeight);
            }
        } else {
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, 0, outputWidth, outputHeight);
        }

        /* Layer 2: CDG overlay with transparency on the transparent color index */
        drawCDGOverlay(g, cdgPixels, cdgReds, cdgGreens, cdgBlues, outputWidth, outputHeight);

        g.dispose();
        return composite;
    }

    /**
     * Overload that ignores {@code cdgImage} and composites from the raw CDG data.
     */
    public BufferedImage composite(BufferedImage videoFrame,
                                   BufferedImage cdgImage,
                                   byte[] cdgPixels,
                                   byte[] cdgReds,
                                   byte[] cdgGreens,
                                   byte[] cdgBlues,
                                   int outputWidth,
                                   int outputHeight)
    {
        return composite(videoFrame, cdgPixels, cdgReds, cdgGreens, cdgBlues,
                outputWidth, outputHeight);
    }

    // ═══════════════════════════════════════════════════════════════

    /**
     * Draw the CDG overlay, treating the palette entry at
     * {@link #transparentColorIndex} as fully transparent.
     */
    private void drawCDGOverlay(Graphics2D g,
                                byte[] cdgPixels,
                                byte[] reds,
                                byte[] greens,
                                byte[] blues,
                                int outW, int outH) {
        if (cdgPixels == null || cdgPixels.length != CDG_W * CDG_H) return;

        double sx = outW  / (double) CDG_W;
        double sy = outH  / (double) CDG_H;

        /* Convert CDG colour-index array → 300×216 ARGB image */
        /* Build lookup: cdgIndex 0-15 → ARGB color (0 = transparent) */
        int[] argbLookup = new int[16];
        for (int i = 0; i < 16; i++) {
            if (i == transparentColorIndex) {
                argbLookup[i] = 0x00000000; /* fully transparent */
            } else {
                argbLookup[i] = 0xFF000000
                    | ((reds[i] & 0xFF)   << 16)
                    | ((greens[i] & 0xFF) <<  8)
                    |  (blues[i] & 0xFF);
            }
        }

        BufferedImage cdgArgb = new BufferedImage(CDG_W, CDG_H,
                BufferedImage.TYPE_INT_ARGB);

    /* Batch-set all pixels at once instead of per-pixel setRGB */
    int[] argbPixels = new int[CDG_W * CDG_H];
    for (int i = 0; i < cdgPixels.length; i++) {
        argbPixels[i] = argbLookup[cdgPixels[i] & 0x0F];
    }
    cdgArgb.setRGB(0, 0, CDG_W, CDG_H, argbPixels, 0, CDG_W);

        /* Draw scaled CDG on top of video */
        g.drawImage(cdgArgb, 0, 0, outW, outH, null);
    }

    // ═══════════════════════════════════════════════════════════════

    private void drawCoverScaled(Graphics2D g, java.awt.image.BufferedImage img,
                                     int outW, int outH) {
            double imgAspect = (double) img.getWidth() / img.getHeight();
            double outAspect = (double) outW / outH;
            int srcX = 0, srcY = 0, srcW = img.getWidth(), srcH = img.getHeight();

            if (imgAspect > outAspect) {
                int targetW = (int)(img.getHeight() * outAspect);
                srcX = (img.getWidth() - targetW) / 2;
                srcW = targetW;
            } else {
                int targetH = (int)(img.getWidth() / outAspect);
                srcY = (img.getHeight() - targetH) / 2;
                srcH = targetH;
            }
            g.drawImage(img, 0, 0, outW, outH,
                srcX, srcY, srcX + srcW, srcY + srcH, null);
        }

    // ═══════════════════════════════════════════════════════════════
    //  Configuration
    // ═══════════════════════════════════════════════════════════════

    /**
     * Set the CDG palette colour index that is considered "transparent".
     *
     * @param index palette index 0-15 (clamped), default 0
     */
    public void setTransparentColorIndex(int index) {
        this.transparentColorIndex = Math.max(0, Math.min(15, index));
    }

    public int getTransparentColorIndex() { return transparentColorIndex; }

    /** Set video background brightness: 0.0 = completely black, 1.0 = original. */
    public void setVideoDimLevel(float level) {
        this.videoDimLevel = Math.max(0.0f, Math.min(1.0f, level));
    }

    public float getVideoDimLevel() { return videoDimLevel; }
}
