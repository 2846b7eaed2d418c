/*
 * Replaces the native frame of a JFrame or JDialog with a painted title bar and a border, and adds
 * window dragging, resizing and an optional right-click menu. install builds the bar and a content
 * panel and sets them as the content pane. It also stores the bar as a root-pane client property,
 * where setContextMenu finds it later, and wires up one of three resize modes. Dragging the bar
 * moves the window alone, or, when the window is an anchor, the whole group that
 * WindowSnapController returns. Per-window location and bounds hooks, kept in static weak maps,
 * may adjust each proposed move or resize before it is applied.
 */
package DrabeRel.Utils;

import DrabeRel.Docking.WindowSnapController;
import DrabeRel.Skin.SkinTheme;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class SkinnedTitleBar {

    /**
     * BorderLayout places the bar at NORTH using this preferred height, so the bar is this tall
     * whatever its labels need; the left spacer uses the same height.
     */
    private static final int TITLE_BAR_HEIGHT = 14;
    /**
     * Width of the band just inside the window's edges where getEdge reports a resize edge; it is
     * used only in ALL_EDGES mode.
     */
    private static final int RESIZE_BORDER    = 4;
    private static final int CORNER_HIT = 20;   // pixels from corner that count as the grip
    /**
     * Both limits are checked before the bounds hook runs, and a step that would go below either
     * leaves the window at its last applied size.
     */
    private static final int MIN_W = 200;       // minimum window size while resizing
    private static final int MIN_H = 80;
   /**
     * Which resize edges this window supports. Pass as the {@code resizeMode}
     * argument to {@link #install(Window, String, String, boolean, ResizeMode)}.
     */
    public enum ResizeMode {
        /** Border hit-zones on all 4 edges + 4 corners (default behaviour). */
        ALL_EDGES,
        /** Bottom-right grip only — no edge hit-zones. */
        CORNER_ONLY,
        /** No resize at all. */
        NONE
    }


    /** Location hook for title-bar dragging: takes a proposed window location
     *  and returns a (possibly adjusted) one, or null to keep the proposal. */
    public interface LocationInterceptor {
        /**
         * Called on every drag event with the leader's proposed top-left in screen coordinates;
         * the offset of the returned point from the leader's start is applied to every window in
         * the drag group.
         */
        Point adjust(Window self, int x, int y);
    }

    /** Bounds hook for edge/corner resize: takes a proposed rectangle and
     *  returns a (possibly adjusted) one, or null to keep the proposal. */
    public interface BoundsInterceptor {
        /**
         * Called on every accepted resize step with a fresh Rectangle that already meets MIN_W and
         * MIN_H; a non-null result is passed to setBounds as it is.
         */
        Rectangle adjust(Window self, Rectangle proposed);
    }

    /**
     * Keys are held weakly, so an entry does not by itself keep its window reachable; the map is
     * consulted on every title-bar drag event.
     */
    private static final WeakHashMap<Window, LocationInterceptor> LOC_INTERCEPTORS =
            new WeakHashMap<Window, LocationInterceptor>();

    private static final WeakHashMap<Window, BoundsInterceptor> BND_INTERCEPTORS =
            new WeakHashMap<Window, BoundsInterceptor>();

    /** Install/clear the bounds hook used while resizing the window. */
    public static void setBoundsInterceptor(Window w, BoundsInterceptor bi) {
        // A null hook removes the entry so that later lookups find nothing; location hooks below
        // follow the same pattern.
        if (bi == null) BND_INTERCEPTORS.remove(w);
        else            BND_INTERCEPTORS.put(w, bi);
    }

    /**
     * Installs or clears the hook that may adjust the title-bar drag location; a null hook removes
     * it.
     */
    public static void setLocationInterceptor(Window w, LocationInterceptor li) {
        if (li == null) LOC_INTERCEPTORS.remove(w);
        else            LOC_INTERCEPTORS.put(w, li);
    }


    // Property constant for JRootPane.putClientProperty
    public static final String PROP_TITLE_BAR = "skinTitleBar";

    // ── Attach a right-click context menu to the title bar of a skinned window ─
    public static void setContextMenu(java.awt.Window window, javax.swing.JPopupMenu menu) {
        // Only windows with a root pane can carry the title bar property, and the property exists
        // only after install has run on this window, so an earlier call returns without doing
        // anything.
        if (!(window instanceof javax.swing.RootPaneContainer)) return;
        Object raw = ((javax.swing.RootPaneContainer) window)
                .getRootPane().getClientProperty(PROP_TITLE_BAR);
        if (!(raw instanceof javax.swing.JPanel)) return;
        javax.swing.JPanel titleBar = (javax.swing.JPanel) raw;
        // The popup trigger is tested on both press and release because platforms differ in which
        // of the two reports it; the menu opens at the click point, relative to whichever
        // component received the event.
        java.awt.event.MouseAdapter popupAdapter = new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e)  { maybeShow(e); }
            @Override public void mouseReleased(java.awt.event.MouseEvent e) { maybeShow(e); }
            private void maybeShow(java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger())
                    menu.show((java.awt.Component) e.getSource(), e.getX(), e.getY());
            }
        };
        // No motion listener is needed for a menu, and buttons are skipped, so right-clicking a
        // title button shows no menu.
        installRecursively(titleBar, popupAdapter, null);
    }

    // ── Install onto any JFrame or JDialog ────────────────────────────
    // window     : JFrame or JDialog
    // title      : title text in title bar
    // version    : version string e.g. "0.031" (shown with a "v" prefix) or "" for none
    // showMaximize: include a maximize button (only for JFrame, ignored for JDialog)
    // Returns    : the content JPanel you should add your components to
    public static JPanel install(Window window, String title,
                                 String version, boolean showMaximize) {
        // Defaults to resizing on every edge and corner.
        return install(window, title, version, showMaximize, ResizeMode.ALL_EDGES);
    }

    /**
     * Must run before the window is displayable, that is before pack or setVisible, since
     * setUndecorated throws on a displayable frame or dialog; title and resizeMode must be
     * non-null because of toUpperCase and the switch below.
     */
    public static JPanel install(Window window, String title,
                                 String version, boolean showMaximize,
                                 ResizeMode resizeMode) {

        // Always make undecorated
        if (window instanceof JFrame)  ((JFrame)  window).setUndecorated(true);
        if (window instanceof JDialog) ((JDialog) window).setUndecorated(true);

        // Universal skin colours — no LookAndFeel dependency
        SkinTheme sk = SkinTheme.get();
        // These colours are captured as values, so the bar keeps them even if SkinTheme.get()
        // later yields different ones; the corner grip instead calls SkinTheme.get() on every
        // paint.
        Color bgColor    = sk.panelBg;
        Color bgDark     = sk.panelBgDark;
        Color borderColor= sk.panelBorder;
        Color textDim    = sk.textDim;
        Color accent     = sk.vfdOn;

        // Border around the whole window
        if (window instanceof RootPaneContainer) {
            ((RootPaneContainer) window).getRootPane().setBorder(
                BorderFactory.createLineBorder(borderColor, 2));
        }

        // ── Skinned title bar ─────────────────────────────────────────
        JPanel titleBar = new JPanel(new BorderLayout(0, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                // Paints on a copy of the Graphics so the gradient paint does not leak into
                // children painted with the original; the vertical gradient runs from the border
                // colour lightened by 0.3 at the top to the dark panel colour at the bottom.
                Graphics2D g2 = (Graphics2D) g.create();
                java.awt.GradientPaint gp = new java.awt.GradientPaint(
                        0, 0, brighter(borderColor, 0.3f),
                        0, getHeight(), bgDark);
                g2.setPaint(gp);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        titleBar.setPreferredSize(new Dimension(0, TITLE_BAR_HEIGHT));
        titleBar.setOpaque(false);

        // Title label — centred
        JLabel titleLabel = new JLabel(title.toUpperCase());
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 9));
        titleLabel.setForeground(accent);

        // Version label
        JLabel versionLabel = null;
        // A null or empty version leaves the label out entirely, rather than showing a bare "v".
        if (version != null && !version.isEmpty()) {
            versionLabel = new JLabel("v" + version);
            versionLabel.setFont(new Font("SansSerif", Font.PLAIN, 8));
            versionLabel.setForeground(textDim);
        }

        // Title and version sit side by side with 4-pixel gaps, centred in the middle region of
        // the BorderLayout.
        JPanel titleCenter = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 1));
        titleCenter.setOpaque(false);
        titleCenter.add(titleLabel);
        if (versionLabel != null) titleCenter.add(versionLabel);

        // Title buttons panel
        JPanel titleRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 1));
        titleRight.setOpaque(false);


        // Minimize button
        JButton minimizeBtn = makeBtn("—", accent, borderColor, bgDark);
        // Frames are iconified; a dialog has no iconified state, so it is hidden instead and stays
        // hidden until code calls setVisible(true).
        minimizeBtn.addActionListener(e -> {
            if (window instanceof JFrame) ((JFrame) window).setExtendedState(Frame.ICONIFIED);
            else window.setVisible(false);
        });
        titleRight.add(minimizeBtn);

        // Maximize button (JFrame only)
        if (showMaximize && window instanceof JFrame) {
            JFrame frame = (JFrame) window;
            JButton maxBtn = makeBtn("□", accent, borderColor, bgDark);
            maxBtn.addActionListener(e -> {
                // Tests the MAXIMIZED_BOTH bits, so a frame maximized in only one direction also
                // counts as maximized and is restored to NORMAL.
                if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0)
                    frame.setExtendedState(Frame.NORMAL);
                else
                    frame.setExtendedState(Frame.MAXIMIZED_BOTH);
            });
            titleRight.add(maxBtn);
        }

        // Close button
        JButton closeBtn = makeBtn("×", accent, borderColor, bgDark);
        // Posting WINDOW_CLOSING rather than disposing lets the window's default close operation
        // and any WindowListeners decide the outcome, as a native close button would.
        closeBtn.addActionListener(e ->
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        // Turns the glyph red on hover; makeBtn's own listener still swaps the background, so both
        // effects apply.
        closeBtn.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { closeBtn.setForeground(new Color(220,80,80)); }
            public void mouseExited(MouseEvent e)  { closeBtn.setForeground(accent); }
        });
        titleRight.add(closeBtn);

        // Left spacer to balance the title width so it stays centred
        int rightWidth = Math.max(titleRight.getPreferredSize().width, 1);
        JPanel titleLeftSpacer = new JPanel();
        titleLeftSpacer.setOpaque(false);
        titleLeftSpacer.setPreferredSize(new Dimension(rightWidth, TITLE_BAR_HEIGHT));

        titleBar.add(titleLeftSpacer, BorderLayout.WEST);
        titleBar.add(titleCenter,    BorderLayout.CENTER);
        titleBar.add(titleRight,     BorderLayout.EAST);

        // ── Drag support ──────────────────────────────────────────────
        // At press we capture the screen position and each group member's
        // start position, then move the whole group by the same delta while
        // dragging. Windows that are not anchors move alone.
        final Point pressScreen = new Point();
        // Insertion-ordered map from each window to move to its location at press time; it is
        // cleared on every left press and read by every drag event, so it always describes the
        // current gesture.
        final Map<Window, Point> groupStartPositions = new LinkedHashMap<Window, Point>();

        MouseAdapter dragAdapter = new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Non-left presses return before touching the map, and mouseDragged also ignores
                // non-left drags, so a right-click for the context menu never moves the window.
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                pressScreen.setLocation(e.getLocationOnScreen());
                groupStartPositions.clear();
                // For an anchor, the group from WindowSnapController is captured at press time;
                // the window itself must be among the returned windows, because mouseDragged reads
                // the leader's start point from this map.
                if (WindowSnapController.isAnchor(window)) {
                    for (Window g : WindowSnapController.computeDragGroup(window)) {
                        groupStartPositions.put(g, g.getLocation());
                    }
                } else {
                    // Solo: move just this window
                    groupStartPositions.put(window, window.getLocation());
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click on the bar toggles maximize the same way the maximize button
                // does, and only when that button was requested.
                if (e.getClickCount() == 2 && showMaximize && window instanceof JFrame) {
                    JFrame frame = (JFrame) window;
                    if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0)
                        frame.setExtendedState(Frame.NORMAL);
                    else
                        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                // An empty map means no left press was recorded on this bar for the current
                // gesture.
                if (groupStartPositions.isEmpty()) return;

                // Dragging a maximized frame restores it first
                if (window instanceof JFrame) {
                    JFrame frame = (JFrame) window;
                    if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0)
                        frame.setExtendedState(Frame.NORMAL);
                }

                Point now = e.getLocationOnScreen();
                // Offsets are measured in screen coordinates because the window moves under the
                // cursor, so component-relative coordinates would shift with it.
                int dx = now.x - pressScreen.x;
                int dy = now.y - pressScreen.y;

                // Proposed leader location, then let the interceptor snap it—the
                // entire group translates by the delta the interceptor adds.
                Point leaderStart = groupStartPositions.get(window);
                int newLx = leaderStart.x + dx;
                int newLy = leaderStart.y + dy;

                // Example: the press is at screen point (500,300) with the leader at (100,100),
                // and the cursor is now at (530,310). That gives dx 30, dy 10 and a proposal of
                // (130,110). If the hook snaps it to (128,110), actualDx is 28 and actualDy is 10,
                // and every group member moves by that amount from its own start point.
                LocationInterceptor li = LOC_INTERCEPTORS.get(window);
                if (li != null) {
                    Point adj = li.adjust(window, newLx, newLy);
                    if (adj != null) { newLx = adj.x; newLy = adj.y; }
                }
                int actualDx = newLx - leaderStart.x;
                int actualDy = newLy - leaderStart.y;

                // Each member is placed relative to its press-time position, not its current one,
                // so snapping adjustments never accumulate across drag events.
                for (Map.Entry<Window, Point> ent : groupStartPositions.entrySet()) {
                    Window w = ent.getKey();
                    Point s = ent.getValue();
                    w.setLocation(s.x + actualDx, s.y + actualDy);
                }
            }
        };

        // Attach drag to all title bar components
        installRecursively(titleBar, dragAdapter, dragAdapter);

        // Content panel for the caller's components
        JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
        // The caller's panel; its background shows wherever the caller's components leave gaps.
        contentPanel.setBackground(bgColor);

        // Wrap title bar + content in a root panel
        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(bgColor);
        root.add(titleBar,     BorderLayout.NORTH);
        root.add(contentPanel, BorderLayout.CENTER);

        // Apply to window
        if (window instanceof JFrame)  ((JFrame)  window).setContentPane(root);
        if (window instanceof JDialog) ((JDialog) window).setContentPane(root);
        
        // ── Register title bar for external context menu access ───────
        if (window instanceof javax.swing.RootPaneContainer) {
            ((javax.swing.RootPaneContainer) window)
                    .getRootPane().putClientProperty(PROP_TITLE_BAR, titleBar);
        }


        // Resize support (edges by default; corner-grip or none as the dialog wants)
        switch (resizeMode) {
            // Edge mode listens on the window itself, while corner mode puts a grip in the drag
            // layer of the layered pane, above the content.
            case ALL_EDGES:   addResizeSupport(window);        break;
            case CORNER_ONLY: addCornerResizeSupport(window);  break;
            case NONE:        /* fixed-size window: no resize */ break;
        }

        // Callers add their components to this panel, not to the window's content pane, which now
        // holds the title bar.
        return contentPanel;
    }

    // ── Adds the listeners to the container, its children and grandchildren,
    // skipping buttons so they keep their own click handling.
    private static void installRecursively(Container root, MouseListener mouseListener, MouseMotionListener motionListener) {
        // Null listeners are not added, which lets setContextMenu pass only a mouse listener.
        // Components deeper than grandchildren get no listener; in the bar built by install, the
        // labels sit at grandchild depth and the buttons are skipped.
        if (mouseListener  != null) root.addMouseListener(mouseListener);
        if (motionListener != null) root.addMouseMotionListener(motionListener);
        for (Component c : root.getComponents()) {
            if (!(c instanceof AbstractButton)) {  // skip buttons
                if (mouseListener  != null) c.addMouseListener(mouseListener);
                if (motionListener != null) c.addMouseMotionListener(motionListener);
                if (c instanceof Container) {
                    for (Component cc : ((Container) c).getComponents()) {
                        if (!(cc instanceof AbstractButton)) {
                            if (mouseListener  != null) cc.addMouseListener(mouseListener);
                            if (motionListener != null) cc.addMouseMotionListener(motionListener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a flat 18x12 title button with no border and no focus ring; its hover listener
     * lightens the background by 0.4 and restores exactly bg on exit.
     */
    private static JButton makeBtn(String symbol, Color fg, Color border, Color bg) {
        JButton btn = new JButton(symbol);
        btn.setFont(new Font("SansSerif", Font.PLAIN, 9));
        btn.setForeground(fg);
        btn.setBackground(bg);
        btn.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        btn.setPreferredSize(new Dimension(18, 12));
        btn.setFocusPainted(false);
        btn.setContentAreaFilled(true);
        btn.setOpaque(true);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { btn.setBackground(brighter(bg, 0.4f)); }
            public void mouseExited(MouseEvent e)  { btn.setBackground(bg); }
        });
        return btn;
    }

    // ── Corner-grip resize (no edge hit-zones) ──────────────────────────────
    // A small grip is pinned to the bottom-right corner; drag it to resize.
    private static void addCornerResizeSupport(Window window) {
        // Without a root pane there is no layered pane to host the grip, so such windows get no
        // resize at all.
        if (!(window instanceof RootPaneContainer)) return;
        final JLayeredPane layered = ((RootPaneContainer) window).getLayeredPane();
        // One-element arrays let the anonymous listeners share and reset the drag start; both stay
        // null while no press is in progress.
        final Point[] startRef = {null};
        final Rectangle[] startBoundsRef = {null};

        JComponent grip = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(SkinTheme.get().textDim);
                g2.setStroke(new BasicStroke(1f));
                int w = getWidth(), h = getHeight();
                // Three diagonal strokes toward the bottom-right corner, spanning 8, 4 and 0
                // pixels on each axis; the last has equal endpoints and draws a single dot.
                g2.drawLine(w - 2, h - 10, w - 10, h - 2);
                g2.drawLine(w - 2, h - 6,  w - 6,  h - 2);
                g2.drawLine(w - 2, h - 2,  w - 2,  h - 2);
                g2.dispose();
            }
        };
        grip.setOpaque(false);
        grip.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        grip.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                startRef[0] = e.getLocationOnScreen();
                // Only width and height change below, so the top-left corner stays where it was at
                // this press.
                startBoundsRef[0] = window.getBounds();
            }
            @Override public void mouseReleased(MouseEvent e) {
                startRef[0] = null;
                startBoundsRef[0] = null;
            }
        });
        grip.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                Point start = startRef[0];
                Rectangle startBounds = startBoundsRef[0];
                if (start == null || startBounds == null) return;
                Point now = e.getLocationOnScreen();
                int dx = now.x - start.x, dy = now.y - start.y;
                Rectangle r = new Rectangle(startBounds);
                r.width += dx; r.height += dy;
                // Example: starting at 300x200 and dragging by (-120, 0) gives width 180, which is
                // below MIN_W, so the event is ignored and the window keeps its last applied size
                // rather than being clamped to 200.
                if (r.width >= MIN_W && r.height >= MIN_H) {
                    BoundsInterceptor bi = BND_INTERCEPTORS.get(window);
                    if (bi != null) { Rectangle adj = bi.adjust(window, r); if (adj != null) r = adj; }
                    window.setBounds(r);
                }
            }
        });
        // Initial placement only; the listener below moves the grip to the layered pane's
        // bottom-right 20x20 square each time the window is resized.
        grip.setBounds(0, 0, 20, 20);
        // DRAG_LAYER lies above the content layers, so the grip receives presses over whatever
        // content is beneath it.
        layered.add(grip, JLayeredPane.DRAG_LAYER);
        window.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The grip is placed against the layered pane's own size, which lies inside the
                // root pane's 2-pixel border.
                int w = layered.getWidth(), h = layered.getHeight();
                grip.setBounds(w - 20, h - 20, 20, 20);
            }
        });
    }

    // ── Resize on edges and corners ───────────────────────────────────
    private static void addResizeSupport(Window window) {
        // A single adapter holds the state of the current gesture: edge is the cursor constant
        // chosen at press (0 for none), and start and startBounds are the screen point and window
        // bounds at that press.
        MouseAdapter resizer = new MouseAdapter() {
            private int edge = 0;
            private Point start;
            private Rectangle startBounds;

            @Override
            public void mousePressed(MouseEvent e) {
                // The edge is fixed at press time, so moving out of the border band while dragging
                // keeps resizing along the same edge.
                edge = getEdge(e, window);
                if (edge != 0) {
                    start = e.getLocationOnScreen();
                    startBounds = window.getBounds();
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                int ed = getEdge(e, window);
                // Shows the matching resize cursor over the border band and the default cursor
                // elsewhere; this works because getEdge returns cursor type constants and 0 is the
                // value of DEFAULT_CURSOR.
                window.setCursor(Cursor.getPredefinedCursor(ed != 0 ? ed : Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (edge == 0 || start == null) return;
                Point now = e.getLocationOnScreen();
                int dx = now.x - start.x;
                int dy = now.y - start.y;
                Rectangle r = new Rectangle(startBounds);
                // Each edge code changes only the sides it touches. East and south add the delta
                // to width or height. West and north move x or y by the delta and shrink the size
                // by the same amount, so the opposite side stays put. Example: an NW drag by
                // (-20,-10) from (100,100,400,300) gives (80,90,420,310).
                if (edge == Cursor.E_RESIZE_CURSOR  || edge == Cursor.SE_RESIZE_CURSOR || edge == Cursor.NE_RESIZE_CURSOR) r.width  += dx;
                if (edge == Cursor.S_RESIZE_CURSOR  || edge == Cursor.SE_RESIZE_CURSOR || edge == Cursor.SW_RESIZE_CURSOR) r.height += dy;
                if (edge == Cursor.W_RESIZE_CURSOR  || edge == Cursor.SW_RESIZE_CURSOR || edge == Cursor.NW_RESIZE_CURSOR) { r.x += dx; r.width  -= dx; }
                if (edge == Cursor.N_RESIZE_CURSOR  || edge == Cursor.NE_RESIZE_CURSOR || edge == Cursor.NW_RESIZE_CURSOR) { r.y += dy; r.height -= dy; }
                // Below MIN_W or MIN_H the whole step is dropped, so a west or north drag past the
                // limit leaves the position unchanged as well; a rectangle returned by the hook is
                // applied without a second size check.
                if (r.width >= MIN_W && r.height >= MIN_H){
                    BoundsInterceptor bi = BND_INTERCEPTORS.get(window);
                    if (bi != null) { Rectangle adj = bi.adjust(window, r); if (adj != null) r = adj; }
                    window.setBounds(r);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) { edge = 0; }
        };
        window.addMouseListener(resizer);
        window.addMouseMotionListener(resizer);
    }

    /**
     * Maps a point in the event's component coordinates to an AWT resize cursor constant, testing
     * corners first. Example on a 400x300 window with the 4-pixel band: (398,299) is past 396 and
     * 296, so it is SE; (2,150) is W; and (200,150) returns 0.
     */
    private static int getEdge(MouseEvent e, Window w) {
        int x = e.getX(), y = e.getY();
        int ww = w.getWidth(), wh = w.getHeight();
        boolean top    = y < RESIZE_BORDER;
        boolean bot    = y > wh - RESIZE_BORDER;
        boolean left   = x < RESIZE_BORDER;
        boolean right  = x > ww - RESIZE_BORDER;
        if (top && left)    return Cursor.NW_RESIZE_CURSOR;
        if (top && right)   return Cursor.NE_RESIZE_CURSOR;
        if (bot && left)    return Cursor.SW_RESIZE_CURSOR;
        if (bot && right)   return Cursor.SE_RESIZE_CURSOR;
        if (top)            return Cursor.N_RESIZE_CURSOR;
        if (bot)            return Cursor.S_RESIZE_CURSOR;
        if (left)           return Cursor.W_RESIZE_CURSOR;
        if (right)          return Cursor.E_RESIZE_CURSOR;
        return 0;
    }

    /**
     * Adds factor*255 to each channel, caps it at 255 and drops alpha. Example with factor 0.3 on
     * (100,50,200): 76.5 is added to each channel, giving (176,126,255) after truncation and
     * capping.
     */
    private static Color brighter(Color c, float factor) {
        return new Color(
            Math.min(255, (int)(c.getRed()   + 255 * factor)),
            Math.min(255, (int)(c.getGreen() + 255 * factor)),
            Math.min(255, (int)(c.getBlue()  + 255 * factor)));
    }
}
