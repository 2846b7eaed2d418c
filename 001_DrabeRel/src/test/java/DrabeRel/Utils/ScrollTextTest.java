/*
 * Checks the scrolling queue banner in two ways: saved style and position names must parse back to
 * their enums, with a fallback for unknown or null input, and every style must paint something
 * visible for a two-entry queue on a 600 by 100 surface.
 */
package DrabeRel.Utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ScrollTextTest {

    @Test
    public void savedStyleAndPositionParseWithFallbackToDefaults() {
        // Parsing trims spaces and ignores case. An unknown name such as SPIRAL, and null, both
        // fall back to HORIZONTAL, and an unknown position falls back to BOTTOM.
        assertEquals(ScrollStyle.STAR_WARS_CRAWL, ScrollStyle.parse(" star_wars_crawl "));
        assertEquals(ScrollStyle.HORIZONTAL, ScrollStyle.parse("SPIRAL"));
        assertEquals(ScrollStyle.HORIZONTAL, ScrollStyle.parse(null));
        assertEquals(ScrollPosition.TOP, ScrollPosition.parse("top"));
        assertEquals(ScrollPosition.BOTTOM, ScrollPosition.parse("MIDDLE"));
    }

    @Test
    public void everyStyleDrawsTheQueue() throws Exception {
        ScrollEntry now = new ScrollEntry();
        now.singerName = "Ann";
        now.songTitle = "Hello";
        now.isNowPlaying = true;
        ScrollEntry next = new ScrollEntry();
        next.singerName = "Bob";
        next.songTitle = "Goodbye";
        next.waitMinutes = 4;
        ScrollText st = new ScrollText("", 600);
        st.setSize(600, 100);
        st.setEntries(List.of(now, next));
        try {
            for (ScrollStyle style : ScrollStyle.values()) {
                st.setStyle(style);
                boolean drawn = false;
                // Some styles start off-screen or type in; give each up to 2 s
                for (int frame = 0; frame < 40 && !drawn; frame++) {
                    BufferedImage img = new BufferedImage(600, 100, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    st.paint(g);
                    g.dispose();
                    // The mask keeps only the RGB part, because getRGB on a TYPE_INT_RGB image
                    // always reports alpha as 0xFF. Each frame paints into a fresh black image, so
                    // any non-zero pixel came from this paint.
                    for (int x = 0; x < 600 && !drawn; x++)
                        for (int y = 0; y < 100 && !drawn; y++)
                            drawn = (img.getRGB(x, y) & 0xFFFFFF) != 0;
                    if (!drawn) Thread.sleep(50);
                }
                assertTrue(drawn, style + " drew nothing");
            }
        } finally {
            // This runs in finally so the scroller is stopped even when a style fails its
            // assertion.
            st.stopRequest();
        }
    }
}
