/*
 * Modeless dialog that lists the non-blank Scroller presets in an editable combo box and sends the
 * chosen or typed text to the given ScrollText as a temporary message, or clears that message.
 * When st is null, Send and Clear are disabled and the label says so, which keeps the listeners
 * that use st from running.
 */
package DrabeRel.Config;

import DrabeRel.Utils.ScrollText;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Puts one of the Scroller presets, or any typed text, on the CDG ticker for a
 * while (ScrollText.showTemporaryMessage), or takes it off again.
 */
public class SendMessageDialog extends JDialog {

	final JComboBox<String> cb_message = new JComboBox<>();
	final JButton btn_send  = new JButton("Send");
	final JButton btn_clear = new JButton("Clear");
	final JButton btn_close = new JButton("Close");

	public SendMessageDialog(JFrame parent, ScrollText st) {
		super(parent, "Send Message", false);
		cb_message.setEditable(true);
		for (String m : new String[] { ScrollerConfigPane.MESSAGE_1, ScrollerConfigPane.MESSAGE_2,
				ScrollerConfigPane.MESSAGE_3, ScrollerConfigPane.MESSAGE_4, ScrollerConfigPane.MESSAGE_5 }) {
			// Null or whitespace-only presets are skipped, so the list can hold fewer than five
			// entries, or none.
			if (m != null && !m.trim().isEmpty()) cb_message.addItem(m);
		}

		// No CDG window open means there is no ticker to write on
		btn_send.setEnabled(st != null);
		btn_clear.setEnabled(st != null);
		btn_send.addActionListener(e -> {
			// Reads the editor, not the selected item, so text typed without pressing Enter is
			// still sent; blank text sends nothing.
			String msg = String.valueOf(cb_message.getEditor().getItem()).trim();
			if (!msg.isEmpty()) st.showTemporaryMessage(msg);
		});
		btn_clear.addActionListener(e -> st.clearTemporaryMessage());
		btn_close.addActionListener(e -> dispose());

		// Only the first column grows; Send, Clear and Close share one right-aligned cell split
		// three ways in the last row.
		JPanel p = new JPanel(new MigLayout("insets 10, wrap 3", "[grow,fill][][]"));
		p.add(new JLabel(st != null ? "Pick a preset message or type your own:"
				: "No ticker is showing - open the CDG window first."), "span 3");
		p.add(cb_message, "span 3, w 360!");
		p.add(btn_send, "span 3, split 3, right");
		p.add(btn_clear);
		p.add(btn_close);
		getContentPane().add(p);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}
}
