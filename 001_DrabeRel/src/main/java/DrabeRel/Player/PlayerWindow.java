/*
 * Builds the fixed-size, non-resizable player pane from three rows supplied by the caller, and
 * keeps snap-anchor registration matched to where the pane currently lives. The layout is built
 * once, on the first getContent call, and that same panel is reused afterwards. When the pane is
 * undocked, Main.f stops being a snap anchor and the floating window becomes one. When it is
 * docked again, Main.f is registered once more.
 */
package DrabeRel.Player;

import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.FloatingWindow;
import DrabeRel.Docking.WindowSnapController;
import DrabeRel.Main;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PlayerWindow extends DockablePane {

    public static final String KEY = "player";

    private final JComponent statusRow;
    private final JComponent rowTransport;
    private final JComponent rowWave;
    private JPanel content;

    /**
     * The rows are only stored here; they are laid out when getContent is first called.
     */
    public PlayerWindow(JComponent statusRow, JComponent rowTransport, JComponent rowWave) {
        this.statusRow     = statusRow;
        this.rowTransport  = rowTransport;
        this.rowWave       = rowWave;
    }

    @Override public String getKey()                 { return KEY; }
    @Override public String getTitle()               { return "Player"; }
    @Override public boolean isResizable()           { return false; }
    @Override public Dimension getFloatPreferredSize() { return null; }
    @Override public boolean isAnchor()              { return true; }

    @Override
    public JComponent getContent() {
        // Building the panel only once matters because adding a Swing component to a new parent
        // takes it out of its old one, so a rebuild would move the rows around.
        if (content == null) {

            // The status row, centred between two flexible spacers.
            JPanel statusRowWrapper = new JPanel(new MigLayout("insets 0, gap 0",
                    "[grow,fill][280!][280!][280!][grow,fill]",
                    "[pref!]"));
            statusRowWrapper.setOpaque(false);
            JPanel _statusSpL = new JPanel(); _statusSpL.setOpaque(false);
            JPanel _statusSpR = new JPanel(); _statusSpR.setOpaque(false);
            statusRowWrapper.add(_statusSpL,    "grow");
            // Spanning 3 puts the status row across all three fixed columns, between the two
            // spacers.
            statusRowWrapper.add(statusRow, "span 3, growx");
            statusRowWrapper.add(_statusSpR,    "grow");

            // Outer window layout: status, transport row, wave row.
            content = new JPanel(new MigLayout("insets 0, gap 0",
                    "[grow,fill]",
                    "[]2[]2[]"));
            content.setOpaque(false);
            content.add(statusRowWrapper, "growx, wrap");
            content.add(rowTransport, "growx, wrap");
            content.add(rowWave,      "growx");
        }
        return content;
    }

    @Override
    protected void onUndocked() {
        // Swap the snap anchor from the main frame to the floating window.
        if (Main.f != null) WindowSnapController.unregisterAnchor(Main.f);
        // The floating window is registered only when getFloatingWindow returns one, so a null
        // result leaves no anchor from this pane.
        FloatingWindow fw = getFloatingWindow();
        if (fw != null) WindowSnapController.registerAnchor(fw);
    }

    @Override
    protected void onDocked() {
        // Restore the main frame as a snap anchor.
        if (Main.f != null) WindowSnapController.registerAnchor(Main.f);
    }
}
