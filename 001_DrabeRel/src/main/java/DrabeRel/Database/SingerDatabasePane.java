/*
 * Shows the singer accounts held in a DatabaseManager's singer database in a read-only, sortable,
 * searchable Swing table, and lets the user add, edit and delete accounts through a right-click
 * menu and double-clicks. The table model and JTable are static, so every instance shares one set
 * of 29 columns and one set of rows. Column 28 holds each singer's hash, which is how a row is
 * matched back to its database entry. updateDatabaseUserList rebuilds all rows only while the
 * static needUpdate flag is set, while updateModelRow, addModelRow and removeModelRow patch single
 * rows. Typing in the search field replaces the regex row filter on this pane's sorter, and column
 * widths are read from a properties file at construction and written back by closeDown.
 */
package DrabeRel.Database;

import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.ScrollBar.CustomScrollBarUI;
import DrabeRel.Utils.ScrollBar.CustomTableHeaderRenderer;
import DrabeRel.Utils.SkinnedOptionPane;
import DrabeRel.Utils.TableColorCellRenderer;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

public class SingerDatabasePane extends JPanel {

	/**
	 * Every edit, delete and add path reads dbm.sdb, so this must be non-null before the user
	 * acts; registerDatabaseManager can swap it later.
	 */
	DatabaseManager dbm = null;
	/**
	 * Alias for this pane, so border, layout and colour calls through panel style the pane itself.
	 */
	JPanel panel = this;
	/**
	 * Created only when the pane is not in select mode; they stay null otherwise.
	 */
	JMenuItem popDeleteUser, popEditUser;
	public JMenuItem popAddUser;
	/**
	 * Shared by all instances and starts true, so the first updateDatabaseUserList fills the table
	 * and the first loadPreferences runs; updateDatabaseUserList clears it on every call.
	 */
	public static boolean needUpdate = true;
	boolean selectMode;
	private static DefaultTableModel model = new DefaultTableModel() {

		@Override
		public boolean isCellEditable(int rowIndex, int mColIndex) {
			// Every cell is read-only; changes reach the table only through the editor dialog and
			// the row update methods.
			return false;

		}
	};

	/**
	 * A new sorter per instance over the shared model; the constructor installs it on the shared
	 * table, so the most recently constructed pane's sorter is the one in effect.
	 */
	private TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);

	private static JTable table = new JTable(model) {

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Stretches the table to fill the viewport when its rows are shorter, so the empty
			// area below the last row still belongs to the table and clicks there reach its
			// listeners with rowAtPoint returning -1.
			return getPreferredSize().height < getParent().getHeight();
		}
	};

	/**
	 * Columns are added to the shared model only while this is false.
	 */
	public static boolean initialized = false;
	/**
	 * Shared and volatile; a set value blocks a double-click from opening another editor, and any
	 * single press clears it.
	 */
	private static volatile boolean editOpen = false;
	JTextField jtfSearch = new JTextField();
	JLabel searchLabel = new JLabel("Search: ");
	JPanel searchPanel = new JPanel(new MigLayout("", "[pref!][grow,fill]"));
	/**
	 * Last click location in table coordinates, written by both the click listener and the popup
	 * listener.
	 */
	Point clickPoint;
	private RotationEngine re;
	private JFrame parentFrame;

	Color backgroundColor = SkinTheme.get().panelBg;
	Color foregroundColor = SkinTheme.get().textPrimary;
	String response;

	// Constructor for singer database pane
	public SingerDatabasePane(DatabaseManager dbm, boolean selectMode, RotationEngine re) {

		this.re = re;
		this.dbm = dbm;  // This should always be populated but who knows?
		
		panel.setBorder(new TitledBorder(new LineBorder(Color.orange, 1, false), "Singer Dataase", TitledBorder.CENTER,
				TitledBorder.TOP, getFont(), Color.red));
		panel.setLayout(new MigLayout("fill"));

		MouseListener popupListener = new PopupListener(); // Handles opening edit menu

		// Definitions for filtered table search
		jtfSearch.getDocument().addDocumentListener(new DocumentListener() {
			// Every kind of document change re-splits the search text and replaces the filter, so
			// the visible rows follow each keystroke.
			@Override
			public void changedUpdate(DocumentEvent e) {
				newFilter(getWords());
				System.out.println("Document event changedUpdate");
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				newFilter(getWords());
				System.out.println("Document event insertUpdate");
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				newFilter(getWords());
				System.out.println("Document event removeUpdate");
			}
		});

		// Table styling and selection behaviour
		table.setOpaque(true);
		table.setBackground(backgroundColor);
		table.setForeground(foregroundColor);
		table.setGridColor(SkinTheme.get().panelBorder);
		table.getTableHeader().setDefaultRenderer(new CustomTableHeaderRenderer());
		table.getTableHeader().setBackground(SkinTheme.get().panelBgDark);
		table.getTableHeader().setForeground(SkinTheme.get().textPrimary);
		table.getTableHeader().setBorder(new LineBorder(SkinTheme.get().panelBorder, 1));
		table.setSelectionBackground(SkinTheme.get().rowActiveBg);
		table.setSelectionForeground(SkinTheme.get().textActive);
		table.setDefaultRenderer(Object.class, new TableColorCellRenderer());
		// Columns keep their own widths, restored by loadPreferences, and the horizontal scroll
		// bar scrolls across all 29 columns instead of squeezing them.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setAutoCreateRowSorter(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); // Only 1 row can be selected at a time
		table.setColumnSelectionAllowed(false); // Columns cannot be selected individually
		table.setRowSelectionAllowed(true);
		table.addMouseListener(popupListener);
		// setAutoCreateRowSorter(true) above has already installed a sorter; this replaces it with
		// sorter so the numeric comparators and search filter apply. Reversing the two calls would
		// discard them.
		table.setRowSorter(sorter);

		// Initializes table model if first startup
		if (initialized == false) {
			// 29 columns, indexes 0 to 28. Every row builder below must list values in this order,
			// and index 28 (SingerHash) is the key used to find a singer's row.
			model.addColumn("DBID");
			model.addColumn("Status");
			model.addColumn("Karaoke Name");
			model.addColumn("First Name");
			model.addColumn("Last Name");
			model.addColumn("ID Card #");
			model.addColumn("Email");
			model.addColumn("Cell #");
			model.addColumn("Pin Code");
			model.addColumn("$ Balance");
			model.addColumn("Song Queue $ To Date");
			model.addColumn("Song Purchas $ To Date");
			model.addColumn("Bribe $ To Date");
			model.addColumn("Bribe $ This Session");
			model.addColumn("Card Init Date");
			model.addColumn("Last Card Scan Date");
			model.addColumn("Last Song Queued Date");
			model.addColumn("User Name Changed Date");
			model.addColumn("Last Song 1");
			model.addColumn("Last Song 2");
			model.addColumn("Last Song 3");
			model.addColumn("Last Song 4");
			model.addColumn("Last Song 5");
			model.addColumn("Favorite Song 1");
			model.addColumn("Favorite Song 2");
			model.addColumn("Favorite Song 3");
			model.addColumn("Favorite Song 4");
			model.addColumn("Favorite Song 5");
			model.addColumn("SingerHash");
		}

		// DBID and the money columns 9 to 12 compare as numbers, so "10.00" sorts after "9.50"
		// instead of before it as text would. Each cell's text must parse as a double, or
		// Double.parseDouble throws NumberFormatException.
		sorter.setComparator(0, new OrdenaUtil());
		sorter.setComparator(9, new OrdenaUtil());
		sorter.setComparator(10, new OrdenaUtil());
		sorter.setComparator(11, new OrdenaUtil());
		sorter.setComparator(12, new OrdenaUtil());

		// In select mode these items stay null, and PopupListener shows no menu because popAddUser
		// is null.
		if (!selectMode) {
			popDeleteUser = new JMenuItem("Delete Singer Account");
			popDeleteUser.addActionListener(new PopDeleteUser());
			popEditUser = new JMenuItem("Edit Singer Account");
			popEditUser.addActionListener(new PopEditUser());
			popAddUser = new JMenuItem("Add New Singer Account");
			popAddUser.addActionListener(new PopAddUser());
		}

		// Set coloring
		panel.setBackground(backgroundColor);
		panel.setForeground(foregroundColor);
		JScrollPane scrollPane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.getViewport().setBackground(table.getBackground());

		scrollPane.getHorizontalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().panelBorder));
		scrollPane.getVerticalScrollBar().setUI(new CustomScrollBarUI(() -> SkinTheme.get().panelBorder));
		scrollPane.setBackground(backgroundColor);
		searchLabel.setForeground(SkinTheme.get().textActive);
		searchPanel.setBackground(SkinTheme.get().panelBgDark);

		searchPanel.add(searchLabel);
		searchPanel.add(jtfSearch, "growx");
		// The search bar docks across the top and the scroll pane takes the remaining space.
		panel.add(searchPanel, "dock north, growx");
		panel.add(scrollPane, "grow");
		// Add event listeners
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Any single press clears editOpen, which re-enables the double-click editor.
				if (e.getClickCount() == 1) {
					if (editOpen == true) {
						editOpen = false;
					}
				}
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				clickPoint = e.getPoint(); // Location of click within Jtable

				// A double left click on a row opens the editor for it. The view row is converted
				// to a model row because sorting and filtering reorder the view.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					if (editOpen == true) {
						return; // Don't open another editor
					} else if (table.rowAtPoint(clickPoint) < 0) {
						return;
					} else {
						int selectedRow = table.convertRowIndexToModel(table.rowAtPoint(clickPoint));

						// Looks the singer up by the hash in column 28; if no entry matches,
						// nothing opens.
						SingerDatabaseEntry sdbe = dbm.sdb
								.getUserByHash(table.getModel().getValueAt(selectedRow, 28).toString());
						if (sdbe == null) {
							return;
						}

						// Set before the dialog is created so a further double-click in the
						// meantime returns early.
						editOpen = true;

						int viewRow = table.rowAtPoint(clickPoint);
						// Turns off the parent window's always-on-top while the editor is created,
						// and turns it back on afterwards only if it was on before.
						Window parentWindow = SwingUtilities.getWindowAncestor(table);
						boolean wasAOT = false;
						if (parentWindow != null) {
							wasAOT = parentWindow.isAlwaysOnTop();
							parentWindow.setAlwaysOnTop(false);
						}
						new UserEditorDialog(parentWindow, sdbe, dbm, "Edit Existing User", false, true, re);
						if (parentWindow != null && wasAOT) {
							parentWindow.setAlwaysOnTop(true);
						}
						model.fireTableRowsUpdated(viewRow, viewRow);
						return;
					}

				} else if (e.getButton() == MouseEvent.BUTTON3) { // Bit Of A Hack
				} else if (e.getClickCount() == 1) { // Could be used to inspect queues
					// Reached only by a single click that is not a right-button click, because the
					// empty right-button branch above takes those; it prints the clicked cell's
					// value.
					if (table.rowAtPoint(clickPoint) < 0) {
						return;
					}
					int row = table.rowAtPoint(clickPoint);
					int col = (table.columnAtPoint(clickPoint));
					String value = (String) table.getValueAt(row, col);
					System.out.println(value);
				}
			}

		});

		panel.setVisible(true);
		this.setVisible(true);
		// Runs last, after the columns exist, because it sizes each column by index.
		loadPreferences();
	}

	// Rebuilds the table from the singer database when an update is pending
	public void updateDatabaseUserList() {
		// Rebuilds only while an update is pending; otherwise the table is left as it is.
		if(needUpdate) {
			System.out.println("Updating User List Pane");
			ArrayList<SingerDatabaseEntry> entries = dbm.sdb.getUserList();
			// Clears every row first so a rebuild does not duplicate entries.
			model.setRowCount(0);
			for (int i = 0; i < entries.size(); i++) { // Iterate and add to table columns, state order
				// One row per entry, in list order. Values follow the column order from the
				// constructor, with money formatted by getDollarsCents and dates by
				// getDateTimeString.
				model.addRow(new Object[] { entries.get(i).dbID, entries.get(i).status,
						entries.get(i).karaokeName, entries.get(i).realFirstName, entries.get(i).realLastName,
						entries.get(i).idCard, entries.get(i).email, entries.get(i).cellNumber, entries.get(i).pincode,
						getDollarsCents(entries.get(i).creditBalance),
						getDollarsCents(entries.get(i).songCreditsToDate),
						getDollarsCents(entries.get(i).songPurchaseCreditsToDate),
						getDollarsCents(entries.get(i).bribeCreditsToDate),
						getDollarsCents(entries.get(i).bribeCreditsThisSession),
						getDateTimeString(entries.get(i).initDate),
						getDateTimeString(entries.get(i).lastCardScanDate),
						getDateTimeString(entries.get(i).lastSongQueuedDate),
						getDateTimeString(entries.get(i).usernameChangedDate), 
						entries.get(i).lastSong1, entries.get(i).lastSong2, 
						entries.get(i).lastSong3, entries.get(i).lastSong4, entries.get(i).lastSong5,
						entries.get(i).favoriteSong1, entries.get(i).favoriteSong2, entries.get(i).favoriteSong3, 
						entries.get(i).favoriteSong4, entries.get(i).favoriteSong5, entries.get(i).singerHash });
			}
		}
		// Cleared even when no rebuild ran, so another rebuild happens only after needUpdate is
		// set true again.
		needUpdate = false;
	}
	
	/**
	 * Runs the add-user flow as if the menu item had been chosen, using a synthetic event. It
	 * creates its own PopAddUser, so it does not need popAddUser to exist.
	 */
	public void showPopAddUser() {
		PopAddUser addUser = new PopAddUser();
		addUser.actionPerformed(new ActionEvent(this, 1, "event"));
	}

	class PopupListener extends MouseAdapter {
		/**
		 * Some platforms report the popup trigger on press and others on release, so both events
		 * are checked.
		 */
		public void mousePressed(MouseEvent e) {
			showPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}

		private void showPopup(MouseEvent e) {
			// No menu appears in select mode, where popAddUser is null.
			if (e.isPopupTrigger() && popAddUser != null) {
				clickPoint = e.getPoint(); // Location of click within Jtable
				// Clicked on a row: offer all actions for it
				if (table.rowAtPoint(clickPoint) >= 0) {
					// Selects the row under the pointer, because the delete and edit actions act
					// on the selected row.
					table.setRowSelectionInterval(table.rowAtPoint(clickPoint), table.rowAtPoint(clickPoint));
					JPopupMenu pop = new JPopupMenu();
					pop.add(popDeleteUser);
					pop.add(popEditUser);
					pop.add(popAddUser);
					pop.show(e.getComponent(), e.getX(), e.getY());

				} else {
					// Clicked on an empty row/area — still allow adding a new user
					System.out.println("Clicked on empty row, add new user??");
					// A click below the rows or on empty table area offers only the add action.
					JPopupMenu pop = new JPopupMenu();
					pop.add(popAddUser);
					pop.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}
	}

	// ////////////////// POPUP LISTENERS/METHODS ////////////////////

	class PopDeleteUser implements ActionListener {
		boolean confirmDelete = false;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Needs a selected row; PopupListener selects one before it shows the menu that
			// contains this action.
			int selectedRow = table.convertRowIndexToModel(table.getSelectedRow());
			confirmDelete = SkinnedOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(table),
					"Really Delete '" + table.getModel().getValueAt(selectedRow, 2).toString()
					+ "'?\nNote: This CANNOT be undone!", "Delete User Account") == JOptionPane.OK_OPTION;

			if (confirmDelete) {
				// Deletes the account by its hash. The table row itself is not removed here;
				// removeModelRow removes a row by hash.
				dbm.sdb.deleteExistingUser(table.getModel().getValueAt(selectedRow, 28).toString());
			}
		}
	}

	class PopEditUser implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			System.out.println("[SDB-POPUP] PopEditUser.actionPerformed fired");
			int selectedRow = table.convertRowIndexToModel(table.getSelectedRow());
			// Resolves the selected row's hash to an entry; if none is found, no dialog opens.
			SingerDatabaseEntry sdbe = dbm.sdb.getUserByHash(table.getModel().getValueAt(selectedRow, 28).toString());
			if (sdbe != null) {
				System.out.println("[SDB-POPUP] Opening dialog for: " + sdbe.karaokeName);
				Window parentWindow = SwingUtilities.getWindowAncestor(table);
				boolean wasAOT = false;
				if (parentWindow != null) {
					wasAOT = parentWindow.isAlwaysOnTop();
					parentWindow.setAlwaysOnTop(false);
				}
				new UserEditorDialog(parentWindow, sdbe, dbm, "Edit Existing User", false, true, re);
				if (parentWindow != null && wasAOT) {
					parentWindow.setAlwaysOnTop(true);
				}
			}	
			
		 	model.fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
		}
	}

	class PopAddUser implements ActionListener {

		/**
		 * Drives the validation loop below; it is reset to true at the start of each attempt.
		 */
		boolean inputIsValid;


		private void karaokeNameTextFieldKeyReleased(KeyEvent evt) {
		}


		private void updateInvalid() {
		}

		public void actionPerformed(ActionEvent e) {
			JTextField karaokeNameTextField = new JTextField();

			karaokeNameTextField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent evt) {
					karaokeNameTextFieldKeyReleased(evt);
				}
			});

			// Repeats until a valid name is entered or the dialog is cancelled. The same text
			// field is reused each time, so the rejected text stays there to be corrected.
			do {
				inputIsValid = true;
				Object[] msg = { "You must enter a unique Karaoke Singer Name\nto create a new account.\n", null,
						"Karaoke Name", karaokeNameTextField, };

				JOptionPane optionPane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
						null, null);
				Window sdbParent = SwingUtilities.getWindowAncestor(SingerDatabasePane.this);
				JDialog dialog = optionPane.createDialog(sdbParent, "Add New User");

				dialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowActivated(WindowEvent ev) {
						// A one-shot 50 ms timer requests focus for the name field after each
						// activation of the dialog.
						Timer timer = new Timer(50, new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent ev) {
								karaokeNameTextField.requestFocus(true);
							}
						});
						timer.setRepeats(false);
						timer.start();
					}
				});
				dialog.setVisible(true);

				int result = JOptionPane.CLOSED_OPTION;
				// Closing the dialog window makes getValue return null. Unboxing it throws, the
				// catch leaves result at CLOSED_OPTION, and the flow is treated as a cancel.
				try {
					result = (int) optionPane.getValue();
				} catch (Exception ex) {
					System.err.println("[WARN] Caught " + ex.getMessage());
				}

				if (result != JOptionPane.OK_OPTION) {
					System.out.println("Canceled");
					return;
				}

				System.out.println("Clicked ok");

				// Do some validation here
				if (karaokeNameTextField.getText().length() < 1) {

					// An empty name is rejected and the dialog is shown again.
					SkinnedOptionPane.showMessageDialog(sdbParent, "Invalid input - User Name Too Short",
							"Validation Error");
					inputIsValid = false;
				}

				if (inputIsValid) { // Have to check these if through like this...
					// Uniqueness is checked only for a non-empty name, so each attempt shows at
					// most one error dialog.
					SingerDatabaseEntry sdbe = dbm.sdb.getUserByName(karaokeNameTextField.getText());
					if (sdbe != null) {
						SkinnedOptionPane.showMessageDialog(sdbParent,
								"Invalid input - Karaoke name is already in use!", "Validation Error");
						inputIsValid = false;
					}
				}
			} while (inputIsValid == false);

			// The new entry starts with only the karaoke name; the editor dialog, opened in add
			// mode, fills in the rest.
			SingerDatabaseEntry sdbe = new SingerDatabaseEntry(karaokeNameTextField.getText());
			Window parentWindow = SwingUtilities.getWindowAncestor(table);
			new UserEditorDialog(parentWindow, sdbe, dbm, "Add New User", true, false, null);


		}
	}

	// Method to get words in JTextField and pipe into filter for
	// each column we wish to search
	private void newFilter(String[] words) {
		// One filter for each search word.
		List<RowFilter<Object, Object>> filters = new ArrayList<>(words.length);
		try {
			for (int i = 0; i < words.length; i++) {
				// "(?i)" makes the match case-insensitive, and only columns 0 to 3 (DBID, Status,
				// Karaoke Name, First Name) are searched. Each word is used as a regex.
				filters.add(RowFilter.regexFilter("(?i)" + words[i], 0, 1, 2, 3));
			}
		} catch (PatternSyntaxException e) {
			// Text that is not a valid regex, such as "[", throws here; the previous filter is
			// kept.
			System.out.println("rowFilterPattern Exception! " + e);
			return;
		}

		// A row must match every word, each in any of the four columns. For "ann 4", a row needs
		// "ann" in one column and "4" in one column. Empty search text splits to one empty word,
		// and "(?i)" alone matches every row.
		final RowFilter<DefaultTableModel, Object> rowFilter = RowFilter.andFilter(filters);
		Runnable runnable = new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						sorter.setRowFilter(rowFilter);
					}
				});
			}
		};
		// The thread only posts back to the event thread, where setRowFilter actually runs.
		new Thread(runnable, "SingerDB-SearchFilter").start();
	}

	// Returns the value of the searched for text as an array for multiple word
	// search
	private String[] getWords() {
		String s = jtfSearch.getText();
		// Splits on single spaces, so "a  b" gives "a", "" and "b"; the empty word matches every
		// row and does not narrow the result.
		String[] words = s.split(" ");
		return words;
	}

	// Converts seconds to string less than an hour
	private String secsToMinSecs(int seconds) {
		// Integer division already drops the remainder. Example: 125 gives min 2 and sec 5, which
		// is returned as "2:05".
		int min = (int) Math.floor(seconds / 60);
		int sec = seconds % 60;

		String minSt = Integer.toString(min);
		String secSt;

		if (sec < 10) {
			secSt = "0" + Integer.toString(sec);
		} else {
			secSt = Integer.toString(sec);
		}

		return minSt + ":" + secSt;
	}

	public void updateModelRow(SingerDatabaseEntry sdbe, String singerHash) {
		int row = -1;
		boolean rowFound = false;
		// Scans for the first model row whose hash column equals sdbe.singerHash and rewrites it;
		// if none matches, nothing changes.
		for (int i = 0; i <= model.getRowCount() - 1; i++) {
			// Find the row holding this singer
			if (model.getValueAt(i, 28).toString().equals(sdbe.singerHash)) {
				row = i;
				rowFound = true;
				break;
			}
		}
		if (rowFound) {
			updateModelRow(sdbe, row);
		}
	}
	
	public void removeModelRow(String singerHash) {
		int row = -1;
		boolean rowFound = false;
		// Removes the first row whose hash column matches; with no match, the model is left
		// unchanged.
		for (int i = 0; i <= model.getRowCount() - 1; i++) {
			// Find the row holding this singer
			if (model.getValueAt(i, 28).toString().equals(singerHash)) {
				row = i;
				rowFound = true;
				break;
			}
		}
		if (rowFound) {
			model.removeRow(row);
		}
	}

	/**
	 * row is a model index, not a view index. Values are written in the constructor's column
	 * order.
	 */
	public void updateModelRow(SingerDatabaseEntry sdbe, int row) {
		model.setValueAt(sdbe.dbID, row, 0);
		model.setValueAt(sdbe.status, row, 1);
		model.setValueAt(sdbe.karaokeName, row, 2);
		model.setValueAt(sdbe.realFirstName, row, 3);
		model.setValueAt(sdbe.realLastName, row, 4);
		model.setValueAt(sdbe.idCard, row, 5);
		model.setValueAt(sdbe.email, row, 6);
		model.setValueAt(sdbe.cellNumber, row, 7);
		model.setValueAt(sdbe.pincode, row, 8);
		model.setValueAt(getDollarsCents(sdbe.creditBalance), row, 9);
		model.setValueAt(getDollarsCents(sdbe.songCreditsToDate), row, 10);
		model.setValueAt(getDollarsCents(sdbe.songPurchaseCreditsToDate), row, 11);
		model.setValueAt(getDollarsCents(sdbe.bribeCreditsToDate), row, 12);
		model.setValueAt(getDollarsCents(sdbe.bribeCreditsThisSession), row, 13);
		model.setValueAt(getDateTimeString(sdbe.initDate), row, 14);
		model.setValueAt(getDateTimeString(sdbe.lastCardScanDate), row, 15);
		model.setValueAt(getDateTimeString(sdbe.lastSongQueuedDate), row, 16);
		model.setValueAt(getDateTimeString(sdbe.usernameChangedDate), row, 17);
		model.setValueAt(sdbe.lastSong1, row, 18);
		model.setValueAt(sdbe.lastSong2, row, 19);
		model.setValueAt(sdbe.lastSong3, row, 20);
		model.setValueAt(sdbe.lastSong4, row, 21);
		model.setValueAt(sdbe.lastSong5, row, 22);
		model.setValueAt(sdbe.favoriteSong1, row, 23);
		model.setValueAt(sdbe.favoriteSong2, row, 24);
		model.setValueAt(sdbe.favoriteSong3, row, 25);
		model.setValueAt(sdbe.favoriteSong4, row, 26);
		model.setValueAt(sdbe.favoriteSong5, row, 27);
		model.setValueAt(sdbe.singerHash, row, 28);

		model.fireTableRowsUpdated(row, row);
	}

	public void addModelRow(SingerDatabaseEntry entry) {

		// Appends at the end of the model with the same column order as updateDatabaseUserList and
		// no duplicate check; the sorter decides where the row is shown.
		model.addRow(new Object[] { entry.dbID, entry.status, entry.karaokeName, entry.realFirstName,
				entry.realLastName, entry.idCard, entry.email, entry.cellNumber, entry.pincode,
				getDollarsCents(entry.creditBalance), getDollarsCents(entry.songCreditsToDate),
				getDollarsCents(entry.songPurchaseCreditsToDate), getDollarsCents(entry.bribeCreditsToDate),
				getDollarsCents(entry.bribeCreditsThisSession), getDateTimeString(entry.initDate),
				getDateTimeString(entry.lastCardScanDate), getDateTimeString(entry.lastSongQueuedDate),
				getDateTimeString(entry.usernameChangedDate), entry.lastSong1, entry.lastSong2, entry.lastSong3,
				entry.lastSong4, entry.lastSong5, entry.favoriteSong1, entry.favoriteSong2, entry.favoriteSong3,
				entry.favoriteSong4, entry.favoriteSong5, entry.singerHash });
	}

	// Loads saved column widths, only while a list update is pending
	private void loadPreferences() {
		// Widths load only while a list update is pending, so panes built after the first rebuild
		// keep the current widths.
		if (needUpdate == false) {
			return;
		}
		System.out.println("Singer database pane loadPreferences()");
		Properties prop = new Properties();

		try {
			// A missing file throws an IOException, which is printed, and the default widths stay.
			prop.load(new FileInputStream("data/config/gui/SingerDatabasePaneTablePreferences.properties"));

			if (prop.isEmpty()) {
				return;
			}

			// A key that is missing or not numeric goes through safeParseInt as 0, so that
			// column's preferred width becomes 0.
			for (int i = 0; i < model.getColumnCount(); i++) {
				table.getColumnModel().getColumn(i)
				.setPreferredWidth(safeParseInt(prop.getProperty("column" + Integer.toString(i)
						+ "_width")));
			}

		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		} catch (NullPointerException npe) {
			npe.printStackTrace(System.err);
			JOptionPane.showMessageDialog(this,
					"The PlaylistPane.properties file is corrupt! Please delete it and restart the system.");
			return;
		}

	}

	// Saves table preferences for next startup
	private void savePreferences() {
		Properties prop = new Properties();

		try {
			// Saves each column's current width under the key "column<i>_width", the same key
			// loadPreferences reads.
			for (int i = 0; i < model.getColumnCount(); i++) {
				prop.setProperty("column" + Integer.toString(i) + "_width",
						Integer.toString(table.getColumnModel().getColumn(i).getWidth()));
			}

			File filePath = new File("data/config/gui");

			// Creates the folder first so the save also works when it does not exist yet.
			filePath.mkdirs();
			prop.store(new FileOutputStream(filePath + "/SingerDatabasePaneTablePreferences.properties"), null);

		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}

	}

	private String getDateTimeString(Calendar calendar) {

		// String format
		DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");

		// calendar must not be null. "hh" is the 12-hour field with no AM/PM marker, so 14:05:09
		// shows as 02:05:09.
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * credit is in cents. Examples: 1234 gives "12.34", 5 gives "0.05", -1234 gives "-12.34" with
	 * the sign from the dollars, and -5 gives "-0.05".
	 */
	private String getDollarsCents(int credit) {
		String dollarCents = "0.00";
		int dollars = credit / 100;
		int cents = credit % 100;

		// Java's remainder keeps the sign of credit, so a negative cents value is made positive
		// before it is printed.
		if (cents <= -1) {
			cents = (cents * -1);
		}

		// When dollars is 0, the division loses the sign, so "-" is added explicitly for negative
		// credits.
		dollarCents = (credit < 0 && dollars == 0 ? "-" : "") + dollars + "." + ((cents < 10) ? "0" : "") + cents;

		return dollarCents;
	}
	/**
	 * Returns the SingerDatabaseEntry corresponding to the currently selected row.
	 */
	public SingerDatabaseEntry getSelectedSinger() {
		// Needs a selected row. With none, getSelectedRow returns -1 and convertRowIndexToModel
		// throws IndexOutOfBoundsException.
		SingerDatabaseEntry sdbe = dbm.sdb
				.getUserByHash(table.getModel()
						.getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 28)
						.toString());
		return sdbe;
	}

	public void closeDown() {
		// Saves the column widths so the next construction can restore them.
		savePreferences();
	}

	public void registerDatabaseManager(DatabaseManager dbm) {
		// Replaces the manager that every later listener action uses.
		this.dbm = dbm;
	}

	private int safeParseInt(String s) {
		// null or non-numeric text returns 0 instead of throwing.
		int i = 0;
		try {
			i = Integer.parseInt(s);
		} catch (Exception e) {
			i = 0;
		}
		return i;
	}

	/**
	 * Compares cell values as numbers parsed from their text; it is used for the DBID and money
	 * columns.
	 */
	public class OrdenaUtil implements Comparator {

		@Override
		public int compare(Object este, Object aquele) {
			int comparacao = 0;
			double nEste = Double.parseDouble(este.toString());
			double nAquele = Double.parseDouble(aquele.toString());

			// Example: "9.50" and "10.00" parse to 9.5 and 10.0, so the result is -1, whereas a
			// text comparison would put "10.00" first.
			if (nEste == nAquele) {
				comparacao = 0;
			} else if (nEste < nAquele) {
				comparacao = -1;
			} else {
				comparacao = 1;
			}
			return comparacao;
		}
	}
}
