/*
 * Filters table rows as the user types in a search field. The listener from createDocumentListener
 * reacts to every edit of the field by splitting its text on spaces and rebuilding the row filter
 * of whichever sorter setActiveSorter last chose, which starts as the main sorter. Each word
 * becomes a case-insensitive regex, and a row stays visible only when every word matches in at
 * least one of the columns searched for that table.
 */
package DrabeRel.Filelist;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Handles search/filter logic for the FilelistPane.
 */
class SearchController {

    private final JTextField jtfSearch;
    private final TableRowSorter<DefaultTableModel> sorter;
    private final TableRowSorter<DefaultTableModel> fillerSorter;
    /**
     * Sorter that edits are applied to; the listener reads it at each edit, so switching it takes
     * effect on the next keystroke.
     */
    private TableRowSorter<DefaultTableModel> activeSorter;

    SearchController(JTextField jtfSearch,
            TableRowSorter<DefaultTableModel> sorter,
            TableRowSorter<DefaultTableModel> fillerSorter) {
        this.jtfSearch = jtfSearch;
        this.sorter = sorter;
        this.fillerSorter = fillerSorter;
        this.activeSorter = sorter;
    }

    void setActiveSorter(TableRowSorter<DefaultTableModel> active) {
        this.activeSorter = active;
    }

    String[] getWords() {
        String s = jtfSearch.getText();
        // Splitting on single spaces can yield empty words, e.g. "a  b" gives "a", "" and "b", and
        // empty text gives one empty word; an empty word becomes the pattern "(?i)", which matches
        // every row and so narrows nothing.
        return s.split(" ");
    }

    void newFilter(String[] words, TableRowSorter<DefaultTableModel> sorter) {
        List<RowFilter<Object, Object>> filters = new ArrayList<>(words.length);
        RowFilter<DefaultTableModel, Object> rf = null;
        try {
            // Filler table is matched on its first two columns only
            boolean isFiller = (sorter == fillerSorter);
            for (int i = 0; i < words.length; i++) {
                if (isFiller) {
                    // With several column indices a regexFilter accepts the row if any of those
                    // columns contains a match, so each word may hit in a different column.
                    filters.add(RowFilter.regexFilter("(?i)" + words[i], 0, 1));
                } else {
                    filters.add(RowFilter.regexFilter("(?i)" + words[i], 0, 1, 2, 3));
                }
            }
        } catch (PatternSyntaxException e) {
            // A word that is not a valid regex, such as an unclosed "[", ends the method here and
            // leaves the sorter's previous filter in place.
            return;
        }
        // andFilter keeps a row only when every per-word filter accepts it.
        rf = RowFilter.andFilter(filters);
        sorter.setRowFilter(rf);
    }

    public DocumentListener createDocumentListener() {
        return new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            private void applyFilter() {
                // Copying the field into a local keeps the null check and the call on the same
                // sorter.
                TableRowSorter<DefaultTableModel> active = activeSorter;
                if (active != null) {
                    newFilter(getWords(), active);
                }
            }
        };
    }
}
