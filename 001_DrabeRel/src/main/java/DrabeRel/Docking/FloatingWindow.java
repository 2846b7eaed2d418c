package DrabeRel.Docking;

import DrabeRel.BuildInfo;
import DrabeRel.Main;
import DrabeRel.Utils.SkinnedTitleBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A SkinnedTitleBar-styled separate window that hosts a DockablePane's content
 * when the pane is undocked. Reparents the existing content component - the
 * pane's content is the same Swing instance in both docked and floater state,
 * so its live state survives a dock or undock cycle without re-creation.
 *
 * Always-on-top is delegated to JFrame.setAlwaysOnTop directly.
 */
public class FloatingWindow extends JFrame {

    private final DockablePane pane;
    private final JPanel contentHolder;

    public FloatingWindow(DockablePane pane, JComponent content) {
        super(pane.getTitle());
        this.pane = pane;

        SkinnedTitleBar.ResizeMode mode = pane.isResizable()
                ? SkinnedTitleBar.ResizeMode.CORNER_ONLY
                : SkinnedTitleBar.ResizeMode.NONE;

        // Close -> dock back. Use DO_NOTHING so we route through the pane.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Install skinned chrome and grab the content slot.
        JPanel skinnedContent = SkinnedTitleBar.install(this, pane.getTitle(),
                                                       BuildInfo.version,
                                                       false,
                                                       mode);

        contentHolder = new JPanel(new BorderLayout(0, 0));
        contentHolder.setOpaque(false);
        contentHolder.add(content, BorderLayout.CENTER);
        skinnedContent.add(contentHolder, BorderLayout.CENTER);

        // Context menu available on the whole skinned area.
        SkinnedTitleBar.setContextMenu(this, buildContextMenu());

        // Size and location: persisted bounds take priority over the pane's default.
        Dimension pref = pane.getFloatPreferredSize();
        WindowLayoutConfig cfg = WindowLayoutConfig.get();
        Rectangle persisted = cfg.getFloatBounds(pane.getKey());
        if (pane.isResizable()) {
            if (persisted != null) {
                // Clamp the persisted size up to the pane's declared floor so a
                // too-small stored size can't render the pane unusably tiny.
                setSize(Math.max(persisted.width,  pane.getMinFloatSize().width),
                        Math.max(persisted.height, pane.getMinFloatSize().height));
            }
            else if (pref != null) {
                setSize(pref);
            }
            else pack();
        } else {
            setResizable(false);
            if (pref != null) {
                setSize(pref);
            }
            else pack();
        }
        if (persisted != null) setLocation(persisted.x, persisted.y);
        else setLocationRelativeTo(null);

        // Snap-on-drop integration with the cross-window alignment grid.
        SkinnedTitleBar.setLocationInterceptor(this,
                (w, x, y) -> WindowSnapController.snapLocation(w, x, y));
        SkinnedTitleBar.setBoundsInterceptor(this,
                (w, r) -> WindowSnapController.snapBounds(w, r));

        // Listeners - persist on move/resize, dock back on close.
        addComponentListener(new ComponentAdapter() {
            @Override public void componentMoved(ComponentEvent e)   { persistGeometry(); }
            @Override public void componentResized(ComponentEvent e) { persistGeometry(); }
        });
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                pane.floaterClosed();
            }
            @Override public void windowOpened(WindowEvent e) {
                WindowSnapController.register(FloatingWindow.this);
                WindowGroup.register(FloatingWindow.this);
            }
            @Override public void windowClosed(WindowEvent e) {
                SkinnedTitleBar.setLocationInterceptor(FloatingWindow.this, null);
                SkinnedTitleBar.setBoundsInterceptor(FloatingWindow.this, null);
                WindowSnapController.unregister(FloatingWindow.this);
                WindowGroup.unregister(FloatingWindow.this);
            }
        });
    }

    /** Removes the content component from this window's content holder. */
    public void detachContent() {
        contentHolder.removeAll();
        contentHolder.revalidate();
        contentHolder.repaint();
    }

    private void persistGeometry() {
        if (!isVisible()) return;
        WindowLayoutConfig.get().setFloatBounds(pane.getKey(), getBounds());
    }

    private JPopupMenu buildContextMenu() {
        final JPopupMenu menu = new JPopupMenu();
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                menu.removeAll();
                JMenuItem dock = new JMenuItem("Dock");
                dock.addActionListener(a -> pane.dock());
                menu.add(dock);
                JCheckBoxMenuItem aot = new JCheckBoxMenuItem("Always on Top", pane.isAlwaysOnTop());
                aot.addActionListener(a -> pane.setAlwaysOnTop(aot.isSelected()));
                menu.add(aot);
                Main.populateAppMenu(menu);
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
            @Override public void popupMenuCanceled(PopupMenuEvent e) { }
        });
        return menu;
    }
}
