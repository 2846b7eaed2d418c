package DrabeRel.Docking;

import DrabeRel.Main;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

/**
 * A pane that can be docked inside the main window or pulled out into a
 * {@link FloatingWindow}. One instance holds the singleton state for the pane:
 * its currently-visible content component, its docked slot (where the content
 * lives when docked), and the active FloatingWindow if any (where the content
 * lives when floating, null otherwise).
 *
 * Subclasses provide identity (KEY, title), content, and sizing. The instance
 * itself owns dock state - calling {@link #dock()} or {@link #undock()} moves
 * the content between the docked slot and a FloatingWindow, and persists the
 * new state via {@link WindowLayoutConfig}.
 */
public abstract class DockablePane {

    // ===== Abstract identity / content =====

    /** Stable key used in layout config. */
    public abstract String getKey();

    /** User-visible title, used in the docked strip and the floating window's title bar. */
    public abstract String getTitle();

    /** The pane's content component - same Swing component returned regardless of dock state. */
    public abstract JComponent getContent();

    /** True if the pane's content has a meaningful size range the user can drag. */
    public abstract boolean isResizable();

    /** Preferred size to use when this pane is first opened floating. */
    public abstract Dimension getFloatPreferredSize();

    /**
     * Floor for floating-window size. When the floater restores a persisted bounds
     * the resulting size is max(persisted, getMinFloatSize()) - prevents tiny
     * stored values from rendering the pane unusably small. Default is 200x120;
     * override for panes that need more room.
     */
    public Dimension getMinFloatSize() {
        return new Dimension(200, 120);
    }

    /** Whether this pane acts as an anchor pane. Default false. */
    public boolean isAnchor() { return false; }

    // ===== Runtime state =====

    protected boolean docked = true;
    protected boolean alwaysOnTop = false;

    private JPanel dockedSlot;
    private FloatingWindow floater;

    public final boolean isDocked() { return docked; }
    public final boolean isAlwaysOnTop() { return alwaysOnTop; }
    public final FloatingWindow getFloatingWindow() { return floater; }

    /** Returns the same JPanel that the host container should add to its layout. */
    public final JPanel getDockedSlot() {
        if (dockedSlot == null) {
            dockedSlot = new JPanel(new MigLayout("insets 0, gap 0, fillx, filly", "[grow,fill]", "[pref!][grow,fill]"));
            dockedSlot.add(new DockedTitleStrip(this), "growx, wrap");
            if (docked) {
                dockedSlot.add(getContent(), contentConstraint());
            }
            dockedSlot.setVisible(docked);
        }
        return dockedSlot;
    }

    private String contentConstraint() {
        return isResizable() ? "grow" : "growy, align center";
    }

    /** Bring this pane home. Closes the FloatingWindow if open. */
    public final void dock() {
        if (docked) return;
        docked = true;
        JComponent content = getContent();
        if (floater != null) {
            floater.detachContent();
            floater.setVisible(false);
            floater.dispose();
            floater = null;
        }
        JPanel slot = getDockedSlot();
        slot.add(content, contentConstraint());
        slot.setVisible(true);
        slot.revalidate();
        slot.repaint();
        Window ancestor = SwingUtilities.getWindowAncestor(slot);
        if (ancestor != null) {
            ancestor.revalidate();
            ancestor.repaint();
        }
        onDocked();
        WindowLayoutConfig.get().setDocked(getKey(), true);
        triggerLayoutRebuild();
    }

    /** Pull this pane out into its FloatingWindow. */
    public final void undock() {
        if (!docked) return;
        docked = false;
        JComponent content = getContent();
        if (dockedSlot != null) {
            dockedSlot.remove(content);
            dockedSlot.setVisible(false);
            dockedSlot.revalidate();
            dockedSlot.repaint();
        }
        floater = new FloatingWindow(this, content);
        floater.setAlwaysOnTop(alwaysOnTop);
        floater.setVisible(true);
        Window ancestor = dockedSlot != null ? SwingUtilities.getWindowAncestor(dockedSlot) : null;
        if (ancestor != null) {
            ancestor.revalidate();
            ancestor.repaint();
        }
        onUndocked();
        WindowLayoutConfig.get().setDocked(getKey(), false);
        triggerLayoutRebuild();
    }

    /** Toggle convenience - calls dock() or undock() based on current state. */
    public final void toggleDocked() {
        if (docked) undock(); else dock();
    }

    /** Sets the always-on-top property; applies live to the floater if present and persists. */
    public final void setAlwaysOnTop(boolean on) {
        alwaysOnTop = on;
        if (floater != null) floater.setAlwaysOnTop(on);
        WindowLayoutConfig.get().setAlwaysOnTop(getKey(), on);
    }

    /** Subclass hook - fired after content moved to docked slot. Default no-op. */
    protected void onDocked() { }

    /** Subclass hook - fired after content moved to floating window. Default no-op. */
    protected void onUndocked() { }

    // ===== Context menu builder =====

    public final void attachContextMenu(JComponent target) {
        final JPopupMenu menu = new JPopupMenu();
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                menu.removeAll();
                JMenuItem toggle = new JMenuItem(docked ? "Undock" : "Dock");
                toggle.addActionListener(a -> toggleDocked());
                menu.add(toggle);
                if (!docked) {
                    JCheckBoxMenuItem aot = new JCheckBoxMenuItem("Always on Top", DockablePane.this.alwaysOnTop);
                    aot.addActionListener(a -> setAlwaysOnTop(aot.isSelected()));
                    menu.add(aot);
                }
                Main.populateAppMenu(menu);
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
            @Override public void popupMenuCanceled(PopupMenuEvent e) { }
        });
        target.setComponentPopupMenu(menu);
    }

    // ===== Global layout rebuild hook =====
    //
    // Run after every dock/undock so the host can recompute its layout.

    private static Runnable layoutRebuilder;
    public static void setLayoutRebuilder(Runnable r) { layoutRebuilder = r; }
    private static void triggerLayoutRebuild() {
        Runnable r = layoutRebuilder;
        if (r != null) {
            try { r.run(); } catch (RuntimeException ex) {
                System.err.println("[DockablePane] layout rebuilder threw: " + ex);
            }
        }
    }

    /** Called by FloatingWindow when it is being closed - returns the pane home. */
    final void floaterClosed() {
        if (!docked) dock();
    }
}
