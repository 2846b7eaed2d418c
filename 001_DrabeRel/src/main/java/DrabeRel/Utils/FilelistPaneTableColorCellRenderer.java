package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Custom cell renderer for filelist panes
 */
public class FilelistPaneTableColorCellRenderer extends DefaultTableCellRenderer
{
	/**
	 * Set VALIDATION_COLUMN to -1 if no validation needed
	 */
	private int VALIDATION_COLUMN = -1;
	
	/**
	 * Constructor with no validation check column set.
	 */
	public FilelistPaneTableColorCellRenderer()
	{
		VALIDATION_COLUMN = -1;
	}
	
	/**
	 * Constructor with a validation column assigned.
	 */
	public FilelistPaneTableColorCellRenderer(int col)
	{
		VALIDATION_COLUMN = col;
	}

	
	/**
	 * Table default colors with selected row override
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table,
	                                               Object value, boolean isSelected, boolean hasFocus, int row,
	                                               int column)
	{

		Component comp = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);
	                                               
		// if validation column set then get string object from that column index
		String s = null;
		if (VALIDATION_COLUMN>-1) s = table.getModel().getValueAt(table.convertRowIndexToModel(row), VALIDATION_COLUMN).toString();

		if (isSelected)
		{
			if (s != null && s.equalsIgnoreCase("true"))
				comp.setForeground(SkinTheme.get().vuRed);
			else
				comp.setForeground(SkinTheme.get().textActive);
			comp.setBackground(SkinTheme.get().rowActiveBg);
			comp.setFont(comp.getFont().deriveFont(Font.BOLD));
		}
		else
		{
			if (s != null && s.equalsIgnoreCase("true"))
				comp.setForeground(SkinTheme.get().vuRed);
			else
				comp.setForeground(SkinTheme.get().textPrimary);
			// Row banding for inactive rows; selection overrides above
			comp.setBackground(TableRowStyle.rowBg(row));
			comp.setFont(comp.getFont().deriveFont(Font.PLAIN));
		}

		return comp;
	}
		
}
