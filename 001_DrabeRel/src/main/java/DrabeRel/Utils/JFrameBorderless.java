/*
 * Implements an undecorated JFrame that handles its own moving, edge resizing and fullscreen
 * toggling. One application-wide AWT mouse listener, added in the constructor, keeps only events
 * from this frame or its children and converts them to frame coordinates. It then runs a small
 * state machine: a press chooses drag or resize from the cursor zone, each drag applies the screen
 * delta, a release ends it, and a left double-click toggles fullscreen. Fullscreen saves the
 * window bounds in the public old* fields and covers the monitor under the window's centre.
 * Windowed mode restores those bounds, and a registered ScrollText is told about size changes.
 */
package DrabeRel.Utils;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class JFrameBorderless extends JFrame {
    /**
     * Screen position of the previous press or drag event. Each drag measures its delta from here
     * and then moves it forward, so the deltas add up to the total mouse travel.
     */
    private final Point dragStart = new Point();
    private boolean dragging = false;
    private boolean edgeResizing = false;
    /**
     * Cursor type chosen at press time. It also records which edges the current resize moves.
     */
    private int resizeCursor = Cursor.DEFAULT_CURSOR;
    /**
     * Bounds from before fullscreen, restored by goToWindowedMode.
     */
    public int oldPosX, oldPosY, oldWidth, oldHeight;
    private ScrollText scrollText = null;
    public boolean windowedMode = true;
    private boolean isResisable=true;
    /**
     * Reference width for the scale factors sent to ScrollText. It stays 200 unless the frame is
     * already at least 1 pixel wide inside the constructor.
     */
    private float originalWidth=200;
    /**
     * Pixels from each side of the frame within which a press starts a resize instead of a move.
     */
    private static final int EDGE = 6; // thickness of resize zone

    public JFrameBorderless(boolean isResisable,ScrollText scrollText) {
        this(isResisable);
        this.scrollText=scrollText;
    }

    public JFrameBorderless(boolean isResisable) {
        // This flag only gates the fullscreen toggle. Edge resizing does not check it.
        this.isResisable=isResisable;
        setUndecorated(true);
        setResizable(true);
        if(getWidth()>=1)
            originalWidth=getWidth();
        final JFrameBorderless frame = this;

        // Global mouse listener handling move, resize, cursor and double-click
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            // The Toolkit listener receives mouse events for every component in the application,
            // so it must filter them down to this frame before doing anything.
            if (!(event instanceof MouseEvent)) return;

            MouseEvent me = (MouseEvent) event;

            Component src = me.getComponent();
            Window srcWindow = SwingUtilities.getWindowAncestor(src);

            // Accept events for this frame OR its child components
            if (srcWindow != frame && src != frame) return;

            // Coordinates relative to the frame
            final Point framePt = (src == frame)
                    ? me.getPoint()
                    : SwingUtilities.convertPoint(src, me.getPoint(), frame);
            
            switch (me.getID()) {

                case MouseEvent.MOUSE_CLICKED:
                    // Right clicks are ignored. A left double-click toggles between fullscreen and
                    // windowed mode.
                    if(SwingUtilities.isRightMouseButton(me)) return;
                    if(me.getClickCount()==2){
                        switchFullScreenWindowedMode();
                    }
                    break;
                    
                case MouseEvent.MOUSE_PRESSED:
                    if(SwingUtilities.isRightMouseButton(me)) return;

                    // A press inside an edge zone starts a resize. Anywhere else, including over
                    // child components, it starts dragging the whole frame.
                    resizeCursor = getEdgeCursor(framePt);
                    if (resizeCursor != Cursor.DEFAULT_CURSOR) {
                        edgeResizing = true;
                        dragging = false;
                    } else {
                        edgeResizing = false;
                        dragging = true;
                    }

                    dragStart.setLocation(me.getLocationOnScreen());
                    frame.setCursor(Cursor.getPredefinedCursor(resizeCursor));
                    break;

                case MouseEvent.MOUSE_RELEASED:
                    if(SwingUtilities.isRightMouseButton(me)) return;

                    dragging = false;
                    edgeResizing = false;
                    frame.setCursor(Cursor.getDefaultCursor());
                    break;

                case MouseEvent.MOUSE_MOVED:
                    // Hovering only updates the cursor, so the user can see where a resize would
                    // start.
                    int c = getEdgeCursor(framePt);
                    frame.setCursor(Cursor.getPredefinedCursor(c));
                    break;

                case MouseEvent.MOUSE_DRAGGED:
                    if(SwingUtilities.isRightMouseButton(me)) return;

                    Point screenPt = me.getLocationOnScreen();
                    // dx and dy measure movement since the previous event. For a west-edge resize
                    // with the mouse moving 10 pixels left, dx is -10, so x drops by 10 and w2
                    // grows by 10, which keeps the right edge in place.
                    int dx = screenPt.x - dragStart.x;
                    int dy = screenPt.y - dragStart.y;

                    if (edgeResizing) {
                        int x = getX();
                        int y = getY();
                        int w2 = getWidth();
                        int h2 = getHeight();

                        if (resizeCursor == Cursor.SE_RESIZE_CURSOR ||
                                resizeCursor == Cursor.E_RESIZE_CURSOR ||
                                resizeCursor == Cursor.NE_RESIZE_CURSOR) {
                            w2 += dx;
                        }
                        if (resizeCursor == Cursor.SW_RESIZE_CURSOR ||
                                resizeCursor == Cursor.W_RESIZE_CURSOR ||
                                resizeCursor == Cursor.NW_RESIZE_CURSOR) {
                            x += dx;
                            w2 -= dx;
                        }
                        if (resizeCursor == Cursor.S_RESIZE_CURSOR ||
                                resizeCursor == Cursor.SE_RESIZE_CURSOR ||
                                resizeCursor == Cursor.SW_RESIZE_CURSOR) {
                            h2 += dy;
                        }
                        if (resizeCursor == Cursor.N_RESIZE_CURSOR ||
                                resizeCursor == Cursor.NE_RESIZE_CURSOR ||
                                resizeCursor == Cursor.NW_RESIZE_CURSOR) {
                            y += dy;
                            h2 -= dy;
                        }

                        // enforce minimums
                        w2 = Math.max(100, w2);
                        h2 = Math.max(60, h2);

                        setBounds(x, y, w2, h2);

                        // Update ScrollText during resize
                        if (scrollText != null) {
                            scrollText.updateSize(getWidth());
                        }

                    } else if (dragging) {
                        setLocation(getX() + dx, getY() + dy);
                    }

                    // Moves the reference point forward so the next drag event measures only its
                    // own movement.
                    dragStart.setLocation(screenPt);
                    break;
            }
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }
    
    // -------------------  cursor detection ----------------
    private int getEdgeCursor(Point p) {
        // Corners are tested before single sides, so a point within EDGE of two sides gets the
        // diagonal cursor. For a 400x300 frame, (398,2) has n true (2 < 6) and e true (398 > 394),
        // which gives NE.
        int w = getWidth();
        int h = getHeight();

        boolean n = p.y < EDGE;
        boolean s = p.y > h - EDGE;
        boolean we = p.x < EDGE;
        boolean e = p.x > w - EDGE;

        if (n && we) return Cursor.NW_RESIZE_CURSOR;
        if (n && e) return Cursor.NE_RESIZE_CURSOR;
        if (s && we) return Cursor.SW_RESIZE_CURSOR;
        if (s && e) return Cursor.SE_RESIZE_CURSOR;

        if (n) return Cursor.N_RESIZE_CURSOR;
        if (s) return Cursor.S_RESIZE_CURSOR;
        if (we) return Cursor.W_RESIZE_CURSOR;
        if (e) return Cursor.E_RESIZE_CURSOR;

        return Cursor.DEFAULT_CURSOR;
    }
    
    // -------------------- Full-screen / Windowed toggle ---------------------------
    private void switchFullScreenWindowedMode(){
        
        // Fullscreen is entered only when windowed and resizable. If it throws, goToWindowedMode
        // is called, but it acts only when windowedMode is already false.
        if(windowedMode && isResisable){
            try{
                goToFullScreen();
            }catch (Exception ex){
                ex.printStackTrace();
                goToWindowedMode();
            }
        }else{
            goToWindowedMode();
        }
    }
    
    public void goToFullScreen() {
       
        // The bounds are recorded before the windowedMode check, so they are overwritten even if
        // the frame is already fullscreen.
        oldPosX = this.getX(); 
        oldPosY = this.getY(); 
        oldWidth = getWidth();
        oldHeight = getHeight();
        
        if (windowedMode) {

            // locate the monitor where this window currently sits
            Point center = new Point(
                    getX() + getWidth() / 2,
                    getY() + getHeight() / 2
            );

            // The current configuration's device is kept when the centre lies on no screen.
            GraphicsDevice bestDevice =
                    getGraphicsConfiguration().getDevice(); // default

            for (GraphicsDevice gd :
                    GraphicsEnvironment.getLocalGraphicsEnvironment()
                            .getScreenDevices()) {

                if (gd.getDefaultConfiguration()
                        .getBounds()
                        .contains(center)) {
                    bestDevice = gd;
                    break;
                }
            }

            fullscreenOnDevice(bestDevice);
        }
    }
    
    public void fullscreenOnDevice(GraphicsDevice device) {

        if (windowedMode) {
            oldPosX = getX();
            oldPosY = getY();
            oldWidth = getWidth();
            oldHeight = getHeight();
        }

        // The frame is moved and sized to cover the device bounds rather than entering exclusive
        // fullscreen mode.
        Rectangle bounds = device.getDefaultConfiguration().getBounds();

        setLocation(bounds.x, bounds.y);
        setSize(bounds.width, bounds.height);
        if(scrollText!=null) {
            // Float division yields a scale factor, for example 1920/200 = 9.6.
            scrollText.updateSize(getWidth()/originalWidth);
        }

        windowedMode = false;
    }
    
    public void goToWindowedMode(){
        // Restoring happens only from fullscreen, so calling this while windowed does nothing.
        if(!windowedMode){
            setSize(oldWidth, oldHeight);
            setLocation(oldPosX, oldPosY);
            if(scrollText!=null) {
                scrollText.updateSize(getWidth()/originalWidth);
            }

            windowedMode = true;
        }
    }
    
    public void registerScrollText(ScrollText scrollText){
        // Replaces any ScrollText given to the constructor.
        this.scrollText=scrollText;
    }
    
    public void updateSizeAndPosition(int x,int y, int w,int h){
        // Changes the bounds without touching windowedMode or the saved old* bounds.
        setSize(w,h);
        setLocation(x,y);
        if(scrollText!=null) {
            scrollText.updateSize(getWidth()/originalWidth);
        }
    }
}
