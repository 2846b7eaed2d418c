/*
 * Colours playlist table cells by the row's played and error flags using the current SkinTheme.
 * Each call reads the flag columns from the model, converting the view row first so sorting cannot
 * mismatch rows. The foreground is chosen with error taking priority over played, then normal.
 * Selection decides the background and font weight. A column index of -1 turns that flag off.
 */
package DrabeRel.Utils;

import DrabeRel.Skin.SkinTheme;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PlaylistPaneTableColorCellRenderer extends DefaultTableCellRenderer {
    /**
     * -1 means there is no such column. The no-argument constructor leaves both flags disabled.
     */
    private int PLAYED_COLUMN=-1;
    private int ERROR_COLUMN=-1;
    
    public PlaylistPaneTableColorCellRenderer(){
        PLAYED_COLUMN=-1;  
    }
    
    public PlaylistPaneTableColorCellRenderer(int playedCol,int errorCol){
        PLAYED_COLUMN=playedCol;
        ERROR_COLUMN=errorCol;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, 
		boolean isSelected, boolean hasFocus, int row, int column) {
        Component comp = super.getTableCellRendererComponent(table,
			value, isSelected, hasFocus, row, column);
        
            String played=null;
            String error=null;
            // Flags are compared through toString, so a Boolean true and the string "TRUE" both
            // count as set.
            if (PLAYED_COLUMN>-1)
                played = table.getModel().getValueAt(
                    table.convertRowIndexToModel(row), PLAYED_COLUMN).toString();
            if(ERROR_COLUMN>-1)
                error = table.getModel().getValueAt(
                    table.convertRowIndexToModel(row), ERROR_COLUMN).toString();
            if (isSelected) {
                // ---- Selected row: active text colour on the active row background ----
                if (error != null && error.equalsIgnoreCase("true"))
                    comp.setForeground(SkinTheme.get().vuRed);
                else if (played != null && played.equalsIgnoreCase("true"))
                    comp.setForeground(SkinTheme.get().textDim);
                else
                    comp.setForeground(SkinTheme.get().textActive);
                // Selected rows share one active background and bold text, whatever their flags.
                comp.setBackground(SkinTheme.get().rowActiveBg);
                comp.setFont(comp.getFont().deriveFont(Font.BOLD));
            } else {
                // ---- Non-selected: skin theme colours with per-row background ----
                if (error != null && error.equalsIgnoreCase("true"))
                    comp.setForeground(SkinTheme.get().vuRed);
                else if (played != null && played.equalsIgnoreCase("true"))
                    comp.setForeground(SkinTheme.get().textDim);
                else
                    comp.setForeground(SkinTheme.get().textPrimary);
                // rowBg receives the view row index, not the model row, so the background follows
                // the displayed order.
                comp.setBackground(TableRowStyle.rowBg(row));
                comp.setFont(comp.getFont().deriveFont(Font.PLAIN));
            }
        return comp;
    }
    
}
