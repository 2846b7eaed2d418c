package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JTable;

/**
 * Shared row-coloring policy for tables. When
 * {@link #isAlternating()} is true, rows alternate between {@code panelBg}
 * and {@code rowAltBg} for readability; when false, every row uses
 * {@code panelBg}. Tables register themselves via {@link #register} so a
 * toggle repaints all of them at once.
 *
 * <h3>Where the toggle is exposed</h3>
 *
 * <p>{@link #buildToggleMenuItem()} returns a fresh
 * {@link JCheckBoxMenuItem} pre-configured to flip this flag. Renderers
 * that read {@link #rowBg(int)} per paint call pick up the current setting
 * automatically; tables that should be repainted on toggle must also call
 * {@link #register}.
 *
 * <h3>Persistence</h3>
 *
 * <p>The flag is persisted via the platform Preferences store (user node of
 * this class's package) under the key
 * {@code qup.tableRowStyle.alternating} so the choice survives across
 * launches.
 *
 * <h3>Renderer integration</h3>
 *
 * <p>Use this class directly from custom renderers:
 * <pre>
 *   public Component getTableCellRendererComponent(JTable t, Object v,
 *           boolean sel, boolean focus, int row, int col) {
 *       JLabel l = (JLabel) super.getTableCellRendererComponent(t, v, sel, focus, row, col);
 *       if (!sel) l.setBackground(TableRowStyle.rowBg(row));
 *       return l;
 *   }
 * </pre>
 */
public final class TableRowStyle {

	private TableRowStyle() { /* static */ }

	private static final String PREF_KEY = "qup.tableRowStyle.alternating";
	private static final java.util.prefs.Preferences PREFS =
		java.util.prefs.Preferences.userNodeForPackage(TableRowStyle.class);

	private static boolean alternating = PREFS.getBoolean(PREF_KEY, true);

	private static final List<JTable> REGISTERED = new ArrayList<>();

	public static boolean isAlternating() { return alternating; }

	/**
	 * Toggle alternating-row coloring. Repaints every registered table.
	 * Persists the new value to user preferences.
	 */
	public static void setAlternating(boolean on) {
		if (on == alternating) return;
		alternating = on;
		PREFS.putBoolean(PREF_KEY, on);
		for (JTable t : REGISTERED) t.repaint();
	}

	public static void register(JTable table) {
		if (table != null && !REGISTERED.contains(table)) REGISTERED.add(table);
	}

	public static void unregister(JTable table) { REGISTERED.remove(table); }

	/**
	 * The background color for {@code row}, respecting the alternating
	 * preference. Reads {@link SkinTheme} at call time so a palette swap
	 * is reflected on the next paint.
	 */
	public static Color rowBg(int row) {
		SkinTheme sk = SkinTheme.get();
		if (!alternating) return sk.panelBg;
		return (row % 2 == 0) ? sk.panelBg : sk.rowAltBg;
	}

	/**
	 * Build a fresh "Alternating row colors" checkbox menu item.
	 */
	public static JMenuItem buildToggleMenuItem() {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem("Alternating row colors", isAlternating());
		item.addActionListener(e -> setAlternating(item.isSelected()));
		return item;
	}
}
