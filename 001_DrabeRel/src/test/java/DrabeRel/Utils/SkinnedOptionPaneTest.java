/*
 * Drives the skinned dialogs as a user would. Each dialog is opened on the event thread and found
 * among the live windows by polling from the test thread. It is then acted on and closed by
 * clicking a button whose label comes from UIManager, after which the value the dialog call
 * returned is checked.
 */
package DrabeRel.Utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/** Runs under xvfb-run: the dialogs are real windows. */
public class SkinnedOptionPaneTest {

    @Test
    public void confirmAnswersNoWhenNoIsPressed() throws Exception {
        int answer = answer(() -> SkinnedOptionPane.showConfirmDialog(null, "Exit?", "Confirm Exit"),
                UIManager.getString("OptionPane.noButtonText"), d -> { });
        assertEquals(JOptionPane.NO_OPTION, answer);
    }

    @Test
    public void colourChooserReturnsThePickedColourOnOkOnly() throws Exception {
        String ok = UIManager.getString("OptionPane.okButtonText");
        // Here the chooser is set to magenta before OK is pressed, and magenta comes back. The
        // same change followed by Cancel gives null, so only OK returns the pick.
        Color picked = answer(() -> SkinnedOptionPane.showColorChooser(null, "Text Color", Color.ORANGE),
                ok, d -> find(d, JColorChooser.class, null).setColor(Color.MAGENTA));
        assertEquals(Color.MAGENTA, picked);
        assertNull(answer(() -> SkinnedOptionPane.showColorChooser(null, "Text Color", Color.ORANGE),
                UIManager.getString("OptionPane.cancelButtonText"),
                d -> find(d, JColorChooser.class, null).setColor(Color.MAGENTA)));
    }

    /** Opens the dialog on the EDT, lets {@code before} act on it, then presses the button. */
    private static <T> T answer(Callable<T> dialog, String button, Consumer<JDialog> before) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The dialog call blocks until the dialog is closed, so it runs on the event thread
        // through invokeLater and hands its return value, or its exception, to the future.
        SwingUtilities.invokeLater(() -> {
            try { result.complete(dialog.call()); }
            catch (Exception e) { result.completeExceptionally(e); }
        });
        JDialog shown = null;
        // Polls up to 100 times at 50 ms, about 5 s, for any showing JDialog before failing with
        // "no dialog".
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) shown = (JDialog) w;
        }
        assertNotNull(shown, "no dialog");
        JDialog d = shown;
        // The setup and the click run on the event thread, and invokeAndWait returns once both are
        // done. The click closes the dialog, which completes the future, and the future is read
        // with a 5 s limit.
        SwingUtilities.invokeAndWait(() -> {
            before.accept(d);
            find(d, AbstractButton.class, button).doClick();
        });
        return result.get(5, TimeUnit.SECONDS);
    }

    /**
     * Does a depth-first search for the first component of the given type. When text is non-null
     * the match is cast to AbstractButton to compare its label, so text may only be passed for
     * button types.
     */
    private static <C extends Component> C find(Container in, Class<C> type, String text) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
                return type.cast(c);
            if (c instanceof Container) {
                C found = find((Container) c, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
