package DrabeRel.Rotation;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Database.DatabaseManager;
import DrabeRel.Database.SingerDatabaseEntry;
import DrabeRel.Database.SingerDatabasePane;
import DrabeRel.Database.UserEditorDialog;
import DrabeRel.Main;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.ColumnVisibilityManager;
import DrabeRel.Utils.ScrollBar.CustomScrollBarUI;
import DrabeRel.Utils.ScrollBar.CustomTableHeaderRenderer;
import DrabeRel.Utils.ShadowTextButton;
import DrabeRel.Utils.TableColorCellRenderer;
import DrabeRel.Utils.TableRowStyle;

import ElnoRa.HTTP.HTTPServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Swing panel that shows the singer rotation as a read-only sortable table, lets the user reorder
 * singers by dragging rows, and offers a right-click menu for removing, renaming, adding
 * placeholder singers and clearing the rotation; every change goes through the registered
 * RotationEngine, so registerRotationEngine must be called before the user interacts with the
 * table.
 */
public class RotationPane extends JPanel {

  /**
   * Refusing every edit keeps the table display-only; the rows are rebuilt from engine data in
   * updateRotationInfoDisplay, so edits typed into a cell would be lost anyway.
   */
  DefaultTableModel model = new DefaultTableModel() {
    @Override
    public boolean isCellEditable(int rowIndex, int mColIndex) {
      return false;
    }
  };

  /**
   * When the rows need less height than the scroll viewport, tracking the viewport height
   * stretches the table down so the empty area below the last row still belongs to the table and
   * receives its mouse events and background.
   */
  JTable table = new JTable(model) {
    // fill vertical space when there are few rows
    @Override
    public boolean getScrollableTracksViewportHeight() {
      return getPreferredSize().height < getParent().getHeight();
    }
  };

  JPopupMenu pop = new JPopupMenu();
  JMenuItem popRemoveFromRotation;
  JMenuItem popChangeSingerName;
  JMenuItem popAddPlaceHolder;
  JMenuItem popClearRotation;

  JButton rotationTitleButton;

  public JComponent gridRow1;
  public JComponent gridRow2;
  public JComponent gridRow3;
  public JComponent gridRow4;

  int rotationIndex = 0;

  private int startX;
  private int startY;
  private int endX;
  private int endY;

  /**
   * View-row and view-column indexes captured on mouse press; mouseReleased reads selectedRow as
   * the drag's starting row.
   */
  private int selectedRow;
  private int selectedColumn;
  /**
   * Set by any drag motion and cleared on release, so a plain click without movement never
   * triggers a reorder.
   */
  private boolean wasMouseDragged = false;

  private RotationEngine re;
  /**
   * Taken from the table at field initialisation; the popup listener uses it to select the row
   * under the cursor.
   */
  ListSelectionModel selectionModel = table.getSelectionModel();
  Point p;

  JPanel f;
  JFrame parentFrame;

  DatabaseManager dbm = null;
  /**
   * Filled by SelectDBUserDialog's OK button and read by PopAddPlaceHolder after that modal dialog
   * closes.
   */
  SingerDatabaseEntry response;

  public RotationPane(JFrame parentFrame) {
    this.parentFrame = parentFrame;
    Main();
  }

  /**
   * Builds the whole panel; the columns are added before loadPreferences runs because the saved
   * widths are applied by iterating model.getColumnCount(), which is zero until then.
   */
  public void Main() {

    f = this;

    f.setBackground(SkinTheme.get().panelBg);
    f.setForeground(SkinTheme.get().textPrimary);

    selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Four stacked rows: a fixed 28px title, a fixed 26px spacer, the table's scroll pane taking
    // all remaining space, and a fixed 20px footer.
    f.setLayout(new net.miginfocom.swing.MigLayout("fill, insets 0, gap 0"));
    JScrollPane sp = new JScrollPane(table,
        javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

    sp.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
    sp.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().accentMid));
    sp.setBackground(SkinTheme.get().panelBg);
    sp.setBorder(BorderFactory.createLineBorder(SkinTheme.get().panelBorder, 1));
    table.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
    table.getTableHeader().setBackground(SkinTheme.get().panelBgDark);
    table.getTableHeader().setForeground(SkinTheme.get().textActive);
    table.getTableHeader().setBorder(new LineBorder(SkinTheme.get().panelBorder, 1));
    table.setSelectionBackground(SkinTheme.get().rowActiveBg);
    table.setSelectionForeground(SkinTheme.get().textActive);
    table.setDefaultRenderer(Object.class, new TableColorCellRenderer());
    TableRowStyle.register(table);

    popRemoveFromRotation = new JMenuItem("Remove From Rotation");
    popRemoveFromRotation.addActionListener(new PopRemoveFromRotation());
    popChangeSingerName = new JMenuItem("Change Singer Name");
    popChangeSingerName.addActionListener(new PopChangeSingerName());
    popAddPlaceHolder = new JMenuItem("Add Placeholder Entry");
    popAddPlaceHolder.addActionListener(new PopAddPlaceHolder());
    popClearRotation = new JMenuItem("Clear Rotation");
    popClearRotation.addActionListener(new PopClearRotation());

    MouseListener popupListener = new PopupMenuListener();
    table.addMouseListener(popupListener);

    rotationTitleButton = new ShadowTextButton("Rotation");
    rotationTitleButton.setBackground(SkinTheme.get().panelBg);
    rotationTitleButton.setForeground(SkinTheme.get().textPrimary);
    rotationTitleButton.setFont(new Font("SansSerif", Font.BOLD, 16));

    gridRow1 = rotationTitleButton;
    gridRow2 = new JPanel();
    gridRow2.setOpaque(false);
    gridRow3 = sp;
    gridRow4 = new JPanel();
    gridRow4.setOpaque(false);

    f.add(gridRow1, "growx, h 28!, wrap");
    f.add(gridRow2, "growx, h 26!, wrap");
    f.add(gridRow3, "grow, push, wrap");
    f.add(gridRow4, "growx, h 20!");

    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setShowGrid(false);
    table.setGridColor(SkinTheme.get().panelBorder);
    table.setShowHorizontalLines(true);
    table.setAutoCreateRowSorter(true);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setBackground(SkinTheme.get().panelBg);
    table.setForeground(SkinTheme.get().textPrimary);
    table.putClientProperty("Nimbus.Overrides.InheritDefaults", false);

    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        Point p = e.getPoint();
        if (e.getClickCount() == 2) {
        }
        if (e.getButton() == 3) {
        }
      }

      @Override
      public void mousePressed(MouseEvent e) {
        // rowAtPoint returns -1 below the last row, which the column-1 check and mouseReleased
        // both guard against.
        selectedRow = table.rowAtPoint(e.getPoint());
        selectedColumn = table.columnAtPoint(e.getPoint());
        // Column 1 is "Singer Name"; the view row is converted to a model row so the right name is
        // read even when the table is sorted.
        if (selectedColumn == 1 && selectedRow >= 0) {
          // clicking a singer name puts it into the search field
          re.pe.pp.jtfSearch.setText(model.getValueAt(table.convertRowIndexToModel(selectedRow), selectedColumn).toString());
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (wasMouseDragged) {
          wasMouseDragged = false;
          int movedFrom = selectedRow;
          int movedTo = table.rowAtPoint(e.getPoint());
          // Both ends must land on a real row and differ; e.g. dragging from view row 3 to view
          // row 0 of an unsorted table calls processTableDrag(3, 0).
          if (movedFrom >= 0 && movedTo >= 0 && movedFrom != movedTo) {
            processTableDrag(table.convertRowIndexToModel(movedFrom), table.convertRowIndexToModel(movedTo));
          }
        }
      }
    });

    table.addMouseMotionListener(new MouseMotionListener() {
      @Override
      public void mouseDragged(MouseEvent e) {
        wasMouseDragged = true;
        return;
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        return;
      }

    });

    // Column order matters elsewhere: the popup actions read column 1 for the singer name and
    // column 9 for the singer hash.
    model.addColumn("Index");
    model.addColumn("Singer Name");

    model.addColumn("Real Name");
    model.addColumn("Bribe $ This Session");
    model.addColumn("# Songs Sung");
    model.addColumn("# Songs Queued");
    model.addColumn("# Songe Entered");
    model.addColumn("Current Rotation");
    model.addColumn("Last Rotation");
    model.addColumn("Singer DB Hash");

    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        Point p = e.getPoint();
        if (e.getClickCount() == 2) {
        }
        if (e.getButton() == 3) {
        } else {
          int row = table.rowAtPoint(p);
          int col = table.columnAtPoint(p);
          if ((row > -1) && (col > -1)) {
            Object valueAt = table.getValueAt(row, col);
          }
        }
      }

    });

    table.setVisible(true);
    f.setVisible(true);
    loadPreferences();
    ColumnVisibilityManager.install(table, "rotation");
  }

  /**
   * Pushes an HTTP broadcast, then replaces every row with one per RotationEntry in list order;
   * the Index column is 1-based, so the first entry shows 1, and the bribe credit is formatted as
   * dollars, e.g. 1234 becomes "$12.34".
   */
  public void updateRotationInfoDisplay(List<RotationEntry> r) {

    HTTPServer.broadcast();
    clearCurrentRotation();
    for (int i = 0; i < r.size(); i++) {
      model.addRow(new Object[] {
          i + 1,
          r.get(i).getSingerName(),
          r.get(i).getRealName(),
          "$" + getDollarsCents(r.get(i).bribeCreditsThisSession),
          r.get(i).numberOfSongsSung,
          r.get(i).numberOfSongsInQueue,
          r.get(i).numberOfSongsEntered,
          r.get(i).rotationCurrentEntered,
          r.get(i).rotationLastEntered,
          r.get(i).singerHash
      });
    }

  }

  public void getRotationInfo() {
  }

  /**
   * Removing row 0 repeatedly empties the model one row at a time until getRowCount reaches zero.
   */
  private void clearCurrentRotation() {
    while (model.getRowCount() > 0) {
      model.removeRow(0);
    }
  }

  /**
   * Both indexes are model rows; the engine moves the entry and callRotationPaneUpdate is then
   * invoked on it for the new order.
   */
  private void processTableDrag(int movedFrom, int movedTo) {
    System.out.println("moved from: " + movedFrom + " moved to: " + movedTo);
    re.overrideRotationEntryLocation(movedFrom, movedTo);
    re.callRotationPaneUpdate();
  }

  /**
   * Restores column widths saved by savePreferences under keys column0_width, column1_width and so
   * on; an empty file leaves the default widths, and a missing key parses to 0, which
   * TableColumn.setPreferredWidth raises to the column's minimum width.
   */
  private void loadPreferences() {
    Properties prop = new Properties();
    try {
      try (FileInputStream _rpIn = new FileInputStream(Main.appFile("data/config/gui/RotationPaneTablePreferences.properties").getAbsolutePath())) {
        prop.load(_rpIn);
      }
      if (prop.isEmpty()) {
        return;
      } else {
        for (int i = 0; i < model.getColumnCount(); i++) {
          table.getColumnModel().getColumn(i).setPreferredWidth(safeParseInt(prop.getProperty("column" + i + "_width")));
        }
      }

    } catch (IOException ex) {
      ex.printStackTrace(System.err);
    } catch (NullPointerException npe) {
      npe.printStackTrace(System.err);
      JOptionPane.showMessageDialog(this, "The RotationPane.properties file is corrupt! Please delete it and restart the system.");
      System.exit(0);
    }
  }

  /**
   * Stores the current width of each column by column-model position, creating the config
   * directory first so the output stream can open the file on the first run.
   */
  private void savePreferences() {
    Properties prop = new Properties();
    try {
      for (int i = 0; i < model.getColumnCount(); i++) {
        prop.setProperty("column" + i + "_width", Integer.toString(table.getColumnModel().getColumn(i).getWidth()));
      }
      File filePath = Main.appFile("data/config/gui");
      filePath.mkdirs();
      try (FileOutputStream _rpOut = new FileOutputStream(filePath + "/RotationPaneTablePreferences.properties")) {
        prop.store(_rpOut, null);
      }
    } catch (IOException ex) {
      ex.printStackTrace(System.err);
    }
  }

  public void registerRotationEngine(RotationEngine re) {
    this.re = re;
  }

  public void registerDatabaseManager(DatabaseManager dbm) {
    this.dbm = dbm;
  }

  /**
   * Clearing and saving the rotation depends on the config flag, but the column widths are saved
   * on every shutdown.
   */
  public void closeDown() {
    if (KaraokeConfigPane.CLEAR_PLAYLIST_UPON_CLOSE) {
      re.clearCurrentRotation();
      re.callRotationPaneUpdate();
      re.saveRotationEngineState();
    }
    savePreferences();
  }

  /**
   * Both press and release are checked because Swing platforms differ in which of the two events
   * reports isPopupTrigger.
   */
  class PopupMenuListener extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      showPopup(e);
    }

    private void showPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        p = e.getPoint();
        if (table.rowAtPoint(p) >= 0) {
          // Selecting the row under the cursor is what lets the menu actions read the clicked
          // singer via getSelectedRow.
          selectionModel.setSelectionInterval(table.rowAtPoint(p), table.rowAtPoint(p));
          pop.removeAll();
          pop.add(popRemoveFromRotation);
          pop.add(popChangeSingerName);
          pop.add(popAddPlaceHolder);
          pop.add(popClearRotation);
          pop.addSeparator();
          pop.add(TableRowStyle.buildToggleMenuItem());
          pop.show(e.getComponent(), e.getX(), e.getY());
        } else {
          // no row under the cursor: only offer actions that need no selection
          pop.removeAll();
          pop.add(popAddPlaceHolder);
          pop.add(popClearRotation);
          pop.addSeparator();
          pop.add(TableRowStyle.buildToggleMenuItem());
          pop.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    }
  }

  /**
   * Opens the modal remove dialog for the selected row, passing its name from column 1 and its
   * hash from column 9 of the model.
   */
  class PopRemoveFromRotation implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      new RemoveEntryFromRotationDialog(parentFrame, "Remove Singer From Rotation",
          (String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 1),
          (String) table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 9));
    }
  }

  /**
   * Looks the selected singer up by hash in the singer database and opens the editor only when a
   * matching entry exists.
   */
  class PopChangeSingerName implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash((String) table.getModel()
          .getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 9));
      if (sdbe != null) {
        new UserEditorDialog(sdbe, dbm, "Change User Name", false, true, re);
      }
    }
  }

  /**
   * response is reset first so that a Cancel, which leaves it null, adds nothing; the dialog is
   * modal, so its constructor returns only after OK or Cancel has run.
   */
  class PopAddPlaceHolder implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      response = null;
      new SelectDBUserDialog(parentFrame, "Select User For Placeholder", "Placeholder:");
      if (response != null) {
        re.addSingerToRotation(response.karaokeName, response.singerHash);
      }
    }
  }

  class PopClearRotation implements ActionListener {
    boolean confirmClearPlaylist = false;

    public void actionPerformed(ActionEvent e) {
      new JOptionPane();

      // showConfirmDialog returns 0 (YES_OPTION) only for Yes; No or closing the dialog leaves the
      // rotation untouched.
      confirmClearPlaylist = JOptionPane.showConfirmDialog(null, "Really Clear the current Rotation?\nNote: This CANNOT be undone!",
          "Clear Current Rotation", JOptionPane.YES_NO_OPTION) == 0;

      if (confirmClearPlaylist) {

        // The rotation is cleared, the display refreshed, and the emptied state saved in that
        // order.
        re.clearCurrentRotation();
        re.callRotationPaneUpdate();
        re.saveRotationEngineState();
      }

    }
  }

  /**
   * Modal, borderless picker that embeds a SingerDatabasePane listing database singers; it reports
   * its choice through the outer response field rather than a return value.
   */
  public class SelectDBUserDialog extends JDialog implements ActionListener {

    JComboBox editableCB;
    JButton getdbButton, okButton, cancelButton, addButton;
    SingerDatabasePane sdp;
    SingerDatabaseEntry sdbe;

    public SelectDBUserDialog(JFrame parent, String title, String message) {
      super(parent, title, true); // creating modal dialog

      setUndecorated(true);
      setLayout(new MigLayout("fill"));
      ((JPanel) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.blue, 4));

      if (parent != null) {
        Dimension parentSize = parent.getSize();
        Point p = parent.getLocation();
        // Places the dialog a quarter of the parent's size in from its corner; e.g. a parent at
        // (100, 50) sized 800x600 puts the dialog at (300, 200).
        setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
      }

      JPanel jp = new JPanel(new MigLayout("fill"));
      JPanel buttonsPanel = new JPanel(new MigLayout("fill"));

      sdp = new SingerDatabasePane(dbm, false, re);
      sdp.updateDatabaseUserList();

      okButton = new JButton("OK");
      okButton.addActionListener(this);
      cancelButton = new JButton("Cancel");
      cancelButton.addActionListener(this);
      addButton = new JButton("Add New Singer");
      addButton.addActionListener(this);

      buttonsPanel.add(okButton, "sg");
      buttonsPanel.add(cancelButton, "sg");
      buttonsPanel.add(addButton, "sg");

      jp.add(sdp, "wrap");
      jp.add(buttonsPanel, "growx");
      getContentPane().add(jp);

      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

      pack();

      // Because the dialog is modal, setVisible blocks here until actionPerformed disposes it.
      setVisible(true);

    }

    /**
     * OK and Cancel both shut down the embedded pane and dispose the dialog, differing only in
     * whether response gets the selected singer; Add New Singer opens the pane's add-user popup
     * and keeps the dialog open.
     */
    public void actionPerformed(ActionEvent e) {

      if (e.getSource() == okButton) {
        sdbe = sdp.getSelectedSinger();
        response = sdbe;
        sdp.closeDown();
        sdp.setVisible(false);
        setVisible(false);
        dispose();
      } else if (e.getSource() == cancelButton) {
        response = null;
        sdp.closeDown();
        sdp.setVisible(false);
        setVisible(false);
        dispose();
      } else if (e.getSource() == addButton) {
        sdp.showPopAddUser();
      }
    }

  }

  /**
   * Modal confirmation that offers three mutually exclusive choices for removing a singer, and
   * applies the chosen one through the rotation engine on OK.
   */
  public class RemoveEntryFromRotationDialog extends JDialog implements ActionListener {

    JRadioButton removeQueuedSongs;
    JRadioButton noRemoveQueuedSongs;
    JRadioButton doNotRemoveSinger;
    ButtonGroup buttonGroup;
    JButton okButton, cancelButton;

    String singerName;
    String singerHash;
    String removeQueuedSongsAction = "removeQueuedSongsAction";
    String noRemoveQueuedSongsAction = "noRemoveQueuedSongsAction";
    String doNotRemoveSingerAction = "doNotRemoveSingerAction";

    JFrame parent;

    JLabel l2;

    public RemoveEntryFromRotationDialog(JFrame parent, String title, String singerName, String singerHash) {
      // The dialog has no owner window; the parent frame is kept only to centre the dialog over
      // it.
      super((JFrame) null, title, true); // creating modal dialog
      this.parent = parent;
      this.singerName = singerName;
      this.singerHash = singerHash;

      setUndecorated(true);
      ((JPanel) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.blue, 4));

      if (parent != null) {
        Dimension parentSize = parent.getSize();
        Point p = parent.getLocation();
        setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
      }

      removeQueuedSongs = new JRadioButton("Remove this singer AND all songs queued by this singer");
      removeQueuedSongs.setSelected(false);
      removeQueuedSongs.setActionCommand(removeQueuedSongsAction);

      noRemoveQueuedSongs = new JRadioButton("Remove the singer, but keep the queued songs");
      noRemoveQueuedSongs.setSelected(false);
      noRemoveQueuedSongs.setActionCommand(noRemoveQueuedSongsAction);

      // Preselecting the harmless option means pressing OK without changing anything removes
      // nothing.
      doNotRemoveSinger = new JRadioButton("Oops, don't remove the singer or any songs!");
      doNotRemoveSinger.setSelected(true);
      doNotRemoveSinger.setActionCommand(doNotRemoveSingerAction);

      buttonGroup = new ButtonGroup();
      buttonGroup.add(removeQueuedSongs);
      buttonGroup.add(noRemoveQueuedSongs);
      buttonGroup.add(doNotRemoveSinger);

      JPanel messagePane = new JPanel(new MigLayout("fill"));

      JPanel titlePane = new JPanel(new MigLayout("fill"));
      JPanel messageSubpane = new JPanel(new MigLayout("fill"));

      JLabel l1 = new JLabel("Confirm removing " + singerName + " from rotation:");
      l1.setFont(new Font("sansserif", Font.BOLD, 18));
      l1.setForeground(SkinTheme.get().vuRed);
      titlePane.add(l1, "center");

      messagePane.add(titlePane, "north, spanx, center");
      messagePane.add(new JLabel(" "), "wrap");

      // The content pane uses its default BorderLayout, so messagePane fills the centre and
      // buttonPane is docked at the bottom.
      getContentPane().add(messagePane);

      JPanel buttonPane = new JPanel();

      messagePane.add(removeQueuedSongs, "wrap");
      messagePane.add(noRemoveQueuedSongs, "wrap");
      messagePane.add(doNotRemoveSinger, "wrap");

      okButton = new JButton("OK");
      buttonPane.add(okButton);
      okButton.addActionListener(this);
      cancelButton = new JButton("CANCEL");
      buttonPane.add(cancelButton);
      cancelButton.addActionListener(this);
      getContentPane().add(buttonPane, BorderLayout.SOUTH);

      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

      pack();

      setVisible(true);
    }

    /**
     * The radio buttons are read with isSelected; their action commands are not consulted.
     */
    public void actionPerformed(ActionEvent e) {

      if (e.getSource() == okButton) {

        // The singer is removed for either of the two removal choices, and queued songs are
        // removed only for the first one.
        if (!doNotRemoveSinger.isSelected()) {
          re.removeSingerFromRotation(singerHash);
        }

        if (removeQueuedSongs.isSelected()) {
          re.pe.removeAllEntryForSinger(singerHash);
        }

        setVisible(false);
        dispose();

      } else if (e.getSource() == cancelButton) {
        setVisible(false);
        dispose();
      }
    }

  }

  /**
   * Any parse failure, including a null string from a missing property, yields 0; e.g. "120" gives
   * 120 and "abc" gives 0.
   */
  private int safeParseInt(String s) {
    int i = 0;
    try {
      i = Integer.parseInt(s);
    } catch (Exception e) {
      i = 0;
    }
    return i;
  }

  /**
   * Converts a credit in cents to a dollars-and-cents string, padding single-digit cents with a
   * zero: 1234 gives "12.34", 5 gives "0.05".
   */
  private String getDollarsCents(int credit) {

    String dollarCents = "0.00";
    int dollars = credit / 100;
    int cents = credit % 100;
    // Java's remainder keeps the sign of the dividend, so a negative credit gives negative cents;
    // flipping them keeps the minus only on the dollars, e.g. -250 gives dollars -2, cents 50 and
    // "-2.50".
    if (cents <= -1) {
      cents *= -1;
    }

    dollarCents = dollars + "." + (cents < 10 ? "0" : "") + cents;
    return dollarCents;
  }

}
