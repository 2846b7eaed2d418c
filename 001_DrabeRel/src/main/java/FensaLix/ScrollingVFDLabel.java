package FensaLix;

import DrabeRel.Skin.SkinTheme;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * ScrollingVFDLabel — one line of VFD text; text wider than the panel scrolls
 * right to left as a marquee, text that fits stands still.
 */
public class ScrollingVFDLabel extends JPanel {

    private static final int GAP = 40;  // pixels between the end of the text and its repeat

    private volatile String text = "";
    private volatile boolean scrolling = false;
    private int offset = 0;
    private final Timer marquee = new Timer(40, e -> {
        if (scrolling) {
            offset++;
            repaint();
        }
    });

    public ScrollingVFDLabel() {
        setOpaque(true);
        setPreferredSize(new Dimension(180, 22));
    }

    // The marquee runs only while the label is on screen
    @Override
    public void addNotify() {
        super.addNotify();
        marquee.start();
    }

    @Override
    public void removeNotify() {
        marquee.stop();
        super.removeNotify();
    }

    public void setText(String t) {
        text = t == null ? "" : t;
        offset = 0;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        SkinTheme sk = SkinTheme.get();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(sk.vfdBg);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(new Font(sk.fontVfd, Font.BOLD, Math.max(9, Math.min(sk.fontVfdSize, getHeight() - 4))));
        FontMetrics fm = g.getFontMetrics();
        String t = text;
        int tw = fm.stringWidth(t);
        int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
        scrolling = tw > getWidth() - 4;
        g.setColor(sk.vfdOn);
        if (scrolling) {
            int x = 2 - offset % (tw + GAP);
            g.drawString(t, x, y);
            g.drawString(t, x + tw + GAP, y);
        } else {
            g.drawString(t, 2, y);
        }
        g.dispose();
    }
}
