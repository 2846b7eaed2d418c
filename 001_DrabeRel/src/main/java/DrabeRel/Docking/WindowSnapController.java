package DrabeRel.Docking;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class WindowSnapController {

    /** Distance in pixels within which an edge snaps to an edge of a target window. */
    public static final int SNAP_PX = 5;

    /** Two windows are "snapped" if they have a shared border within this tolerance. */
    public static final int ADJ_TOL = 2;

    private WindowSnapController() {}

    private static final List<Window> TARGETS = new CopyOnWriteArrayList<>();
    private static final Set<Window> ANCHORS = new CopyOnWriteArraySet<>();

    /** Register a window that other windows can snap to (and that may move together). */
    public static void register(Window w) {
        if (w != null && !TARGETS.contains(w)) TARGETS.add(w);
    }

    /** Unregister a window from snap targets and anchors. */
    public static void unregister(Window w) {
        TARGETS.remove(w);
        ANCHORS.remove(w);
    }

    /** An anchor is always registered as a snap target. */
    public static void registerAnchor(Window w) {
        register(w);
        ANCHORS.add(w);
    }

    public static void unregisterAnchor(Window w) {
        ANCHORS.remove(w);
    }

    public static boolean isAnchor(Window w) {
        return w != null && ANCHORS.contains(w);
    }

    /**
     * Compute a snapped location for a window that is being dragged. The window keeps
     * its current size; only its position changes.
     */
    public static Point snapLocation(Window self, int proposedX, int proposedY) {
        Rectangle r = new Rectangle(proposedX, proposedY, self.getWidth(), self.getHeight());
        r = snap(self, r, false, false);
        return new Point(r.x, r.y);
    }

    /**
     * Compute a snapped bound for a window that is being resized via edge drag.
     * Snap targets are the edges of every other visible registered window.
     */
    public static Rectangle snapBounds(Window self, Rectangle proposed) {
        return snap(self, new Rectangle(proposed), true, true);
    }

    private static Rectangle snap(Window self, Rectangle r, boolean allowWidthChange, boolean allowHeightChange) {
        for (Window other : TARGETS) {
            if (other == self || !other.isVisible()) continue;
            Rectangle o = other.getBounds();

            boolean xSnapped = false;
            if (!allowWidthChange) {
                // Move: snap left edge to other's right edge and vice versa.
                if (Math.abs(r.x - (o.x + o.width)) <= SNAP_PX) {
                    r.x = o.x + o.width;
                    xSnapped = true;
                } else if (Math.abs((r.x + r.width) - o.x) <= SNAP_PX) {
                    r.x = o.x - r.width;
                    xSnapped = true;
                }
            } else {
                if (Math.abs((r.x + r.width) - o.x) <= SNAP_PX) {
                    r.width = o.x - r.x;
                    xSnapped = true;
                } else if (Math.abs((r.x + r.width) - (o.x + o.width)) <= SNAP_PX) {
                    r.width = (o.x + o.width) - r.x;
                    xSnapped = true;
                }
            }

            boolean ySnapped = false;
            if (!allowHeightChange) {
                if (Math.abs(r.y - (o.y + o.height)) <= SNAP_PX) {
                    r.y = o.y + o.height;
                    ySnapped = true;
                } else if (Math.abs((r.y + r.height) - o.y) <= SNAP_PX) {
                    r.y = o.y - r.height;
                    ySnapped = true;
                }
            } else {
                if (Math.abs((r.y + r.height) - o.y) <= SNAP_PX) {
                    r.height = o.y - r.y;
                    ySnapped = true;
                } else if (Math.abs((r.y + r.height) - (o.y + o.height)) <= SNAP_PX) {
                    r.height = (o.y + o.height) - r.y;
                    ySnapped = true;
                }
            }

            // On a move, also align the perpendicular edges if close.
            if (!allowWidthChange && !allowHeightChange) {
                if (xSnapped) {
                    if (Math.abs(r.y - o.y) <= SNAP_PX) r.y = o.y;
                    else if (Math.abs((r.y + r.height) - (o.y + o.height)) <= SNAP_PX) r.y = (o.y + o.height) - r.height;
                }
                if (ySnapped) {
                    if (Math.abs(r.x - o.x) <= SNAP_PX) r.x = o.x;
                    else if (Math.abs((r.x + r.width) - (o.x + o.width)) <= SNAP_PX) r.x = (o.x + o.width) - r.width;
                }
            }
        }
        return r;
    }

    /** Returns true if rectangles a and b share a border within ADJ_TOL pixels. */
    public static boolean isSnapped(Rectangle a, Rectangle b) {
        boolean horizAdj = Math.abs(a.x + a.width - b.x) <= ADJ_TOL
                || Math.abs(b.x + b.width - a.x) <= ADJ_TOL;
        boolean vertOverlap = a.y < b.y + b.height && b.y < a.y + a.height;
        boolean vertAdj = Math.abs(a.y + a.height - b.y) <= ADJ_TOL
                || Math.abs(b.y + b.height - a.y) <= ADJ_TOL;
        boolean horizOverlap = a.x < b.x + b.width && b.x < a.x + a.width;
        return (horizAdj && vertOverlap) || (vertAdj && horizOverlap);
    }

    /**
     * Compute the group of windows that should move with a dragged window: the leader
     * plus transitive snap-connected visible neighbors.
     */
    public static Set<Window> computeDragGroup(Window leader) {
        Set<Window> group = new LinkedHashSet<>();
        Deque<Window> queue = new ArrayDeque<>();
        group.add(leader);
        queue.add(leader);
        while (!queue.isEmpty()) {
            Window head = queue.poll();
            Rectangle hr = head.getBounds();
            for (Window other : TARGETS) {
                if (group.contains(other)) continue;
                if (!other.isVisible()) continue;
                if (isSnapped(hr, other.getBounds())) {
                    group.add(other);
                    queue.add(other);
                }
            }
        }
        return group;
    }
}
