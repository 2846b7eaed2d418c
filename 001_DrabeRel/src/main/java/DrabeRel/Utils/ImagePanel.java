package DrabeRel.Utils;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel painted with a background image. Style 0 scales the image to the
 * panel, 1 tiles it, anything else draws it once at its actual size.
 */
@SuppressWarnings("serial")
public class ImagePanel extends JPanel {
    private final Image image;
    private final int style;

    public ImagePanel(Image image, int style) {
        this.image = image;
        this.style = style;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null) return;
        int iw = image.getWidth(this), ih = image.getHeight(this);
        if (style == 0) {
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        } else if (style == 1 && iw > 0 && ih > 0) {
            for (int x = 0; x < getWidth(); x += iw)
                for (int y = 0; y < getHeight(); y += ih)
                    g.drawImage(image, x, y, this);
        } else {
            g.drawImage(image, 0, 0, this);
        }
    }
}
