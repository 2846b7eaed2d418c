/*
 * Dockable, resizable playlist pane that stacks four rows owned by a PlaylistPane in one column.
 * Construction passes this window to attachDeadzoneMenu. The content panel is built on the first
 * getContent call and then reused.
 */
package DrabeRel.Playlist;

import DrabeRel.Docking.DockablePane;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PlaylistWindow extends DockablePane {

    public static final String KEY = "playlist";

    private final PlaylistPane pp;
    private JPanel content;

    public PlaylistWindow(PlaylistPane pp) {
        this.pp = pp;
        pp.attachDeadzoneMenu(this);
    }

    @Override public String getKey()                { return KEY; }
    @Override public String getTitle()              { return "Playlist"; }
    @Override public boolean isResizable()          { return true; }
    /**
     * This is the preferred size when the pane floats: 600 by 500 pixels.
     */
    @Override public Dimension getFloatPreferredSize() { return new Dimension(600, 500); }

    @Override
    public JComponent getContent() {
        if (content == null) {
            // Two fixed-height top rows, a growing third row and a
            // preferred-height bottom row.
            content = new JPanel(new MigLayout("fill, insets 0, gap 0",
                    "[grow,fill]",
                    "[28!][26!][grow,fill,push][pref!]"));
            content.setOpaque(false);
            content.add(pp.gridRow1, "cell 0 0, growx");
            content.add(pp.gridRow2, "cell 0 1, growx");
            content.add(pp.gridRow3, "cell 0 2, grow");
            content.add(pp.gridRow4, "cell 0 3, growx");
        }
        return content;
    }
}
