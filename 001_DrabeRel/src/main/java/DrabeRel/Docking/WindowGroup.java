package DrabeRel.Docking;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.MenuSelectionManager;
import javax.swing.Timer;

/**
 * Cross-window visibility grouping.
 *
 * <p>"One window focused => all toFront as a unit". Sibling helper to
 * {@link WindowSnapController}: snap groups govern alignment on drag, the window
 * group governs raising windows together when one of them gains focus.
 *
 * <p>Behaviour:
 * <ul>
 *   <li>When any registered window gains focus, the rest of the registered
 *       visible, non-iconified windows call {@code toFront()} after a small delay.</li>
 *   <li>Popup suppression: if a menu or popup is currently open (the
 *       MenuSelectionManager has a selected path), the toFront is skipped entirely.</li>
 *   <li>Reentrancy guard: while the toFront cascade is in flight, focus events on
 *       other group windows do NOT spawn further cascades.</li>
 * </ul>
 */
public class WindowGroup {

    private WindowGroup() { }

    private static final CopyOnWriteArrayList<Window> WINDOWS =
            new CopyOnWriteArrayList<Window>();

    /** Reentrancy guard: set while we are manually toFront()-ing siblings. */
    private static volatile boolean raising = false;

    public static void register(final Window w) {
        if (w == null || WINDOWS.contains(w)) return;
        WINDOWS.add(w);
        w.addWindowFocusListener(new WindowFocusListener() {
            @Override public void windowGainedFocus(WindowEvent e) {
                if (raising) return;   // cascade already in flight
                raiseGroup(w);
            }
            @Override public void windowLostFocus(WindowEvent e) { }
        });
        // Auto-unregister when the window is fully closed so references
        // don't accumulate.
        w.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { unregister(w); }
        });
    }

    public static void unregister(Window w) {
        WINDOWS.remove(w);
    }

    /** Schedules the "raise everyone else" cascade after a small delay. */
    private static void raiseGroup(final Window active) {
        raising = true;
        Timer delay = new Timer(50, e -> {
            // If any menu or popup is open, skip the cascade entirely.
            boolean popupOpen = MenuSelectionManager.defaultManager()
                                                    .getSelectedPath().length > 0;
            if (popupOpen) {
                raising = false;
                return;
            }
            for (Window w : WINDOWS) {
                if (w == active) continue;
                if (!w.isVisible()) continue;          // hidden windows stay hidden
                if (w instanceof Frame
                    && (((Frame)w).getExtendedState() & Frame.ICONIFIED) != 0) continue;
                w.toFront();
            }
            if (active.isVisible()) active.toFront();   // keep the clicked window on top
            // Hold the guard briefly so windowGainedFocus events triggered by our
            // own toFront don't cascade further.
            Timer reset = new Timer(100, ee -> raising = false);
            reset.setRepeats(false);
            reset.start();
        });
        delay.setRepeats(false);
        delay.start();
    }
}
