/*
 * Table cell renderer that colours text and rows from SkinTheme and can dim rows flagged by
 * another column. When built with a column index, each cell reads that column from the model for
 * the same row; if its text equals "true", ignoring case, the cell is drawn in textDim. Selected
 * rows get rowActiveBg and bold text, while other rows get TableRowStyle.rowBg banding and plain
 * text.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TableColorCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Any negative value turns the flag lookup off; otherwise this is a model column index.
	 */
	private int VALIDATION_COLUMN = -1;

		
	public TableColorCellRenderer() {
		super();
		VALIDATION_COLUMN = -1;							
	}

	public TableColorCellRenderer(int col) {
		super();
		VALIDATION_COLUMN = col;							
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		// The parent returns this same renderer on every call, so each branch below sets
		// foreground, background and font, and no style carries over from the previous cell.
		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		String s = null;
		
		if(VALIDATION_COLUMN > -1) {
			Object validation = table.getModel().getValueAt(row, VALIDATION_COLUMN);
			s = validation != null ? validation.toString() : null;
		}
		
		if(isSelected){	
			// Selected row: active text colour
			if(s != null && s.equalsIgnoreCase("true")){
				comp.setForeground(SkinTheme.get().textDim);
			}else{		 
				comp.setForeground(SkinTheme.get().textActive);
			}							
			comp.setBackground(SkinTheme.get().rowActiveBg);
			comp.setFont(comp.getFont().deriveFont(Font.BOLD));
		}else{		
			if(s != null && s.equalsIgnoreCase("true")){	
				comp.setForeground(SkinTheme.get().textDim);
			}else{		
				comp.setForeground(SkinTheme.get().textPrimary);
			}							
			// Subtle alternating row bands so rows are easy to track
			comp.setBackground(TableRowStyle.rowBg(row));
			comp.setFont(comp.getFont().deriveFont(Font.PLAIN));
		}
		return comp;
	}
}
