/*
 * Selects a skin in SkinConfigPane's list and checks that SkinManager calls the layout rebuilder,
 * repaints a registered panel in the skin's background colour and stores the choice under
 * activeSkin. list walks the component tree depth-first and returns the first non-empty JList
 * whose first element is a SkinEntry.
 */
package DrabeRel.Skin;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Docking.WindowLayoutConfig;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// Settings > Display > Skin & Layout; needs a display (xvfb-run)
public class SkinConfigPaneTest {

    static JList<?> list(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JList<?> l && l.getModel().getSize() > 0 && l.getModel().getElementAt(0) instanceof SkinLoader.SkinEntry) return l;
            // A match nested in a container is searched for twice, once to test and once to return
            // it.
            if (k instanceof Container kc && list(kc) != null) return list(kc);
        }
        return null;
    }

    @Test
    public void clickingASkinRepaintsLiveAndIsKept() throws Exception {
        // Bundled skins are installed first so that the list holds SkinEntry items, including
        // jvc_rx1010.
        SkinLoader.installBundledSkins();
        AtomicBoolean rebuilt = new AtomicBoolean();
        SkinManager.get().setLayoutRebuilder(() -> rebuilt.set(true)); // as Main registers its layout
        JPanel player = new JPanel();
        SkinManager.get().registerRepaintTarget(player);
        JList<?> skins = list(new SkinConfigPane(SkinManager.get()));
        for (int i = 0; i < skins.getModel().getSize(); i++) {
            SkinLoader.SkinEntry e = (SkinLoader.SkinEntry) skins.getModel().getElementAt(i);
            // Selecting the row applies the skin; if no entry has this directory name, nothing is
            // selected and the checks fail.
            if (e.dirName.equals("jvc_rx1010")) skins.setSelectedIndex(i);
        }
        // Waits for the event-thread work the selection queued.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(rebuilt.get());
        assertEquals(SkinLoader.loadByDirName("jvc_rx1010").panelBg, player.getBackground());
        assertEquals("jvc_rx1010", WindowLayoutConfig.get().getString("activeSkin", null));
        // The panel is unregistered and the rebuilder cleared, so later skin changes reach
        // neither.
        SkinManager.get().unregisterRepaintTarget(player);
        SkinManager.get().setLayoutRebuilder(null);
    }
}
