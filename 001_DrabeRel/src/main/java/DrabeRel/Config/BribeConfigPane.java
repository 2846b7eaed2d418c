/*
 * Swing settings panel for a bribe-to-move-up system: it builds a rules form and a live cost
 * simulator, then loads saved values from a properties file into both the fields and the public
 * static settings. The constructor must run buildUI before loadPreferences, because loading writes
 * into text fields that buildUI creates. Edits to the three money fields and clicks on the
 * simulator table both call updateSimCalc, which re-reads the fields every time. savePreferences,
 * also reached through closeDown, parses the fields back into the statics and writes the file,
 * with money held as integer cents throughout.
 */
package DrabeRel.Config;

import DrabeRel.Main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public class BribeConfigPane extends JPanel {

	/**
	 * Active settings taken from the saved file or the form: COST_PER_SKIP and MIN_BRIBE_COST are
	 * cents, ROUND_MULTIPLIER is hundredths (150 means 1.5 times), and the other ints are parsed
	 * as whole numbers.
	 */
	public static int     COST_PER_SKIP           = 0;
	public static int     ROUND_MULTIPLIER        = 0;
	public static int     HIGHEST_BRIBE_SLOT      = 0;
	public static int     MIN_BRIBE_COST          = 0;
	public static int     MIN_SINGERS_TO_BRIBE    = 0;
	public static int     MIN_TIME_TO_BUMP_HIGHEST = 0;
	public static boolean ENABLE_BRIBE_SYSTEM     = false;
	/**
	 * Set to true by loadPreferences when the settings file is missing, unreadable or empty and a
	 * fresh one is written.
	 */
	public static boolean wasEmpty = false;

	// ── Fields ────────────────────────────────────────────────────────────────
	private final JCheckBox  cb_enableBribeSystem      = new JCheckBox("Enable Bribe System");
	private final JTextField tf_costPerSkip            = new JTextField(7);
	private final JTextField tf_roundMultiplier        = new JTextField(7);
	private final JTextField tf_highestBribeSlot       = new JTextField(7);
	private final JTextField tf_minTimeToBumpHighest   = new JTextField(7);
	private final JTextField tf_minSingersToBribe      = new JTextField(7);
	private final JTextField tf_minBribeCost           = new JTextField(7);

	// ── Sim table ─────────────────────────────────────────────────────────────
	private static final String[] SIM_NAMES  = {
		"John","Mary","Mike","John","Mary","Mike","John","Mary","Mike"
	};
	/**
	 * Rounds parallel to SIM_NAMES, three singers per round; index 8 is the singer moving up, in
	 * round 3, and the simulator code refers to that fixed index.
	 */
	private static final int[] SIM_ROUNDS = {1,1,1,2,2,2,3,3,3};

	private JTable simTable;
	private JLabel simBreakdownLabel;
	private JLabel simTotalLabel;
	/**
	 * Destination row for the simulation; -1 until the first click, and never 8 because the click
	 * handler rejects that row.
	 */
	private int    simTargetRow = -1;

	// ── Colors ────────────────────────────────────────────────────────────────
	private static final Color BG         = Color.WHITE;
	private static final Color FG         = Color.BLACK;
	/**
	 * Highlight colours for the fixed mover row, also used for a positive total.
	 */
	private static final Color FG_MIKE    = new Color(0x00, 0x5F, 0xB3);
	private static final Color BG_MIKE    = new Color(0xE8, 0xF0, 0xFF);
	private static final Color BG_SEL     = new Color(0x06, 0x63, 0xC0);
	private static final Color FG_SEL     = Color.WHITE;
	private static final Color FG_HDR     = new Color(0x00, 0x3A, 0x7A);

	// ── Constructor ───────────────────────────────────────────────────────────
	public BribeConfigPane() {
		buildUI();
		loadPreferences();
	}

	// ── UI assembly ───────────────────────────────────────────────────────────
	private void buildUI() {
		// One column; the top row is sized to the checkbox and the bottom row takes the remaining
		// height.
		setLayout(new MigLayout("insets 8, fill", "[grow]", "[]8[grow]"));
		setBackground(BG);

		// Top: enable checkbox
		styleCheckBox(cb_enableBribeSystem);
		cb_enableBribeSystem.addActionListener(e -> onEnableToggle());
		add(cb_enableBribeSystem, "wrap");

		// Bottom: rules + simulator side by side
		JPanel row2 = new JPanel(new MigLayout("insets 0, fill", "[220!][grow]", "[grow]"));
		row2.setBackground(BG);
		// The fixed 220 width is set in both the column and the component so the rules form never
		// stretches and the simulator absorbs all resizing.
		row2.add(buildRulesPanel(), "growy, width 220!");
		row2.add(buildSimPanel(),   "grow");
		add(row2, "grow");
	}

	// ── Rules panel ───────────────────────────────────────────────────────────
	private JPanel buildRulesPanel() {
		// wrap 2 turns each addRow label/field pair into one grid row; the six row specs match the
		// six addRow calls.
		JPanel p = new JPanel(new MigLayout("insets 8 10 8 10, wrap 2",
				"[right, grow][80!]", "[]5[]5[]5[]5[]5[]"));
		p.setBackground(BG);
		p.setBorder(titledBorder("Bribe Cost Rules"));

		// Labels go in col1, fields in col2.
		addRow(p, "Cost per skip (current round)", tf_costPerSkip,          true);
		addRow(p, "Multiplier for round jump",     tf_roundMultiplier,      true);
		// Passing false leaves the slot and minimum-singers fields non-editable, and
		// onEnableToggle does not touch these two, so their text comes only from loadPreferences.
		addRow(p, "Highest bribe position",        tf_highestBribeSlot,     false);
		addRow(p, "Min time to skip highest",      tf_minTimeToBumpHighest, true);
		addRow(p, "Min singers in playlist",       tf_minSingersToBribe,    false);
		addRow(p, "Min bribe cost",                tf_minBribeCost,         true);

		// Wire live updates
		DocumentListener dl = new DocumentListener() {
			public void insertUpdate (DocumentEvent e) { updateSimCalc(); }
			public void removeUpdate (DocumentEvent e) { updateSimCalc(); }
			public void changedUpdate(DocumentEvent e) { updateSimCalc(); }
		};
		// Only the three money fields feed the simulator, so only their documents are watched;
		// each insert or removal re-runs the whole calculation.
		tf_costPerSkip.getDocument().addDocumentListener(dl);
		tf_roundMultiplier.getDocument().addDocumentListener(dl);
		tf_minBribeCost.getDocument().addDocumentListener(dl);

		return p;
	}

	/**
	 * Adds a label+field row to the rules panel.
	 * Label is right-aligned in col1, field in col2. The enabled flag
	 * applies to both label and field.
	 */
	private void addRow(JPanel p, String text, JTextField f, boolean enabled) {
		JLabel lbl = new JLabel(text);
		lbl.setForeground(enabled ? FG : FG.darker());
		lbl.setEnabled(enabled);
		f.setEnabled(enabled);
		styleField(f);
		// label: right-aligned in col1
		p.add(lbl, "right");
		// field: growx in col2 so it stretches to fill remaining column width
		p.add(f, "growx");
	}

	// ── Simulator panel ───────────────────────────────────────────────────────
	private JPanel buildSimPanel() {
		JPanel p = new JPanel(new MigLayout("insets 8, fill", "[180!][grow]", "[grow]"));
		p.setBackground(BG);
		p.setBorder(titledBorder("Bribe Simulator  —  Mike (pos 9) wants to move up, click a target row"));

		// Left: mini playlist table
		DefaultTableModel model = new DefaultTableModel(new String[]{"#","Name","Round"}, 0) {
			// Read-only cells, so a click selects a target row rather than starting an edit.
			public boolean isCellEditable(int r, int c) { return false; }
		};
		// The # column is 1-based, so row index 8 is shown as 9.
		for (int i = 0; i < SIM_NAMES.length; i++)
			model.addRow(new Object[]{i+1, SIM_NAMES[i], SIM_ROUNDS[i]});

		simTable = new JTable(model);
		simTable.setBackground(BG);
		simTable.setForeground(FG);
		simTable.setGridColor(Color.LIGHT_GRAY);
		simTable.setShowHorizontalLines(true);
		simTable.setShowVerticalLines(false);
		simTable.setRowHeight(22);
		simTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		simTable.getTableHeader().setBackground(ConfigTheme.panelBgDark);
		simTable.getTableHeader().setForeground(FG_HDR);
		TableColumnModel cm = simTable.getColumnModel();
		cm.getColumn(0).setPreferredWidth(28); cm.getColumn(0).setMaxWidth(36);
		cm.getColumn(1).setPreferredWidth(70);
		cm.getColumn(2).setPreferredWidth(46); cm.getColumn(2).setMaxWidth(52);

		simTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable t, Object v,
					boolean sel, boolean foc, int row, int col) {
				super.getTableCellRendererComponent(t, v, sel, foc, row, col);
				setBorder(null);
				// The mover row is tested first so its colours win even when selected; the chosen
				// target row then overrides normal selection colouring.
				if (row == 8) {
					setBackground(BG_MIKE); setForeground(FG_MIKE);
				} else if (row == simTargetRow) {
					setBackground(BG_SEL); setForeground(FG_SEL);
				} else {
					setBackground(sel ? ConfigTheme.BG_ROW_ALT : BG);
					setForeground(FG);
				}
				return this;
			}
		});

		simTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// rowAtPoint returns -1 outside any row; both that and the mover row are ignored,
				// which keeps simTargetRow within 0 to 7.
				int row = simTable.rowAtPoint(e.getPoint());
				if (row >= 0 && row != 8) {
					simTargetRow = row;
					// The renderer reads simTargetRow, a change the table model never reports, so
					// the repaint is needed to show the new target.
					simTable.repaint();
					updateSimCalc();
				}
			}
		});

		JScrollPane scroll = new JScrollPane(simTable);
		scroll.setBackground(BG);
		scroll.getViewport().setBackground(BG);
		scroll.setBorder(BorderFactory.createLineBorder(new Color(0x33,0x44,0x55)));
		p.add(scroll, "width 180!, growy");

		// Right: calculation panel
		JPanel calc = new JPanel(new MigLayout("insets 8, fill", "[grow]", "[22!][grow][28!]"));
		calc.setBackground(Color.WHITE);
		calc.setBorder(BorderFactory.createLineBorder(new Color(0x33,0x33,0x55)));

		JLabel title = new JLabel("Bribe Calculation");
		title.setForeground(FG_HDR);
		title.setFont(title.getFont().deriveFont(Font.BOLD, 12f));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		calc.add(title, "growx, wrap");

		// HTML lets the breakdown render as a table; the scroll pane is there because the
		// breakdown grows by one line per skipped row.
		simBreakdownLabel = new JLabel("<html><div style='color:#445566;font-style:italic;padding:4px'>"
				+ "Click a playlist row to simulate the bribe cost.</div></html>");
		simBreakdownLabel.setVerticalAlignment(SwingConstants.TOP);
		JScrollPane bs = new JScrollPane(simBreakdownLabel);
		bs.setBackground(Color.WHITE);
		bs.getViewport().setBackground(Color.WHITE);
		bs.setBorder(null);
		calc.add(bs, "grow, wrap");

		simTotalLabel = new JLabel("Total: —");
		simTotalLabel.setForeground(FG);
		simTotalLabel.setFont(simTotalLabel.getFont().deriveFont(Font.BOLD, 14f));
		simTotalLabel.setHorizontalAlignment(SwingConstants.CENTER);
		simTotalLabel.setBorder(BorderFactory.createMatteBorder(1,0,0,0, new Color(0x33,0x44,0x55)));
		calc.add(simTotalLabel, "growx, height 28!");

		p.add(calc, "grow");
		return p;
	}

	// ── Live calculation update ───────────────────────────────────────────────
	private void updateSimCalc() {
		// With no target chosen only the total is reset; the breakdown keeps whatever text it last
		// had.
		if (simTargetRow < 0 || simTargetRow >= 8) {
			simTotalLabel.setText("Total: —");
			simTotalLabel.setForeground(FG);
			return;
		}
		int costPerSkip  = parseCents(tf_costPerSkip.getText());
		int roundMult    = parseCents(tf_roundMultiplier.getText());
		int minBribeCost = parseCents(tf_minBribeCost.getText());
		int mikeRound    = SIM_ROUNDS[8];
		int totalCents   = 0;
		int roundDiff    = 0;

		StringBuilder html = new StringBuilder("<html><table style='font-family:monospace;"
				+ "font-size:11px;border-collapse:collapse;width:100%'>"
				+ "<tr style='color:#889900'><th align='left'>#</th><th align='left'>Name</th>"
				+ "<th align='center'>Rnd</th><th align='right'>Cost</th></tr>");

		// Each row from the target down to the one just above the mover is skipped. roundDiff is
		// the largest round gap seen so far, so once an earlier-round singer is passed, every
		// later skip is charged the jump price. Example with cost 1.00 (100) and multiplier 1.50
		// (150), target # 4 (index 3): indexes 3 to 5 are round 2, gap 1, each (100*150/100)*2 =
		// 300; indexes 6 and 7 are round 3 but roundDiff stays 1, so also 300; total 1500 cents,
		// shown as $15.00.
		for (int i = simTargetRow; i < 8; i++) {
			int rd = mikeRound - SIM_ROUNDS[i];
			if (rd > roundDiff) roundDiff = rd;
			// Integer arithmetic: costPerSkip*roundMult is divided by 100 before the multiply by
			// roundDiff+1, so fractions of a cent are dropped at that step.
			int ec = (roundDiff < 1) ? costPerSkip
					: (costPerSkip * roundMult / 100) * (roundDiff + 1);
			totalCents += ec;
			// Colour follows this row's own gap rd, not roundDiff, so a same-round row shows cyan
			// even when charged the jump price.
			String col = (rd > 0) ? "#FF8800" : "#00CCCC";
			html.append(String.format(
					"<tr><td style='color:%s'>%d</td><td style='color:%s'>%s</td>"
					+ "<td align='center' style='color:%s'>%d</td>"
					+ "<td align='right' style='color:%s'>$%.2f</td></tr>",
					col, i+1, col, SIM_NAMES[i], col, SIM_ROUNDS[i], col, ec/100.0));
		}
		html.append("</table></html>");

		// The minimum is a floor on the whole total, applied after all rows; the per-row costs in
		// the breakdown are not raised.
		if (totalCents < minBribeCost) totalCents = minBribeCost;

		simBreakdownLabel.setText(html.toString());
		simTotalLabel.setText(String.format("Total: $%.2f", totalCents / 100.0));
		simTotalLabel.setForeground(totalCents > 0 ? FG_MIKE : FG);
	}

	// ── Helpers ───────────────────────────────────────────────────────────────
	private int parseCents(String s) {
		// Converts a dollars-and-cents string to integer cents, e.g. "2.5" gives 250 and "3" gives
		// 300; anything that throws while parsing, such as an empty string, yields 0.
		if (s == null) return 0;
		s = s.trim();
		try {
			if (s.contains(".")) {
				// The split limit of 2 splits only at the first dot; the dollars part then has
				// every non-digit stripped before parsing.
				String[] p = s.split("\\.", 2);
				int dollars = Integer.parseInt(p[0].replaceAll("\\D",""));
				// Appending "00" and keeping two characters pads or truncates the fraction: "5"
				// becomes "50", "999" becomes "99"; a non-digit there becomes 0 rather than being
				// removed.
				String c    = (p[1] + "00").substring(0, 2);
				return dollars * 100 + Integer.parseInt(c.replaceAll("\\D","0"));
			}
			// No dot means the whole value is dollars with non-digits removed, so "$4" gives 400
			// and "-2" gives 200.
			return Integer.parseInt(s.replaceAll("\\D","")) * 100;
		} catch (Exception e) { return 0; }
	}

	/**
	 * Switches editability of the four fields the checkbox governs; the slot and minimum-singers
	 * fields keep the state addRow gave them.
	 */
	private void onEnableToggle() {
		boolean on = cb_enableBribeSystem.isSelected();
		tf_costPerSkip.setEnabled(on);
		tf_roundMultiplier.setEnabled(on);
		tf_minBribeCost.setEnabled(on);
		tf_minTimeToBumpHighest.setEnabled(on);
	}

	// ── Styling ───────────────────────────────────────────────────────────────
	private void styleField(JTextField f) {
		f.setBackground(Color.WHITE);
		f.setForeground(Color.BLACK);
		f.setCaretColor(Color.BLACK);
		f.setBorder(BorderFactory.createLineBorder(new Color(0x33,0x44,0x66)));
	}

	private void styleCheckBox(JCheckBox cb) {
		cb.setBackground(Color.WHITE);
		cb.setForeground(Color.BLACK);
		cb.setFont(cb.getFont().deriveFont(Font.BOLD, 12f));
	}

	private Border titledBorder(String title) {
		// SoftBevelBorder(0) is a raised bevel, since BevelBorder.RAISED is 0.
		TitledBorder tb = BorderFactory.createTitledBorder(new SoftBevelBorder(0), title);
		tb.setTitleColor(FG_HDR);
		return tb;
	}

	// ── Save ──────────────────────────────────────────────────────────────────
	public void savePreferences() {
		// The statics are updated before the write, so new values apply in memory even if the file
		// cannot be written; money fields go through parseCents and the rest through safeParseInt.
		ENABLE_BRIBE_SYSTEM   = cb_enableBribeSystem.isSelected();
		COST_PER_SKIP         = parseCents(tf_costPerSkip.getText());
		ROUND_MULTIPLIER      = parseCents(tf_roundMultiplier.getText());
		MIN_BRIBE_COST        = parseCents(tf_minBribeCost.getText());
		HIGHEST_BRIBE_SLOT    = safeParseInt(tf_highestBribeSlot.getText());
		MIN_SINGERS_TO_BRIBE  = safeParseInt(tf_minSingersToBribe.getText());
		MIN_TIME_TO_BUMP_HIGHEST = safeParseInt(tf_minTimeToBumpHighest.getText());

		Properties prop = new Properties();
		prop.setProperty("COST_PER_SKIP",             Integer.toString(COST_PER_SKIP));
		prop.setProperty("ROUND_MULTIPLIER",           Integer.toString(ROUND_MULTIPLIER));
		prop.setProperty("HIGHEST_BRIBE_SLOT",         Integer.toString(HIGHEST_BRIBE_SLOT));
		prop.setProperty("MIN_BRIBE_COST",             Integer.toString(MIN_BRIBE_COST));
		prop.setProperty("MIN_SINGERS_TO_BRIBE",       Integer.toString(MIN_SINGERS_TO_BRIBE));
		prop.setProperty("MIN_TIME_TO_BUMP_HIGHEST",   Integer.toString(MIN_TIME_TO_BUMP_HIGHEST));
		prop.setProperty("ENABLE_BRIBE_SYSTEM",        String.valueOf(ENABLE_BRIBE_SYSTEM));
		try {
			// mkdirs creates the directory tree when absent; an IOException from the store is
			// printed and the method returns normally.
			File dir = Main.appFile("data/config/gui");
			dir.mkdirs();
			prop.store(new FileOutputStream(dir + "/BribeConfigPane.properties"), null);
		} catch (IOException ex) { ex.printStackTrace(); }
	}

	// ── Load ──────────────────────────────────────────────────────────────────
	private void loadPreferences() {
		Properties prop = new Properties();
		try {
			// A missing file raises FileNotFoundException, an IOException, which the handler below
			// answers by writing a new file.
			prop.load(new FileInputStream(
					Main.appFile("data/config/gui/BribeConfigPane.properties").getAbsolutePath()));
			// An empty file is rewritten from the fields as they stand, still blank from
			// construction, so the money values save as 0.
			if (prop.isEmpty()) { savePreferences(); wasEmpty = true; return; }

			tf_highestBribeSlot.setText(prop.getProperty("HIGHEST_BRIBE_SLOT", "0"));
			tf_minSingersToBribe.setText(prop.getProperty("MIN_SINGERS_TO_BRIBE", "0"));
			tf_minTimeToBumpHighest.setText(prop.getProperty("MIN_TIME_TO_BUMP_HIGHEST", "0"));
			// setSelected does not fire the action listener, so onEnableToggle is not run here and
			// field editability stays as addRow set it.
			cb_enableBribeSystem.setSelected(
					ENABLE_BRIBE_SYSTEM = "true".equalsIgnoreCase(prop.getProperty("ENABLE_BRIBE_SYSTEM","false")));

			// Cents stored as raw integers — convert to X.XX for display
			tf_costPerSkip.setText(centsToDisplay(prop.getProperty("COST_PER_SKIP","0")));
			// Stored cents are shown as dollars, e.g. 250 as 2.50.
			tf_roundMultiplier.setText(centsToDisplay(prop.getProperty("ROUND_MULTIPLIER","0")));
			tf_minBribeCost.setText(centsToDisplay(prop.getProperty("MIN_BRIBE_COST","0")));

			// Parsing the displayed text back makes each static equal exactly what its field
			// shows.
			COST_PER_SKIP            = parseCents(tf_costPerSkip.getText());
			ROUND_MULTIPLIER         = parseCents(tf_roundMultiplier.getText());
			MIN_BRIBE_COST           = parseCents(tf_minBribeCost.getText());
			HIGHEST_BRIBE_SLOT       = safeParseInt(tf_highestBribeSlot.getText());
			MIN_SINGERS_TO_BRIBE     = safeParseInt(tf_minSingersToBribe.getText());
			MIN_TIME_TO_BUMP_HIGHEST = safeParseInt(tf_minTimeToBumpHighest.getText());

		} catch (IOException ex) {
			// Missing or unreadable file: write one from the current, still blank, fields so the
			// next start finds it.
			wasEmpty = true; savePreferences();
		} catch (NullPointerException npe) {
			// A NullPointerException during loading is reported in a dialog rather than
			// propagating out of the constructor.
			JOptionPane.showMessageDialog(this,
					"BribeConfigPane.properties is corrupt - please delete it and restart.");
			npe.printStackTrace(System.err);
		}
	}

	/**
	 * Formats stored cents as dollars with two decimals: "250" gives "2.50", "7" gives "0.07";
	 * null or non-numeric text gives "0.00". Math.abs keeps the cents part from printing its own
	 * minus sign.
	 */
	private String centsToDisplay(String stored) {
		if (stored == null) stored = "0";
		try {
			int c = Integer.parseInt(stored.trim());
			return String.format("%d.%02d", c/100, Math.abs(c%100));
		} catch (NumberFormatException e) { return "0.00"; }
	}

	private static boolean validateNumber(String s) {
		try { Integer.parseInt(s); return true; } catch (Exception e) { return false; }
	}

	/**
	 * Whole-number parse after trimming; any failure, including null input or a decimal such as
	 * "2.5", returns 0.
	 */
	private int safeParseInt(String s) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
	}

	/**
	 * Persists the form on shutdown through the same path as an explicit save.
	 */
	public void closeDown() { savePreferences(); }
}
