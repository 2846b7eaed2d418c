/*
 * Makes a left press on a Swing slider's track jump the value to the pressed point and then follow
 * the mouse until release. install registers one application-wide AWT listener for mouse and
 * motion events. A press on an enabled slider with a BasicSliderUI, outside its thumb, sets the
 * value and records the slider as dragTarget; later drags keep setting its value, and any release
 * clears it. Presses on the thumb are left to the slider UI's own dragging.
 */
package DrabeRel.Utils;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSliderUI;

public final class SliderClickToPosition {

    private SliderClickToPosition() { }

    private static boolean installed = false;

    /**
     * The slider whose value follows drag events; it is set only by a track press and cleared by
     * any mouse release anywhere in the application.
     */
    private static volatile JSlider dragTarget;


    /** Idempotent. Safe to call once at app start. */
    public static synchronized void install() {
        // install is synchronized, so concurrent callers still register the listener only once.
        if (installed) return;
        Toolkit.getDefaultToolkit().addAWTEventListener(
                SliderClickToPosition::dispatch,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        installed = true;
    }

    private static void dispatch(AWTEvent ev) {
        if (!(ev instanceof MouseEvent)) return;
        MouseEvent e = (MouseEvent) ev;
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:  handlePress(e);  break;
            case MouseEvent.MOUSE_RELEASED: dragTarget = null; break;
            case MouseEvent.MOUSE_DRAGGED:  handleDrag(e);   break;
            default: break;
        }
    }

    private static void handlePress(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        Component src = e.getComponent();
        if (!(src instanceof JSlider)) return;
        JSlider s = (JSlider) src;
        if (!s.isEnabled()) return;
        if (!(s.getUI() instanceof BasicSliderUI)) return;
        BasicSliderUI ui = (BasicSliderUI) s.getUI();

        Rectangle thumb = getThumbRect(ui);
        // If the thumb rectangle cannot be read, thumb is null and every press is treated as a
        // track press.
        if (thumb != null && thumb.contains(e.getX(), e.getY())) return;

        // Click on track/background — position the value HERE, then start dragging
		// from this point so further motion continues to track the cursor.
        s.setValue(valueForPoint(s, ui, e));
        dragTarget = s;
    }

    private static void handleDrag(MouseEvent e) {
        // Event coordinates are in the slider's space because AWT delivers drag events to the
        // component where the press began.
        JSlider s = dragTarget;
        if (s == null) return;
        if (!(s.getUI() instanceof BasicSliderUI)) return;
        BasicSliderUI ui = (BasicSliderUI) s.getUI();
        s.setValue(valueForPoint(s, ui, e));
    }

    private static int valueForPoint(JSlider s, BasicSliderUI ui, MouseEvent e) {
        return (s.getOrientation() == JSlider.VERTICAL)
                ? ui.valueForYPosition(e.getY())
                : ui.valueForXPosition(e.getX());
    }

    /**
     * Reads BasicSliderUI's protected thumbRect by reflection; any failure, such as a refused
     * access check, yields null.
     */
    private static Rectangle getThumbRect(BasicSliderUI ui) {
        try {
            Field f = BasicSliderUI.class.getDeclaredField("thumbRect");
            f.setAccessible(true);
            return (Rectangle) f.get(ui);
        } catch (Exception ex) {
            return null;
        }
    }

}
