package DrabeRel.MediaLibrary;

import javax.swing.Icon;
import javax.swing.JComponent;

/** Wrapper around a tree leaf that also carries a card identifier and
 *  the search/filter component shown when the leaf is selected.
 *
 *  <p><b>onSelect</b>: optional Runnable called when the user selects this
 *  leaf. Wrapped in try/catch so a misbehaving callback can't break the
 *  tree interaction.
 */
public class MediaLibraryNode {
    private final String key;
    private final String displayName;
    private final Icon icon;
    private final JComponent content;
    private final JComponent searchComponent;
    private final Runnable onSelect;

    public MediaLibraryNode(String key, String displayName, Icon icon,
                             JComponent content, JComponent searchComponent, Runnable onSelect) {
        this.key = key;
        this.displayName = displayName;
        this.icon = icon;
        this.content = content;
        this.searchComponent = searchComponent;
        this.onSelect = onSelect;
    }

    public String getKey() { return key; }
    public String getDisplayName() { return displayName; }
    public Icon getIcon() { return icon; }
    public JComponent getContent() { return content; }
    public JComponent getSearchComponent() { return searchComponent; }
    public Runnable getOnSelect() { return onSelect; }

    @Override public String toString() { return displayName; }
}
