package DrabeRel.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;

/** Draws one frame of a ScrollStyle into the ticker's scroll area. */
public interface ScrollRenderer {
    /** Restart the animation (new entries, style, font or size). */
    void reset();

    void render(Graphics2D g2, int width, int height, List<ScrollEntry> entries,
                Color fg, Color bg, Font font, int speed, long elapsedMs);
}
