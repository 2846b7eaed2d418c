package DrabeRel.Utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Generates QR code images using ZXing. The image is filled with the given
 * background colour and the modules are drawn in the given foreground colour.
 *
 * <p>Results are cached per (text, sizePx, fgRgb, bgRgb) tuple to avoid
 * re-encoding the same QR repeatedly.
 */
public class QRCodeGenerator {

    private static final Map<String, BufferedImage> CACHE = new HashMap<>();
    private static final int CACHE_LIMIT = 8;

    /**
     * Build a square QR image.
     *
     * @param url     text to encode
     * @param sizePx  edge length of the result image in pixels
     * @param fg      module (dark) colour
     * @param bg      background colour (may be transparent)
     * @return        BufferedImage of size sizePx x sizePx, or {@code null} on invalid input or encode failure
     */
    public static synchronized BufferedImage generate(String url, int sizePx, Color fg, Color bg) {
        if (url == null || url.isEmpty() || sizePx < 16) return null;
        String key = url + "|" + sizePx + "|" + fg.getRGB() + "|" + bg.getRGB();
        BufferedImage cached = CACHE.get(key);
        if (cached != null) return cached;

        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1); // smaller quiet zone
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            BitMatrix matrix = new MultiFormatWriter().encode(
                    url, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);

            BufferedImage img = new BufferedImage(sizePx, sizePx, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            try {
                g.setColor(bg);
                g.fillRect(0, 0, sizePx, sizePx);
                int fgRgb = fg.getRGB();
                for (int y = 0; y < sizePx; y++) {
                    for (int x = 0; x < sizePx; x++) {
                        if (matrix.get(x, y)) img.setRGB(x, y, fgRgb);
                    }
                }
            } finally {
                g.dispose();
            }

            if (CACHE.size() >= CACHE_LIMIT) CACHE.clear();
            CACHE.put(key, img);
            return img;
        } catch (WriterException ex) {
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public static synchronized void clearCache() {
        CACHE.clear();
    }
}
