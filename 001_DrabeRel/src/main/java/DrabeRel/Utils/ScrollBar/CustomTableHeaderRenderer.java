/*
 * Renders each table header cell in skin colours with a bold header font, and shows an ascending
 * or descending arrow only on the column that the row sorter uses as its first sort key.
 */
package DrabeRel.Utils.ScrollBar;

import DrabeRel.Skin.SkinTheme;

import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/** Table header cell in skin colours, with the sort arrow of the primary sort column. */
@SuppressWarnings("serial")
public class CustomTableHeaderRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // Selection and focus are passed as false, so a header cell never takes a body cell's
        // selected or focused look.
        super.getTableCellRendererComponent(table, value, false, false, row, column);
        SkinTheme s = SkinTheme.get();
        setBackground(s.panelBgDark);
        setForeground(s.textActive);
        // A 1-pixel line on the bottom and right separates cells; the inner border adds 2 pixels
        // above and below and 4 at each side.
        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 1, s.panelBorder),
            BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        // The icon is reset on every call because one renderer instance serves every column.
        Icon sortIcon = null;
        if (table != null) {
            setFont(table.getTableHeader().getFont().deriveFont(Font.BOLD));
            List<? extends RowSorter.SortKey> keys =
                table.getRowSorter() == null ? List.of() : table.getRowSorter().getSortKeys();
            // Sort keys hold model indices, so the view column is converted first and the arrow
            // follows a column the user has dragged elsewhere.
            if (!keys.isEmpty() && keys.get(0).getColumn() == table.convertColumnIndexToModel(column)
                    && keys.get(0).getSortOrder() != SortOrder.UNSORTED) {
                sortIcon = UIManager.getIcon(keys.get(0).getSortOrder() == SortOrder.ASCENDING
                    ? "Table.ascendingSortIcon" : "Table.descendingSortIcon");
            }
        }
        setIcon(sortIcon);
        // LEADING puts the text before the icon.
        setHorizontalTextPosition(LEADING);
        return this;
    }
}
