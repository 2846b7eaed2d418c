package DrabeRel.Cloud;

import DrabeRel.Utils.QRCodeGenerator;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Kiosk claim-URL QR codes, black on white, optionally with a caption band below. */
public final class KioskQRGenerator
{
    private static final int MIN_SIZE = 32;

    private KioskQRGenerator() {}

    /** A size x size QR of {@code url}, or null for an empty URL or a size under 32 px. */
    public static BufferedImage generate(String url, int size)
    {
        if (url == null || url.isEmpty() || size < MIN_SIZE) return null;
        return QRCodeGenerator.generate(url, size, Color.BLACK, Color.WHITE);
    }

    /** The QR with {@code caption} centred in a band under it, ellipsized to fit. */
    public static BufferedImage generateWithCaption(String url, int size, String caption)
    {
        BufferedImage qr = generate(url, size);
        if (qr == null) return null;
        Font font = new Font("SansSerif", Font.BOLD, Math.max(10, size / 12));
        int band = font.getSize() * 2;
        BufferedImage img = new BufferedImage(size, size + band, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try
        {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, size, size + band);
            g.drawImage(qr, 0, 0, null);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(Color.BLACK);
            FontMetrics fm = g.getFontMetrics();
            String text = caption == null ? "" : caption.trim();
            if (fm.stringWidth(text) > size - 8)
            {
                while (!text.isEmpty() && fm.stringWidth(text + "\u2026") > size - 8) text = text.substring(0, text.length() - 1);
                text += "\u2026";
            }
            g.drawString(text, (size - fm.stringWidth(text)) / 2, size + (band + fm.getAscent() - fm.getDescent()) / 2);
        }
        finally
        {
            g.dispose();
        }
        return img;
    }
}
