/*
 * Builds a JOptionPane, colours its component tree from the skin, and shows it in an
 * application-modal JDialog framed by SkinnedTitleBar. The public methods differ only in option
 * and message type. show blocks until a button sets the pane's value or the window closes,
 * disposes the dialog, then reads the value.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * JOptionPane's dialogs in a skinned, undecorated window (SkinnedTitleBar) and
 * the skin's colours. Answers are JOptionPane's: YES/NO/OK/CANCEL_OPTION, or
 * CLOSED_OPTION when the window is closed without an answer.
 */
public class SkinnedOptionPane {

    public static int showConfirmDialog(Component parent, Object message, String title) {
        return show(parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    }

    public static int showOkCancelDialog(Component parent, Object message, String title) {
        return show(parent, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    }

    public static void showMessageDialog(Component parent, Object message, String title) {
        show(parent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
    }

    /** The chosen colour, or null when cancelled. */
    public static Color showColorChooser(Component parent, String title, Color initial) {
        // A null initial colour starts the chooser on white.
        JColorChooser chooser = new JColorChooser(initial != null ? initial : Color.WHITE);
        int answer = show(parent, chooser, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Only OK returns the colour; cancelling or closing the window gives null.
        return answer == JOptionPane.OK_OPTION ? chooser.getColor() : null;
    }

    private static int show(Component parent, Object message, String title, int optionType, int messageType) {
        JOptionPane pane = new JOptionPane(message, messageType, optionType);
        skin(pane);
        // A Window parent is the owner itself; any other component gives its window ancestor, and
        // a null parent gives no owner.
        Window owner = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        // Being application-modal, setVisible(true) below does not return until the dialog is
        // hidden.
        JDialog d = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        SkinnedTitleBar.install(d, title, "", false, SkinnedTitleBar.ResizeMode.NONE).add(pane);
        // A button press sets the pane's value, which hides the dialog and so releases the blocked
        // setVisible call.
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> d.setVisible(false));
        d.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // The initial button is given focus only once the window is open and can receive
                // it.
                pane.selectInitialValue();
            }
        });
        d.pack();
        d.setLocationRelativeTo(parent);
        d.setVisible(true);
        d.dispose();
        Object v = pane.getValue();
        // A window closed without a press leaves a non-Integer value, which maps to CLOSED_OPTION.
        return v instanceof Integer ? (Integer) v : JOptionPane.CLOSED_OPTION;
    }

    /** Skin colours down the pane's tree; the colour chooser keeps its own look. */
    private static void skin(Container c) {
        SkinTheme s = SkinTheme.get();
        c.setBackground(s.panelBg);
        c.setForeground(s.textActive);
        for (Component k : c.getComponents()) {
            // Buttons take the button colour, and the recursion does not enter them.
            if (k instanceof AbstractButton) {
                k.setBackground(s.buttonBg);
                k.setForeground(s.textActive);
            } else if (k instanceof Container && !(k instanceof JColorChooser)) {
                // Nested containers turn transparent so the pane's panel colour shows through
                // them.
                if (k instanceof JComponent) ((JComponent) k).setOpaque(false);
                skin((Container) k);
            }
        }
    }
}
