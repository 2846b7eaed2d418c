/*
 * Builds a Swing settings panel where the user picks a skin from a list, chooses the media-table
 * font size, and reorders and weights the main window rows. Selecting a skin loads its theme and a
 * LayoutConfig from the skin folder's skin.properties, makes both active, records the choice in
 * WindowLayoutConfig and has SkinManager apply them live. Row order and weight edits go into the
 * workingLayout object until Apply Layout makes it active, writes it into the selected skin's
 * skin.properties and reapplies. Font size changes are saved to user Preferences and applied at
 * once. The suppressSkinChange flag lets refreshSkinList select a skin without reloading it.
 */
package DrabeRel.Skin;

import DrabeRel.Docking.WindowLayoutConfig;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * The Skin settings pane.
 *
 * Has three zones:
 *   1. Skin selector  — list of skins, click to apply immediately
 *   2. Font size      — font size for media tables
 *   3. Row layout     — reorder the main rows with up/down buttons, adjust weights
 */
public class SkinConfigPane extends JPanel {

    // colour shorthand
    private static final Color BG          = Color.WHITE;
    /**
     * Shared by the skin list, its viewport and SkinListRenderer so unselected cells blend with
     * the empty list area.
     */
    private static final Color BG_LIST     = new Color(248, 248, 248);
    private static final Color FG          = Color.BLACK;
    private static final Color FG_DIM      = Color.GRAY;
    private static final Color ACCENT      = new Color(0, 95, 179);
    /**
     * Used for selected list cells and as the primary button background.
     */
    private static final Color SELECTION   = new Color(6, 99, 192);
    private static final Color BORDER_C    = new Color(51, 51, 85);
    private static final Color BTN_BG      = new Color(240, 240, 240);

    /**
     * Receives every applyTheme call; the pane never restyles other components itself.
     */
    private final SkinManager skinManager;

    // ── Skin selector ──────────────────────────────────────────────────
    private final DefaultListModel<SkinLoader.SkinEntry> skinListModel = new DefaultListModel<>();
    private final JList<SkinLoader.SkinEntry>            skinList      = new JList<>(skinListModel);
    private final JLabel                                 skinAuthorLabel = new JLabel(" ");
    /**
     * Set while refreshSkinList fills and selects the list, so programmatic selection does not run
     * onSkinSelected and rewrite the active theme and remembered skin.
     */
    private boolean                                      suppressSkinChange = false;

    // ── Row layout editor ──────────────────────────────────────────────
    private LayoutConfig workingLayout = new LayoutConfig(LayoutConfig.get());
    private final DefaultListModel<String>               rowListModel  = new DefaultListModel<>();
    private final JList<String>                          rowList       = new JList<>(rowListModel);
    /**
     * Keyed by row id in LayoutConfig.ALL_ROWS order; refreshWeightSpinners looks spinners up here
     * to push workingLayout's weights back into them.
     */
    private final Map<String, JSpinner>                  weightSpinners = new LinkedHashMap<>();

    // ── Buttons ────────────────────────────────────────────────────────
    private final JButton applyLayoutButton = new JButton("Apply Layout");
    private final JButton resetButton       = new JButton("Reset Defaults");
    private final JButton openFolderButton  = new JButton("Open Skins Folder");
    private final JComboBox<Integer> fontSizeCombo = new JComboBox<>(
            new Integer[]{8, 9, 10, 11, 12, 13, 14, 16, 18, 20, 24});

    // ─────────────────────────────────────────────────────────────────
    public SkinConfigPane(SkinManager skinManager) {
        this.skinManager = skinManager;

        // One column stretched to the panel width; the sections stack top to bottom in the order
        // they are added below.
        setLayout(new MigLayout(
                "insets 10, fillx",
                "[grow,fill]",
                "[][grow,fill][]"));
        setBackground(BG);

        add(buildSkinSection(), "growx, wrap");
        add(buildFontSizeSection(), "growx, wrap");
        add(buildLayoutSection(), "grow, wrap");
        add(buildButtonRow(), "growx");

        // restore saved font size
        int savedSize = java.util.prefs.Preferences
                .userNodeForPackage(SkinTheme.class).getInt("listFontSize", 12);
        // The size is read from the Preferences node for SkinTheme's package under "listFontSize",
        // defaulting to 12, and is pushed into the theme before the combo is set.
        SkinTheme.get().listFontSize = savedSize;
        // The combo listener is already attached, so this selection can run it, saving the size
        // again and calling applyTheme; a saved size missing from the fixed choices leaves the
        // non-editable combo on its current entry while the theme keeps the saved value.
        fontSizeCombo.setSelectedItem(savedSize);

        // populate on first show — use the currently active skin selection
        refreshSkinList();
        refreshRowEditor();
    }

    // ── Build sections ────────────────────────────────────────────────

    private JPanel buildSkinSection() {
        // The list spans both columns; the second column holds the folder button on the row below.
        JPanel p = new JPanel(new MigLayout("insets 6, fillx", "[grow,fill][]", "[][grow,fill][]"));
        p.setBackground(BG);
        p.setBorder(titledBorder("Skin (click to apply)"));

        // list
        skinList.setBackground(BG_LIST);
        skinList.setForeground(FG);
        skinList.setSelectionBackground(SELECTION);
        skinList.setSelectionForeground(Color.WHITE);
        skinList.setFixedCellHeight(32);
        skinList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        skinList.setCellRenderer(new SkinListRenderer());
        // Acts only once the selection has settled and only for user-driven changes, not the
        // selection made inside refreshSkinList.
        skinList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !suppressSkinChange) onSkinSelected();
        });
        JScrollPane skinScroll = new JScrollPane(skinList);
        // Zero preferred width leaves the width to the growing MigLayout cell; 120 sets the
        // visible list height.
        skinScroll.setPreferredSize(new Dimension(0, 120));
        skinScroll.setBorder(BorderFactory.createLineBorder(BORDER_C));
        skinScroll.getViewport().setBackground(BG_LIST);

        // author label + open folder button on same row
        styleButton(openFolderButton, false);
        openFolderButton.setFont(openFolderButton.getFont().deriveFont(Font.PLAIN, 10f));
        openFolderButton.addActionListener(e -> openSkinsFolder());

        skinAuthorLabel.setForeground(FG_DIM);
        skinAuthorLabel.setFont(skinAuthorLabel.getFont().deriveFont(Font.PLAIN, 10f));

        // spanx makes the list take the whole first row, so the author label and folder button
        // share the next row.
        p.add(skinScroll, "grow, spanx, wrap");
        p.add(skinAuthorLabel, "growx");
        p.add(openFolderButton, "right");
        return p;
    }


    private JPanel buildFontSizeSection() {
        JPanel p = new JPanel(new MigLayout("insets 6, fillx", "[][grow]", ""));
        p.setBackground(BG);
        p.setBorder(titledBorder("List Font Size"));

        JLabel lbl = new JLabel("Font size for media tables:");
        lbl.setForeground(FG);
        lbl.setFont(lbl.getFont().deriveFont(Font.PLAIN, 11f));
        p.add(lbl, "");

        fontSizeCombo.setBackground(BG);
        fontSizeCombo.setForeground(FG);
        fontSizeCombo.setPreferredSize(new Dimension(70, 24));
        // getSelectedItem is null when nothing is selected. Otherwise the size is set on the
        // theme, saved under the same key the constructor reads, and applyTheme restyles existing
        // components.
        fontSizeCombo.addActionListener(e -> {
            Integer size = (Integer) fontSizeCombo.getSelectedItem();
            if (size != null) {
                SkinTheme.get().listFontSize = size;
                // persist
                java.util.prefs.Preferences
                        .userNodeForPackage(SkinTheme.class).putInt("listFontSize", size);
                // live-update fonts in existing components
                skinManager.applyTheme(SkinTheme.get());
            }
        });
        p.add(fontSizeCombo, "left");
        return p;
    }
    /**
     * Row layout editor — a single flat list with Up/Down nav arrows at the right.
     * The row at index 0 is the top row, index 1 is middle, index 2 is bottom.
     * Arrows swap with the row above/below — no drag needed.
     */
    private JPanel buildLayoutSection() {
        // The first column holds the growing row list; the second holds the arrow buttons aligned
        // right.
        JPanel p = new JPanel(new MigLayout("insets 6, fillx", "[grow,fill][right]", ""));
        p.setBackground(BG);
        p.setBorder(titledBorder("Row Layout (drag or use buttons)"));

        // ── row list ──────────────────────────────────────────────────
        rowList.setBackground(BG);
        rowList.setForeground(FG);
        rowList.setSelectionBackground(SELECTION);
        rowList.setSelectionForeground(Color.WHITE);
        rowList.setFixedCellHeight(28);
        rowList.setCellRenderer(buildRowCellRenderer());
        rowList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // ── up/down buttons ───────────────────────────────────────────
        JButton upBtn   = arrowButton("▲");
        JButton downBtn = arrowButton("▼");
        upBtn.addActionListener(e -> moveRow(-1));
        // moveRow takes -1 for up and +1 for down relative to the selected index.
        downBtn.addActionListener(e -> moveRow(+1));

        JPanel arrowPanel = new JPanel(new MigLayout("insets 0, flowy", "", "[]4[]"));
        arrowPanel.setOpaque(false);
        arrowPanel.add(upBtn,   "growx");
        arrowPanel.add(downBtn, "growx");

        // ── assemble row editor ───────────────────────────────────────
        JScrollPane rowScroll = new JScrollPane(rowList);
        rowScroll.setBorder(BorderFactory.createLineBorder(BORDER_C));
        rowScroll.getViewport().setBackground(BG);
        p.add(rowScroll, "grow, hmin 120");
        p.add(arrowPanel, "top, wrap");

        // ── weight spinners ───────────────────────────────────────────
        JPanel weightPanel = new JPanel(new MigLayout("insets 0, fillx", "[right][][][]", ""));
        weightPanel.setOpaque(false);
        JLabel wLabel = new JLabel("Height weights:");
        wLabel.setForeground(FG_DIM); wLabel.setBackground(BG);
        wLabel.setFont(wLabel.getFont().deriveFont(Font.PLAIN, 10f));
        weightPanel.add(wLabel, "spanx, wrap");

        // Adds one label, spinner and "× flex" suffix per row id, each group ending its own grid
        // line.
        for (String row : LayoutConfig.ALL_ROWS) {
            JLabel lbl = new JLabel(rowDisplayName(row) + ":");
            lbl.setForeground(FG); lbl.setBackground(BG);
            lbl.setFont(lbl.getFont().deriveFont(Font.PLAIN, 10f));

            // The weight must lie between 1 and 6, or the SpinnerNumberModel constructor throws
            // IllegalArgumentException.
            SpinnerNumberModel model = new SpinnerNumberModel(workingLayout.getWeight(row), 1, 6, 1);
            JSpinner sp = new JSpinner(model);
            sp.setPreferredSize(new Dimension(52, 22));
            styleSpinner(sp);
            // The lambda reads the workingLayout field when it fires, so after a skin switch the
            // spinners write into the new layout object. setValue in refreshWeightSpinners also
            // fires it, writing the same value back.
            sp.addChangeListener(e -> workingLayout.setWeight(row, (Integer) sp.getValue()));
            weightSpinners.put(row, sp);

            weightPanel.add(lbl, "right");
            weightPanel.add(sp,  "");
            JLabel flexLbl = new JLabel("× flex");
            flexLbl.setForeground(FG_DIM);
            weightPanel.add(flexLbl, "left, wrap");
        }
        p.add(weightPanel, "spanx, growx");
        return p;
    }

    private JPanel buildButtonRow() {
        // Three equal growing columns with a blank label in the middle push the two buttons to the
        // outer thirds.
        JPanel p = new JPanel(new MigLayout("insets 0, fillx", "[grow][grow][grow]"));
        p.setOpaque(false);

        styleButton(resetButton,       false);
        styleButton(applyLayoutButton, true);

        resetButton.addActionListener(e -> onReset());
        applyLayoutButton.addActionListener(e -> onApplyLayout());

        p.add(resetButton,       "growx");
        p.add(new JLabel(),      "growx");
        p.add(applyLayoutButton, "growx");
        return p;
    }

    // ── Actions ───────────────────────────────────────────────────────

    private void onSkinSelected() {
        // Null when nothing is selected, in which case nothing changes.
        SkinLoader.SkinEntry entry = skinList.getSelectedValue();
        if (entry == null) return;
        SkinTheme t = SkinLoader.load(entry.dir);
        skinAuthorLabel.setText("by " + t.author + "  v" + t.version);

        // A fresh LayoutConfig is used, so a skin without skin.properties gets whatever the no-arg
        // constructor sets, not the previously edited layout.
        LayoutConfig lc = new LayoutConfig();
        try {
            java.util.Properties props = new java.util.Properties();
            java.io.File propFile = new java.io.File(entry.dir, "skin.properties");
            if (propFile.exists()) {
                // Reading through a UTF-8 Reader avoids Properties.load(InputStream), which
                // decodes as ISO-8859-1.
                try (java.io.Reader r = new java.io.InputStreamReader(
                        new java.io.FileInputStream(propFile), "UTF-8")) {
                    props.load(r);
                }
                lc.readFrom(props);
            }
        } catch (Exception ex) {
            // On failure the error is only logged; lc keeps what it had before the failure and the
            // skin is still applied.
            System.err.println("SkinConfigPane: could not read layout from skin — " + ex);
        }
        // The editor list and spinners are refreshed right after the swap so they show the new
        // skin's order and weights.
        workingLayout = lc;
        refreshRowEditor();
        refreshWeightSpinners();

        // Apply to singletons
        SkinTheme.setActive(t);
        LayoutConfig.setActive(workingLayout);

        // Remember the chosen skin in WindowLayoutConfig
        WindowLayoutConfig.get().setString("activeSkin", entry.dirName);

        // Apply live
        skinManager.applyTheme(t, workingLayout);
    }

    /**
     * With no skin selected the layout is still made active and applied, but not saved. The
     * existing file is loaded first so writeTo adds layout keys on top of the skin's other entries
     * before the whole file is rewritten.
     */
    private void onApplyLayout() {
        // store the layout in the selected skin's properties, then apply it
        LayoutConfig.setActive(workingLayout);
        SkinLoader.SkinEntry entry = skinList.getSelectedValue();
        if (entry != null) {
            try {
                java.util.Properties props = new java.util.Properties();
                java.io.File propFile = new java.io.File(entry.dir, "skin.properties");
                if (propFile.exists())
                    try (java.io.Reader r = new java.io.InputStreamReader(
                            new java.io.FileInputStream(propFile), "UTF-8")) {
                        props.load(r);
                    }
                workingLayout.writeTo(props);
                try (java.io.Writer w = new java.io.OutputStreamWriter(
                        new java.io.FileOutputStream(propFile), "UTF-8")) {
                    // Properties.store writes this comment and a timestamp line and does not keep
                    // the old file's comments or key order.
                    props.store(w, "QUP Karaoke Engine skin");
                }
            } catch (Exception ex) {
                System.err.println("SkinConfigPane: could not save layout — " + ex);
            }
        }
        // Reapplies with the current active theme and the edited layout.
        skinManager.applyTheme(SkinTheme.get(), workingLayout);
    }

    private void onReset() {
        // Changes only the working layout and the editor; nothing becomes active until Apply
        // Layout or a skin selection.
        workingLayout.reset();
        refreshRowEditor();
        refreshWeightSpinners();
    }




    /**
     * The selected list index is used directly as an index into getOrder, which holds because
     * refreshRowEditor fills the model in that order. Example: order [lists, wave, transport],
     * index 2, delta -1 swaps 2 and 1 to give [lists, transport, wave], and the selection follows
     * to index 1. Moves past either end are ignored.
     */
    private void moveRow(int delta) {
        int idx = rowList.getSelectedIndex();
        if (idx < 0) return;
        List<String> order = new ArrayList<>(workingLayout.getOrder());
        int newIdx = idx + delta;
        if (newIdx < 0 || newIdx >= order.size()) return;
        Collections.swap(order, idx, newIdx);
        workingLayout.setOrder(order);
        refreshRowEditor();
        // Needed because refreshRowEditor clears the model and drops the selection.
        rowList.setSelectedIndex(newIdx);
    }



    private void openSkinsFolder() {
        // The skins folder is taken relative to the process working directory, and mkdirs creates
        // it if it does not exist.
        File skinsDir = new File(System.getProperty("user.dir"), "skins");
        skinsDir.mkdirs();
        try {
            java.awt.Desktop.getDesktop().open(skinsDir);
        } catch (Exception ex) {
            // If the desktop cannot open folders, the absolute path is shown instead so the user
            // can find it.
            JOptionPane.showMessageDialog(this, "Skins folder: " + skinsDir.getAbsolutePath(),
                    "Skins Folder", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // ── Refresh helpers ───────────────────────────────────────────────

    void refreshSkinList() {
        suppressSkinChange = true;
        skinListModel.clear();
        List<SkinLoader.SkinEntry> skins = SkinLoader.listSkins();
        for (SkinLoader.SkinEntry e : skins) skinListModel.addElement(e);
        // select the currently active skin by its name
        String activeName = SkinTheme.get().name;
        for (int i = 0; i < skinListModel.getSize(); i++) {
            if (skinListModel.getElementAt(i).name.equals(activeName)) {
                skinList.setSelectedIndex(i);
                skinList.ensureIndexIsVisible(i);
                break;
            }
        }
        // Shown only when SkinLoader finds no skins; otherwise the label keeps its text until a
        // skin is selected.
        if (skinListModel.getSize() == 0)
            skinAuthorLabel.setText("No skins found in skins/");
        suppressSkinChange = false;
    }

    /**
     * Rebuilds the model from workingLayout's order; clearing it also clears the selection.
     */
    private void refreshRowEditor() {
        rowListModel.clear();
        for (String row : workingLayout.getOrder()) rowListModel.addElement(row);
    }

    private void refreshWeightSpinners() {
        for (String row : LayoutConfig.ALL_ROWS) {
            JSpinner sp = weightSpinners.get(row);
            // The null check skips rows that have no spinner.
            if (sp != null) sp.setValue(workingLayout.getWeight(row));
        }
    }

    // ── Cell renderers ────────────────────────────────────────────────

    private class SkinListRenderer extends DefaultListCellRenderer {
        /**
         * Shows the skin's name with a leading indent instead of the entry's default text, and
         * sets colors itself so selected and unselected cells match the pane's palette.
         */
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                                                      int idx, boolean sel, boolean focus) {
            super.getListCellRendererComponent(list, value, idx, sel, focus);
            if (value instanceof SkinLoader.SkinEntry) {
                SkinLoader.SkinEntry e = (SkinLoader.SkinEntry) value;
                setText("  " + e.name);
                setFont(getFont().deriveFont(Font.PLAIN, 12f));
            }
            setBackground(sel ? SELECTION : BG_LIST);
            setForeground(sel ? Color.WHITE : FG);
            setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            return this;
        }
    }

    private static String rowDisplayName(String row) {
        switch (row) {
            case "lists":     return "Lists";
            case "wave":      return "Waveform/EQ";
            case "transport": return "Transport";
            default:          return row;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ListCellRenderer<String> buildRowCellRenderer() {
        // DefaultListCellRenderer implements ListCellRenderer<Object>, so it is cast through the
        // raw type to fit JList<String>.
        return (ListCellRenderer<String>) (ListCellRenderer) new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                                                          int idx, boolean sel, boolean focus) {
                super.getListCellRendererComponent(list, value, idx, sel, focus);
                // Numbers rows from 1, so the top row reads "1." followed by its display name.
                setText((idx + 1) + ".  " + rowDisplayName((String) value));
                setBackground(sel ? SELECTION : BG);
                setForeground(sel ? Color.WHITE : FG);
                setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
                return this;
            }
        };
    }

    // ── Style helpers ─────────────────────────────────────────────────

    private static void styleButton(JButton btn, boolean primary) {
        // Primary buttons get the selection-blue fill with white text; others get a light fill
        // with accent-colored text.
        btn.setFont(btn.getFont().deriveFont(Font.BOLD, 11f));
        btn.setFocusPainted(false);
        btn.setOpaque(true);
        btn.setContentAreaFilled(true);
        if (primary) {
            btn.setBackground(SELECTION);
            btn.setForeground(Color.WHITE);
            btn.setBorder(BorderFactory.createLineBorder(new Color(0x33, 0x66, 0xAA), 1));
        } else {
            btn.setBackground(BTN_BG);
            btn.setForeground(ACCENT);
            btn.setBorder(BorderFactory.createLineBorder(BORDER_C, 1));
        }
    }

    private static void styleSpinner(JSpinner sp) {
        sp.setBackground(BG);
        sp.setForeground(FG);
        JComponent ed = sp.getEditor();
        // Only DefaultEditor exposes its text field; any other editor keeps its own look.
        if (ed instanceof JSpinner.DefaultEditor) {
            JTextField tf = ((JSpinner.DefaultEditor) ed).getTextField();
            tf.setBackground(BG);
            tf.setForeground(FG);
            tf.setCaretColor(FG);
            tf.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        }
    }

    private static JButton arrowButton(String label) {
        JButton b = new JButton(label);
        b.setFont(b.getFont().deriveFont(Font.BOLD, 12f));
        b.setFocusPainted(false);
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBackground(BTN_BG);
        b.setForeground(FG);
        b.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        // The 28-pixel height matches the row list's fixed cell height.
        b.setPreferredSize(new Dimension(40, 28));
        return b;
    }

    private static TitledBorder titledBorder(String title) {
        // Gives every section the same dark line border with a bold accent-colored title.
        TitledBorder b = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(BORDER_C), title);
        b.setTitleColor(ACCENT);
        b.setTitleFont(b.getTitleFont().deriveFont(Font.BOLD, 11f));
        return b;
    }
}
