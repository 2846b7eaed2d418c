/*
 * Builds a Swing panel that edits kiosk settings and shows the status of four kiosks, keeping both
 * in step with a properties file and with public static fields that other code reads or fills. The
 * constructor lays out the widgets, then loads the file, writing each saved value into its static
 * field and its widget; an empty or unreadable file is replaced by saving the widgets' defaults.
 * savePreferences runs the other way, turning widget text into ints and booleans, storing them in
 * the statics and writing the file. A Swing timer copies the per-kiosk status statics into the
 * board's labels every ten seconds.
 */
package DrabeRel.Config;

import DrabeRel.Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import net.miginfocom.swing.MigLayout;

/**
 * The settings statics below are what other code reads; loadPreferences and savePreferences
 * overwrite them from the file and the form, so their initializers matter only until the
 * constructor's load. The per-kiosk address, last query, active flag, version, uptime and DBV port
 * statics are only read here, by the update timer. A few widgets further down are public static
 * and are reassigned by initComponents, so constructing a second panel repoints them at the new
 * panel's widgets.
 */
@SuppressWarnings("serial")
public class KioskConfigPane extends javax.swing.JPanel {

	/**
	 * Filled from cb_useIDCards on save and from the USE_ID_CARDS key on load. Choosing Database
	 * Mode ticks the box and choosing Party Mode clears it, but the static only follows the box at
	 * the next save.
	 */
	public static boolean USE_ID_CARDS                                       = false;
	/**
	 * Follows cb_usePaidSystem on save; Party Mode clears the box, but this static keeps its old
	 * value until savePreferences runs.
	 */
	public static boolean USE_PAID_SYSTEM                                    = false;
	/**
	 * Card digit limits typed as plain integers. Text that Integer.parseInt rejects, such as '',
	 * '12a' or anything above 2147483647, is saved as 0, while negative text like '-3' parses and
	 * is kept. The form starts these at 0 and 99.
	 */
	public static int     MIN_ID_CARD_DIGITS                                 = 0;
	public static int     MAX_ID_CARD_DIGITS                                 = 0;
	/**
	 * Card range check: ENFORCE_RANGE mirrors cb_enforceRange, and the two bounds come from
	 * tf_enforceBegin and tf_enforceEnd under the same parse-or-0 rule as the digit limits. The
	 * bounds are saved independently of each other and their order is not compared here.
	 */
	public static boolean ENFORCE_RANGE                                      = false;
	public static int     ENFORCE_BEGIN                                      = 0;
	public static int     ENFORCE_END                                        = 0;
	/**
	 * Inactivity timeout from tf_timeout, shown beside a 'secs' label and defaulting to 30 in the
	 * form; text that does not parse saves as 0, which the field's tooltip describes as never
	 * resetting.
	 */
	public static int     TIMEOUT                                            = 0;
	/**
	 * Mirrors cb_browseOnly, which starts disabled and is enabled only by the Database Mode
	 * handler; a disabled box still reports isSelected, so a loaded true value is written back
	 * unchanged on save.
	 */
	public static boolean BROWSE_ONLY                                        = false;
	public static boolean USE_PINCODES                                       = false;
	/**
	 * Taken from the two radio buttons, which share bg_DatabaseMode, so after a save at most one
	 * of them is true. On load the file values are stored as read, even when both are false or
	 * both true, while the buttons can show only one choice.
	 */
	public static boolean PARTY_MODE                                         = false;
	public static boolean DATABASE_MODE                                      = false;
	/**
	 * Debug flag; the form starts it ticked, and on load a missing key or any stored value shorter
	 * than four characters is treated as TRUE.
	 */
	public static boolean ENABLE_DEBUG =                                       false;
	/**
	 * Photo requirement flag; on load a missing value or one shorter than four characters is
	 * treated as FALSE.
	 */
	public static boolean USE_PHOTOS =                                       false;
	
	/**
	 * Last known kiosk addresses, copied to and from the file but neither shown nor edited on this
	 * panel. They start as empty strings, and load replaces them with whatever the file holds,
	 * which is null when a key is missing.
	 */
	public static String KIOSK1_LAST_IP_ADDRESS = new String();;
	public static String KIOSK2_LAST_IP_ADDRESS = new String();;
	public static String KIOSK3_LAST_IP_ADDRESS = new String();;
	public static String KIOSK4_LAST_IP_ADDRESS = new String();;
	/**
	 * DBV port text per kiosk, copied by the update timer into the matching read-only port field;
	 * this class never assigns these values.
	 */
	public static String KIOSK1_DBV_PORT = new String();
	public static String KIOSK2_DBV_PORT = new String();
	public static String KIOSK3_DBV_PORT = new String();
	public static String KIOSK4_DBV_PORT = new String();
	/**
	 * Current kiosk addresses, shown in the IP Address labels by the update timer; unlike the
	 * LAST_IP values they are not written to the file.
	 */
	public static String KIOSK1_IP_ADDRESS = new String();
	public static String KIOSK2_IP_ADDRESS = new String();
	public static String KIOSK3_IP_ADDRESS = new String();
	public static String KIOSK4_IP_ADDRESS = new String();
	
	/**
	 * Last query text per kiosk, shown as-is by the update timer. The labels have fixed widths of
	 * 180, 230, 90 and 71 pixels for kiosks 1 to 4, so longer text is cut short with an ellipsis
	 * by the label.
	 */
	public static String KIOSK1_LAST_QUERY = new String();;
	public static String KIOSK2_LAST_QUERY = new String();;
	public static String KIOSK3_LAST_QUERY = new String();;
	public static String KIOSK4_LAST_QUERY = new String();;

	/**
	 * Price per song in hundredths of the typed amount: the form's default '1.00' saves as 100,
	 * and load turns a stored 250 back into '2.50'. Load does not assign this static; it keeps its
	 * current value until savePreferences parses tf_costToSing.
	 */
	public static int   COST_TO_SING =                                    100;

	/**
	 * Per-kiosk DBV switches, updated the moment a box is clicked through its action handler.
	 * savePreferences re-reads kiosks 1 to 3 from their boxes, while kiosk 4's value comes only
	 * from its handler or from load.
	 */
	public static boolean KIOSK1_ENABLE_DBV                                  = false;
	public static boolean KIOSK2_ENABLE_DBV                                  = false;
	public static boolean KIOSK3_ENABLE_DBV                                  = false;
	public static boolean KIOSK4_ENABLE_DBV                                  = false;
	/**
	 * Per-kiosk active flags; the timer turns each into the text of the matching Active label.
	 */
	public static boolean KIOSK1_IS_ACTIVE =                                   false;
	public static boolean KIOSK2_IS_ACTIVE =                                   false;
	public static boolean KIOSK3_IS_ACTIVE =                                   false;
	public static boolean KIOSK4_IS_ACTIVE =                                   false;
	
	/**
	 * Version text per kiosk; the timer shows N/A in place of a null or empty value.
	 */
	public static String KIOSK1_VERSION = new String();
	public static String KIOSK2_VERSION = new String();
	public static String KIOSK3_VERSION = new String();
	public static String KIOSK4_VERSION = new String();
	
	/**
	 * Uptime per kiosk as a string of milliseconds. The timer shows N/A for null or empty text;
	 * any other text goes through safeParseLong, so a non-numeric value displays as 00h 00m 00s.
	 */
	public static String KIOSK1_UPTIME = new String();
    public static String KIOSK2_UPTIME = new String();
    public static String KIOSK3_UPTIME = new String();
    public static String KIOSK4_UPTIME = new String();
	
    /**
     * Auto-authorization flag, set straight from its checkbox on each click and written on save;
     * on load a missing or short value means FALSE.
     */
    public static boolean AUTO_AUTH_IDCARDS = false;
    /**
     * Starting credit for auto-authorized accounts, in the same hundredths form as COST_TO_SING:
     * '5' typed in the form saves as 500 and '0.75' as 75.
     */
    public static int AUTO_AUTH_ACCOUNT_CREDIT = 0;
    
	/**
	 * Set to true when the file loads with no entries or cannot be read; nothing in this class
	 * sets it back to false.
	 */
	public static boolean wasEmpty =                                         false;

	/**
	 * Drives the status board refresh; created and started in the constructor and restarted by
	 * updateListener after each tick.
	 */
	private Timer updateTimer;

	private JPanel jp = this;


	/**
	 * Construction order matters: initComponents creates every widget that loadPreferences and the
	 * timer listener write to, so it must run first. The timer starts last and its first tick
	 * comes ten seconds later, so until then the status area keeps its N/A, false and NULL
	 * placeholder text.
	 */
	public KioskConfigPane() {

		initComponents();
		// Runs after initComponents so the walk reaches the finished tree: this panel, the scroll
		// pane, its viewport, the inner panels and the widgets inside them.
		applyLightTheme(this);
		
		// Fills the statics and widgets from the saved file or, when the file is empty or
		// unreadable, saves the current widget defaults and sets wasEmpty.
		loadPreferences();
		
		// Swing's Timer fires on the event dispatch thread, so the listener may set label text
		// directly; 10*1000 milliseconds gives a ten-second period.
		updateTimer = new Timer(10*1000, new updateListener());
		updateTimer.start();
	}


	/** 
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		// Creates every widget before any layout code runs, since each GroupLayout call below
		// takes components from this list and one created later would still be null when added.
		bg_DatabaseMode = new javax.swing.ButtonGroup();
		jPanel1 = new JPanel();
		jLabel4 = new javax.swing.JLabel();
		tf_timeout = new javax.swing.JTextField();
		jLabel5 = new javax.swing.JLabel();
		jPanel3 = new javax.swing.JPanel();
		cb_useIDCards = new javax.swing.JCheckBox();
		jLabel9 = new javax.swing.JLabel();
		jLabel10 = new javax.swing.JLabel();
		tf_minDigits = new javax.swing.JTextField();
		tf_maxDigits = new javax.swing.JTextField();
		cb_usePhotos = new javax.swing.JCheckBox();
		jPanel4 = new javax.swing.JPanel();
		cb_enforceRange = new javax.swing.JCheckBox();
		jLabel11 = new javax.swing.JLabel();
		jLabel12 = new javax.swing.JLabel();
		tf_enforceBegin = new javax.swing.JTextField();
		tf_enforceEnd = new javax.swing.JTextField();
		cb_browseOnly = new javax.swing.JCheckBox();
		jPanel11 = new javax.swing.JPanel();
		cb_usePaidSystem = new javax.swing.JCheckBox();
		jLabel30 = new javax.swing.JLabel();
		tf_costToSing = new javax.swing.JTextField();
		cb_usePincodes = new javax.swing.JCheckBox();
		cb_enableDebug = new javax.swing.JCheckBox();
		cb_AutoAuthIDCards = new JCheckBox();
		jLabel24 = new JLabel();
		tf_newAutoAuthAccountCredit = new JTextField();
		jPanel2 = new JPanel();
		jPanel5 = new JPanel();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		cb_kiosk1EnableDBV = new JCheckBox();
		jl_ipAddress1 = new JLabel();
		jl_lastQuery1 = new JLabel();
		jl_registered1 = new JLabel();
		jLabel19 = new JLabel();
		tf_kiosk1DBVPort = new JTextField();
		jLabel40 = new JLabel();
		jLabel6 = new JLabel();
		jl_version1 = new JLabel();
		jl_upTime1 = new JLabel();
		jPanel6 = new JPanel();
		cb_kiosk2EnableDBV = new JCheckBox();
		jLabel16 = new JLabel();
		jLabel17 = new JLabel();
		jLabel18 = new JLabel();
		jl_ipAddress2 = new JLabel();
		jl_lastQuery2 = new JLabel();
		jl_registered2 = new JLabel();
		tf_kiosk2DBVPort = new JTextField();
		jLabel38 = new JLabel();
		jLabel7 = new JLabel();
		jLabel8 = new JLabel();
		jl_upTime2 = new JLabel();
		jl_version2 = new JLabel();
		jPanel7 = new JPanel();
		cb_kiosk3EnableDBV = new JCheckBox();
		jLabel26 = new JLabel();
		jl_ipAddress3 = new JLabel();
		jLabel28 = new JLabel();
		jLabel29 = new JLabel();
		jl_lastQuery3 = new JLabel();
		jl_registered3 = new JLabel();
		jLabel21 = new JLabel();
		tf_kiosk3DBVPort = new JTextField();
		jLabel39 = new JLabel();
		jLabel14 = new JLabel();
		jl_upTime3 = new JLabel();
		jl_version3 = new JLabel();
		jLabel13 = new JLabel();
		jPanel12 = new JPanel();
		cb_kiosk4EnableDBV = new JCheckBox();
		jLabel34 = new JLabel();
		jl_ipAddress4 = new JLabel();
		jLabel35 = new JLabel();
		jLabel36 = new JLabel();
		jl_lastQuery4 = new JLabel();
		jl_registered4 = new JLabel();
		jLabel37 = new JLabel();
		tf_kiosk4DBVPort = new JTextField();
		jLabel20 = new JLabel();
		jLabel15 = new JLabel();
		jLabel22 = new JLabel();
		jl_version4 = new JLabel();
		jl_upTime4 = new JLabel();
		jPanel8 = new JPanel();
		jPanel9 = new JPanel();
		rb_PartyMode = new javax.swing.JRadioButton();
		jLabel27 = new JLabel();
		jPanel10 = new JPanel();
		rb_DatabaseMode = new javax.swing.JRadioButton();
		jLabel23 = new JLabel();

		// Passing null to setMaximumSize clears any fixed maximum, so the panel reports the size
		// computed by its UI and layout instead.
		setAutoscrolls(true);
		setMaximumSize(null);
		
		// The Kiosk Options box holds the timeout, debug and browse-only row, the
		// auto-authorization row, and the paid, ID-card and range sub-panels.
		jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED), "Kiosk Options"));

		jLabel4.setText("Inactivity Timeout:");
		jLabel4.setToolTipText("Timer to reset kiosk due to inactivity. 0 = never reset.");

		tf_timeout.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		// The centred value 30 is only a placeholder; loadPreferences overwrites it with the saved
		// TIMEOUT when the file has one.
		tf_timeout.setText("30");

		jLabel5.setText("secs");

		jPanel3.setBorder(BorderFactory.createTitledBorder("ID Cards & Photos"));
		
		cb_useIDCards.setText("Use ID Cards:");
		cb_useIDCards.setToolTipText("Customers must use a barcoded ID card in order to queue up songs");
		// 11 and 10 are SwingConstants.TRAILING and LEADING, so the text is drawn before the box
		// and the pair aligns to the trailing edge, like the other labelled check boxes in this
		// section.
		cb_useIDCards.setHorizontalAlignment(11);
		cb_useIDCards.setHorizontalTextPosition(10);

		jLabel9.setText("Min card digits:");

		jLabel10.setText("Max card digits:");

		// Default digit limits 0 and 99, used only until load fills the fields from the file.
		tf_minDigits.setText("0");

		tf_maxDigits.setText("99");

		cb_usePhotos.setText("Use Photos:");
		cb_usePhotos.setToolTipText("Require customers to take a photo when setting up a new account");
		cb_usePhotos.setHorizontalTextPosition(10);
		
		// MigLayout with insets of 4 and two columns, the first right-aligned for labels and the
		// second left-aligned for fields; 'wrap 2' starts a new row after every second cell, 'span
		// 2' lets a check box fill a whole row, and 'w 40!' fixes a field at 40 pixels.
		jPanel3.setLayout(new MigLayout("insets 4, wrap 2", "[right][left]"));
		jPanel3.add(cb_useIDCards, "span 2");
		jPanel3.add(jLabel9);
		jPanel3.add(tf_minDigits, "w 40!");
		jPanel3.add(jLabel10);
		jPanel3.add(tf_maxDigits, "w 40!");
		jPanel3.add(cb_usePhotos, "span 2");

		jPanel4.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));

		cb_enforceRange.setToolTipText("Control the range of ID cards that are to be considered valid.. ie 1000-9999 or 10000 - 10999 etc.");
		cb_enforceRange.setHorizontalAlignment(11);
		cb_enforceRange.setHorizontalTextPosition(10);
		// setLabel sets the same button text as setText; with the text position set above, the
		// words come before the box.
		cb_enforceRange.setLabel("Enforce range:");

		jLabel11.setText("Begin:");

		jLabel12.setText("End:");

		// Each GroupLayout needs every component placed in both its horizontal and vertical group.
		// Here the range box sits on top with the Begin and End rows below it, each field fixed at
		// 41 pixels wide.
		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
				jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel4Layout.createSequentialGroup()
						.addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
								.addGroup(jPanel4Layout.createSequentialGroup()
										.addContainerGap()
										.addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
												.addGroup(jPanel4Layout.createSequentialGroup()
														.addComponent(jLabel12)
														.addGap(18)
														.addComponent(tf_enforceEnd, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE))
												.addGroup(jPanel4Layout.createSequentialGroup()
														.addComponent(jLabel11)
														.addPreferredGap(ComponentPlacement.UNRELATED)
														.addComponent(tf_enforceBegin, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE))))
												.addComponent(cb_enforceRange))
												.addContainerGap(33, Short.MAX_VALUE))
				);
		// Rows are baseline-aligned so each label lines up with the text in its field; the closing
		// container gap prefers 16 pixels and may grow to fill the panel.
		jPanel4Layout.setVerticalGroup(
				jPanel4Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel4Layout.createSequentialGroup()
						.addComponent(cb_enforceRange)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
								.addComponent(jLabel11)
								.addComponent(tf_enforceBegin, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
										.addComponent(jLabel12)
										.addComponent(tf_enforceEnd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.addContainerGap(16, Short.MAX_VALUE))
				);

		cb_browseOnly.setText("Browse Only:");
		cb_browseOnly.setToolTipText("Allow customers to browse song library, but no song queues possible!");
		// Starts disabled and only rb_DatabaseModeActionPerformed enables it. Load's setSelected
		// calls raise no ActionEvent, so the box stays disabled after loading until one of the
		// mode buttons is clicked.
		cb_browseOnly.setEnabled(false);
		cb_browseOnly.setHorizontalAlignment(11);
		cb_browseOnly.setHorizontalTextPosition(10);

		jPanel11.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));

		cb_usePaidSystem.setText("Use Paid System:");
		cb_usePaidSystem.setToolTipText("Enforce the 'credit' system requiring customers to have sufficient credit balance to queue songs");
		cb_usePaidSystem.setHorizontalAlignment(11);
		cb_usePaidSystem.setHorizontalTextPosition(10);
		// Keeps tf_costToSing enabled only while the paid system box is ticked; the handler runs
		// on user clicks, not on load's setSelected.
		cb_usePaidSystem.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cb_usePaidSystemActionPerformed(evt);
			}
		});

		jLabel30.setText("Cost to sing: $");

		// Default '1.00' matches COST_TO_SING's initial 100 in hundredths; load overwrites the
		// text from the file.
		tf_costToSing.setText("1.00");

		cb_usePincodes.setToolTipText("Require customers to use pincodes to protect accounts");
		cb_usePincodes.setHorizontalAlignment(11);
		cb_usePincodes.setHorizontalTextPosition(10);
		// Text is set through setLabel, as for the range box.
		cb_usePincodes.setLabel("Use Pincodes:");

		GroupLayout jPanel11Layout = new GroupLayout(jPanel11);
		jPanel11.setLayout(jPanel11Layout);
		// The paid-system box sits above the cost row and the pincode box; the cost field prefers
		// 44 pixels but may stretch, and a fixed 49-pixel gap closes each row on the right.
		jPanel11Layout.setHorizontalGroup(
				jPanel11Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel11Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel11Layout.createParallelGroup(Alignment.TRAILING)
								.addComponent(cb_usePincodes)
								.addGroup(Alignment.LEADING, jPanel11Layout.createSequentialGroup()
										.addComponent(jLabel30)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(tf_costToSing, GroupLayout.DEFAULT_SIZE, 44, Short.MAX_VALUE))
										.addComponent(cb_usePaidSystem, Alignment.LEADING))
										.addGap(49))
				);
		jPanel11Layout.setVerticalGroup(
				jPanel11Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel11Layout.createSequentialGroup()
						.addComponent(cb_usePaidSystem)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(jPanel11Layout.createParallelGroup(Alignment.BASELINE)
								.addComponent(jLabel30)
								.addComponent(tf_costToSing, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(cb_usePincodes)
								.addContainerGap(12, Short.MAX_VALUE))
				);

		// Debug starts ticked, and load's fallback for a missing or short value is also true, so a
		// freshly created file records ENABLE_DEBUG as true.
		cb_enableDebug.setSelected(true);
		cb_enableDebug.setText("Enable DEBUG");
		cb_enableDebug.setHorizontalTextPosition(10);
		
		cb_AutoAuthIDCards.setText("Auto-authorize new ID cards at kiosk");
		// Unlike most boxes here, this one writes AUTO_AUTH_IDCARDS at once through its handler,
		// so other code sees the change before any save.
		cb_AutoAuthIDCards.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cb_AutoAuthIDCardsActionPerformed(e);
			}

		});
		
		jLabel24.setText("New Account Start Credit:$");
		
		// Start credit defaults to '0.00', which the save conversion turns into 0.
		tf_newAutoAuthAccountCredit.setText("0.00");
		
		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// Top row holds the timeout, debug and browse-only controls; the second row the auto-auth
		// box and its credit field fixed at 36 pixels; below them the paid, ID-card and range
		// panels sit side by side, with a 56-pixel gap on the right.
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel1Layout.createSequentialGroup()
							.addGap(10)
							.addComponent(cb_AutoAuthIDCards)
							.addGap(18)
							.addComponent(jLabel24)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(tf_newAutoAuthAccountCredit, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE))
						.addGroup(jPanel1Layout.createSequentialGroup()
							.addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING, false)
								.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
									.addComponent(jLabel4)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(tf_timeout, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(jLabel5)
									.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(cb_enableDebug))
								.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
									.addComponent(jPanel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
								.addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(cb_browseOnly))))
					.addGap(56))
		);
		// A 31-pixel gap separates the two option rows from the sub-panels, which share one row
		// and may stretch in height; jPanel3 prefers 140 pixels.
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
					.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jLabel4)
						.addComponent(tf_timeout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel5)
						.addComponent(cb_enableDebug)
						.addComponent(cb_browseOnly))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
						.addComponent(cb_AutoAuthIDCards)
						.addComponent(jLabel24)
						.addComponent(tf_newAutoAuthAccountCredit, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(31)
					.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
						.addComponent(jPanel3, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
						.addComponent(jPanel11, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addContainerGap())
		);

		// Registered Kiosks section: four etched boxes, one per kiosk, whose value labels and port
		// fields the update timer rewrites.
		jPanel2.setBorder(BorderFactory.createTitledBorder(new SoftBevelBorder(BevelBorder.RAISED), "Registered Kiosks"));
		jPanel5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Kiosk 1"));
		// The 425×87 minimum stops the enclosing GroupLayout from shrinking this box below that
		// size; kiosk 2 repeats it and adds a preferred size.
		jPanel5.setMinimumSize(new Dimension(425, 87));
		
				jLabel1.setFont(new Font("Tahoma", Font.PLAIN, 10));
				jLabel1.setText("IP Address:");
				
						jLabel2.setFont(new Font("Tahoma", Font.PLAIN, 10));
						jLabel2.setText("Version:");
						
								jLabel3.setFont(new Font("Tahoma", Font.PLAIN, 10));
								jLabel3.setText("Active:");
								
										// Each kiosk's DBV box puts its text before the box and
										// forwards clicks to a handler that writes the matching
										// enable static at once.
										cb_kiosk1EnableDBV.setFont(new Font("Tahoma", Font.PLAIN, 10));
										cb_kiosk1EnableDBV.setText("Enable DBV");
										cb_kiosk1EnableDBV.setHorizontalTextPosition(SwingConstants.LEADING);
										cb_kiosk1EnableDBV.addActionListener(new ActionListener() {
											public void actionPerformed(ActionEvent e) {
												cb_kiosk1EnableDBVActionPerformed(e);
											}
										});
										
												jl_ipAddress1.setFont(new Font("Tahoma", Font.PLAIN, 10));
												jl_ipAddress1.setText("N/A");
												
														jl_lastQuery1.setFont(new Font("Tahoma", Font.PLAIN, 10));
														jl_lastQuery1.setText("N/A");
														
																jl_registered1.setFont(new Font("Tahoma", Font.PLAIN, 10));
																jl_registered1.setText("false");
																
																		jLabel19.setFont(new Font("Tahoma", Font.PLAIN, 10));
																		// Wrapping the text in HTML tags makes Swing render
																		// it through its HTML view, which can wrap the two
																		// words inside the label's fixed 50-pixel width.
																		jLabel19.setText("<HTML>DBV PORT</HTML>");
																		
																				// The port field is read-only and starts with the
																				// text NULL; the timer replaces it with
																				// KIOSK1_DBV_PORT on every tick.
																				tf_kiosk1DBVPort.setEditable(false); //dbv port
																				tf_kiosk1DBVPort.setFont(new Font("Tahoma", Font.PLAIN, 10));
																				tf_kiosk1DBVPort.setText("NULL");
																				
																						jLabel40.setFont(new Font("Tahoma", Font.PLAIN, 10));
																						jLabel40.setText("Last Query:");
																						
																								jLabel6.setFont(new Font("Tahoma", Font.PLAIN, 10));
																								jLabel6.setText("Up time:");
																								
																										jl_version1.setFont(new Font("Tahoma", Font.PLAIN, 10));
																										jl_version1.setText("N/A");
																										
																												jl_upTime1.setFont(new Font("Tahoma", Font.PLAIN, 10));
																												jl_upTime1.setText("N/A");
																												// Columns run: Active and IP labels, their values at
																												// 40 and 81 pixels, Up time, the DBV box over the
																												// uptime value, then the port label and field over
																												// Version and its value; the Last Query row spans
																												// underneath. Vertically the second-row items are
																												// pushed down by 20-pixel gaps, so the box reads as
																												// three rows.
																												GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
																												jPanel5.setLayout(jPanel5Layout);
																												jPanel5Layout.setHorizontalGroup(
																													jPanel5Layout.createParallelGroup(Alignment.LEADING)
																														.addGroup(jPanel5Layout.createSequentialGroup()
																															.addGap(4)
																															.addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
																																.addGroup(jPanel5Layout.createSequentialGroup()
																																	.addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
																																		.addGroup(jPanel5Layout.createSequentialGroup()
																																			.addGap(20)
																																			.addComponent(jLabel3))
																																		.addComponent(jLabel1))
																																	.addGap(17)
																																	.addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
																																		.addComponent(jl_registered1, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
																																		.addComponent(jl_ipAddress1, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE))
																																	.addGap(9)
																																	.addComponent(jLabel6)
																																	.addGap(2)
																																	.addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
																																		.addComponent(jl_upTime1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
																																		.addGroup(jPanel5Layout.createSequentialGroup()
																																			.addGap(20)
																																			.addComponent(cb_kiosk1EnableDBV)))
																																	.addGap(3)
																																	.addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
																																		.addGroup(jPanel5Layout.createSequentialGroup()
																																			.addGap(20)
																																			.addComponent(jLabel19, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
																																			.addGap(10)
																																			.addComponent(tf_kiosk1DBVPort, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
																																		.addGroup(jPanel5Layout.createSequentialGroup()
																																			.addComponent(jLabel2)
																																			.addGap(3)
																																			.addComponent(jl_version1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))))
																																.addGroup(jPanel5Layout.createSequentialGroup()
																																	.addComponent(jLabel40)
																																	.addGap(17)
																																	.addComponent(jl_lastQuery1, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE))))
																													);
																												jPanel5Layout.setVerticalGroup(
																													jPanel5Layout.createParallelGroup(Alignment.LEADING)
																														.addGroup(jPanel5Layout.createSequentialGroup()
																															.addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
																																.addGroup(jPanel5Layout.createSequentialGroup()
																																	.addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																	.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																.addGroup(jPanel5Layout.createSequentialGroup()
																																	.addComponent(jl_registered1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																	.addComponent(jl_ipAddress1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																.addGroup(jPanel5Layout.createSequentialGroup()
																																	.addGap(20)
																																	.addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																.addGroup(jPanel5Layout.createSequentialGroup()
																																	.addGap(20)
																																	.addComponent(jl_upTime1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																.addComponent(cb_kiosk1EnableDBV)
																																.addGroup(jPanel5Layout.createSequentialGroup()
																																	.addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
																																		.addComponent(jLabel19, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																		.addComponent(tf_kiosk1DBVPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																																	.addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
																																		.addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																		.addComponent(jl_version1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))))
																														.addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
																															.addComponent(jLabel40, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																															.addComponent(jl_lastQuery1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
																													);
																												
																														// Kiosk 2 repeats kiosk 1's arrangement with wider
																														// value labels (50 and 90 pixels), a 43-pixel port
																														// field and a 230-pixel last query label.
																														jPanel6.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Kiosk 2"));
																														jPanel6.setMinimumSize(new Dimension(425, 87));
																														jPanel6.setPreferredSize(new Dimension(430, 108));
																														
																																cb_kiosk2EnableDBV.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																cb_kiosk2EnableDBV.setText("Enable DBV");
																																cb_kiosk2EnableDBV.setHorizontalTextPosition(SwingConstants.LEADING);
																																cb_kiosk2EnableDBV.addActionListener(new ActionListener() {
																																	public void actionPerformed(ActionEvent e) {
																																		cb_kiosk2EnableDBVActionPerformed(e);
																																	}
																																});
																																
																																		jLabel16.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																		jLabel16.setText("IP Address:");
																																		
																																				jLabel17.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																				jLabel17.setText("Active:");
																																				
																																						jLabel18.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																						jLabel18.setText("Last query:");
																																						
																																								jl_ipAddress2.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																								jl_ipAddress2.setText("N/A");
																																								
																																										jl_lastQuery2.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																										jl_lastQuery2.setText("N/A");
																																										
																																												jl_registered2.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																												jl_registered2.setText("false");
																																												
																																														tf_kiosk2DBVPort.setEditable(false); //dbv port
																																														tf_kiosk2DBVPort.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																														tf_kiosk2DBVPort.setText("NULL");
																																														
																																																jLabel38.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																jLabel38.setText("<HTML>DBV PORT</HTML>");
																																																
																																																		jLabel7.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																		jLabel7.setText("Up time:");
																																																		
																																																				jLabel8.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																				jLabel8.setText("Version:");
																																																				
																																																						jl_upTime2.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																						jl_upTime2.setText("N/A");
																																																						
																																																								jl_version2.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																								jl_version2.setText("N/A");
																																																								GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
																																																								jPanel6.setLayout(jPanel6Layout);
																																																								jPanel6Layout.setHorizontalGroup(
																																																									jPanel6Layout.createParallelGroup(Alignment.LEADING)
																																																										.addGroup(jPanel6Layout.createSequentialGroup()
																																																											.addGap(4)
																																																											.addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
																																																												.addGroup(jPanel6Layout.createSequentialGroup()
																																																													.addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
																																																														.addGroup(jPanel6Layout.createSequentialGroup()
																																																															.addGap(20)
																																																															.addComponent(jLabel17))
																																																														.addComponent(jLabel16))
																																																													.addGap(17)
																																																													.addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
																																																														.addComponent(jl_registered2, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
																																																														.addComponent(jl_ipAddress2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
																																																													.addComponent(jLabel7)
																																																													.addGap(2)
																																																													.addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
																																																														.addComponent(jl_upTime2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
																																																														.addGroup(jPanel6Layout.createSequentialGroup()
																																																															.addGap(20)
																																																															.addComponent(cb_kiosk2EnableDBV)))
																																																													.addGap(3)
																																																													.addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
																																																														.addGroup(jPanel6Layout.createSequentialGroup()
																																																															.addGap(20)
																																																															.addComponent(jLabel38, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
																																																															.addGap(10)
																																																															.addComponent(tf_kiosk2DBVPort, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE))
																																																														.addGroup(jPanel6Layout.createSequentialGroup()
																																																															.addComponent(jLabel8)
																																																															.addGap(3)
																																																															.addComponent(jl_version2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))))
																																																											.addGroup(jPanel6Layout.createSequentialGroup()
																																																												.addComponent(jLabel18)
																																																												.addGap(19)
																																																												.addComponent(jl_lastQuery2, GroupLayout.PREFERRED_SIZE, 230, GroupLayout.PREFERRED_SIZE))))
																																																								);
																																																								jPanel6Layout.setVerticalGroup(
																																																									jPanel6Layout.createParallelGroup(Alignment.LEADING)
																																																										.addGroup(jPanel6Layout.createSequentialGroup()
																																																											.addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
																																																												.addComponent(jLabel17, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
																																																												.addGroup(jPanel6Layout.createSequentialGroup()
																																																													.addGap(20)
																																																													.addComponent(jLabel16, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																												.addComponent(jl_registered2, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
																																																												.addGroup(jPanel6Layout.createSequentialGroup()
																																																													.addGap(20)
																																																													.addComponent(jl_ipAddress2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																												.addGroup(jPanel6Layout.createSequentialGroup()
																																																													.addGap(20)
																																																													.addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																												.addGroup(jPanel6Layout.createSequentialGroup()
																																																													.addGap(20)
																																																													.addComponent(jl_upTime2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																												.addComponent(cb_kiosk2EnableDBV)
																																																												.addGroup(jPanel6Layout.createSequentialGroup()
																																																													.addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
																																																														.addComponent(jLabel38, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																																														.addComponent(tf_kiosk2DBVPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																																																													.addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
																																																														.addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																																														.addComponent(jl_version2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))))
																																																										.addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
																																																											.addComponent(jLabel18, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																																											.addComponent(jl_lastQuery2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
																																																								);
																																																								
																																																										// Kiosk 3's last column overlays its items with
																																																										// leading gaps instead of placing them in sequence:
																																																										// Version at 0, the DBV PORT label at 20, the
																																																										// version value at 40 and the port field at 80
																																																										// pixels in.
																																																										jPanel7.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Kiosk 3"));
																																																										jPanel7.setPreferredSize(new Dimension(469, 108));
																																																										
																																																												cb_kiosk3EnableDBV.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																												cb_kiosk3EnableDBV.setText("Enable DBV");
																																																												cb_kiosk3EnableDBV.setHorizontalTextPosition(SwingConstants.LEADING);
																																																												cb_kiosk3EnableDBV.addActionListener(new ActionListener() {
																																																													public void actionPerformed(ActionEvent e) {
																																																														cb_kiosk3EnableDBVActionPerformed(e);
																																																													}
																																																												});
																																																												
																																																														jLabel26.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																														jLabel26.setText("IP Address:");
																																																														
																																																																jl_ipAddress3.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																jl_ipAddress3.setText("N/A");
																																																																
																																																																		jLabel28.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																		jLabel28.setText("Last query:");
																																																																		
																																																																				jLabel29.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																				jLabel29.setText("Active:");
																																																																				
																																																																						jl_lastQuery3.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																						jl_lastQuery3.setText("N/A");
																																																																						
																																																																								jl_registered3.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																								jl_registered3.setText("false");
																																																																								
																																																																										// jLabel21 keeps the default font and is placed with
																																																																										// a fixed width of 0, so it takes no horizontal
																																																																										// space; jLabel39 is the DBV PORT label that gets
																																																																										// width in this box.
																																																																										jLabel21.setText("<HTML>DBV PORT</HTML>");
																																																																										
																																																																												tf_kiosk3DBVPort.setEditable(false); //dbv port
																																																																												tf_kiosk3DBVPort.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																												tf_kiosk3DBVPort.setText("NULL");
																																																																												
																																																																														jLabel39.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																														jLabel39.setText("<HTML>DBV PORT</HTML>");
																																																																														
																																																																																jLabel14.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																jLabel14.setText("Version:");
																																																																																
																																																																																		jl_upTime3.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																		jl_upTime3.setText("N/A");
																																																																																		
																																																																																				jl_version3.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																				jl_version3.setText("N/A");
																																																																																				
																																																																																						jLabel13.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																						jLabel13.setText("Up time:");
																																																																																						GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
																																																																																						jPanel7.setLayout(jPanel7Layout);
																																																																																						jPanel7Layout.setHorizontalGroup(
																																																																																							jPanel7Layout.createParallelGroup(Alignment.LEADING)
																																																																																								.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																									.addGap(4)
																																																																																									.addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
																																																																																										.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																											.addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
																																																																																												.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																													.addGap(20)
																																																																																													.addComponent(jLabel29))
																																																																																												.addComponent(jLabel26))
																																																																																											.addGap(17)
																																																																																											.addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
																																																																																												.addComponent(jl_registered3, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
																																																																																												.addComponent(jl_ipAddress3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
																																																																																											.addComponent(jLabel13)
																																																																																											.addGap(2)
																																																																																											.addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
																																																																																												.addComponent(jl_upTime3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
																																																																																												.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																													.addGap(20)
																																																																																													.addComponent(cb_kiosk3EnableDBV)))
																																																																																											.addGap(3)
																																																																																											.addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
																																																																																												.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																													.addGap(80)
																																																																																													.addComponent(tf_kiosk3DBVPort, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE))
																																																																																												.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																													.addGap(20)
																																																																																													.addComponent(jLabel39, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
																																																																																												.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																													.addGap(40)
																																																																																													.addComponent(jl_version3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
																																																																																												.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																													.addGap(31)
																																																																																													.addComponent(jLabel21, GroupLayout.PREFERRED_SIZE, 0, GroupLayout.PREFERRED_SIZE))
																																																																																												.addComponent(jLabel14)))
																																																																																								.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																									.addComponent(jLabel28)
																																																																																									.addGap(19)
																																																																																									.addComponent(jl_lastQuery3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))))
																																																																																						);
																																																																																						jPanel7Layout.setVerticalGroup(
																																																																																							jPanel7Layout.createParallelGroup(Alignment.LEADING)
																																																																																								.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																									.addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
																																																																																										.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																											.addComponent(jLabel29, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																																																																											.addComponent(jLabel26, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																																																										.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																											.addComponent(jl_registered3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																																																																											.addComponent(jl_ipAddress3, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
																																																																																										.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																											.addGap(20)
																																																																																											.addComponent(jLabel13, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																																																										.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																											.addGap(20)
																																																																																											.addComponent(jl_upTime3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																																																										.addComponent(cb_kiosk3EnableDBV)
																																																																																										.addComponent(tf_kiosk3DBVPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																																																																																										.addComponent(jLabel39, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																																																																																										.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																											.addGap(20)
																																																																																											.addComponent(jl_version3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																																																										.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																											.addGap(10)
																																																																																											.addComponent(jLabel21, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																																																																																										.addGroup(jPanel7Layout.createSequentialGroup()
																																																																																											.addGap(20)
																																																																																											.addComponent(jLabel14, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
																																																																																									.addGroup(jPanel7Layout.createParallelGroup(Alignment.LEADING)
																																																																																										.addComponent(jLabel28, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																																																																										.addComponent(jl_lastQuery3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
																																																																																						);
																																																																																						
																																																																																								// Kiosk 4 follows kiosk 3's overlaid last column,
																																																																																								// with 70-pixel Active and IP values, a 20-pixel gap
																																																																																								// before Up time and a 71-pixel last query label;
																																																																																								// jLabel37 is likewise laid out at width 0.
																																																																																								jPanel12.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Kiosk 4"));
																																																																																								jPanel12.setPreferredSize(new Dimension(469, 108));
																																																																																								
																																																																																										cb_kiosk4EnableDBV.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																										cb_kiosk4EnableDBV.setText("Enable DBV");
																																																																																										cb_kiosk4EnableDBV.setHorizontalTextPosition(SwingConstants.LEADING);
																																																																																										cb_kiosk4EnableDBV.addActionListener(new ActionListener() {
																																																																																											public void actionPerformed(ActionEvent e) {
																																																																																												cb_kiosk4EnableDBVActionPerformed(e);
																																																																																											}
																																																																																										});
																																																																																										
																																																																																												jLabel34.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																												jLabel34.setText("IP Address:");
																																																																																												
																																																																																														jl_ipAddress4.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																														jl_ipAddress4.setText("N/A");
																																																																																														
																																																																																																jLabel35.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																																jLabel35.setText("Last query:");
																																																																																																
																																																																																																		jLabel36.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																																		jLabel36.setText("Active:");
																																																																																																		
																																																																																																				jl_lastQuery4.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																																				jl_lastQuery4.setText("N/A");
																																																																																																				
																																																																																																						jl_registered4.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																																						jl_registered4.setText("false");
																																																																																																						
																																																																																																								jLabel37.setText("<HTML>DBV PORT</HTML>");
																																																																																																								
																																																																																																										tf_kiosk4DBVPort.setEditable(false); //dbv port
																																																																																																										tf_kiosk4DBVPort.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																																										tf_kiosk4DBVPort.setText("NULL");
																																																																																																										
																																																																																																												jLabel20.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																																												jLabel20.setText("<HTML>DBV PORT</HTML>");
																																																																																																												
																																																																																																														jLabel15.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																																														jLabel15.setText("Version:");
																																																																																																														
																																																																																																																jLabel22.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																																																jLabel22.setText("Up time:");
																																																																																																																
																																																																																																																		jl_version4.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																																																		jl_version4.setText("N/A");
																																																																																																																		
																																																																																																																				jl_upTime4.setFont(new Font("Tahoma", Font.PLAIN, 10));
																																																																																																																				jl_upTime4.setText("N/A");
																																																																																																																				GroupLayout jPanel12Layout = new GroupLayout(jPanel12);
																																																																																																																				jPanel12.setLayout(jPanel12Layout);
																																																																																																																				jPanel12Layout.setHorizontalGroup(
																																																																																																																					jPanel12Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																						.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																							.addGap(4)
																																																																																																																							.addGroup(jPanel12Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																								.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																									.addGroup(jPanel12Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																										.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																											.addGap(20)
																																																																																																																											.addComponent(jLabel36))
																																																																																																																										.addComponent(jLabel34))
																																																																																																																									.addGap(17)
																																																																																																																									.addGroup(jPanel12Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																										.addComponent(jl_registered4, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
																																																																																																																										.addComponent(jl_ipAddress4, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
																																																																																																																									.addGap(20)
																																																																																																																									.addComponent(jLabel22)
																																																																																																																									.addGap(2)
																																																																																																																									.addGroup(jPanel12Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																										.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																											.addGap(20)
																																																																																																																											.addComponent(cb_kiosk4EnableDBV))
																																																																																																																										.addComponent(jl_upTime4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
																																																																																																																									.addGap(3)
																																																																																																																									.addGroup(jPanel12Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																										.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																											.addGap(80)
																																																																																																																											.addComponent(tf_kiosk4DBVPort, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE))
																																																																																																																										.addComponent(jLabel15)
																																																																																																																										.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																											.addGap(20)
																																																																																																																											.addComponent(jLabel20, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
																																																																																																																										.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																											.addGap(40)
																																																																																																																											.addComponent(jl_version4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
																																																																																																																										.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																											.addGap(25)
																																																																																																																											.addComponent(jLabel37, GroupLayout.PREFERRED_SIZE, 0, GroupLayout.PREFERRED_SIZE))))
																																																																																																																							.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																								.addComponent(jLabel35)
																																																																																																																								.addGap(19)
																																																																																																																								.addComponent(jl_lastQuery4, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE))))
																																																																																																																				);
																																																																																																																				jPanel12Layout.setVerticalGroup(
																																																																																																																					jPanel12Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																						.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																							.addGroup(jPanel12Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																								.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																									.addComponent(jLabel36, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																																																																																																									.addComponent(jLabel34, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																																																																																								.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																									.addComponent(jl_registered4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																																																																																																									.addComponent(jl_ipAddress4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																																																																																								.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																									.addGap(20)
																																																																																																																									.addComponent(jLabel22, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																																																																																								.addComponent(cb_kiosk4EnableDBV)
																																																																																																																								.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																									.addGap(20)
																																																																																																																									.addComponent(jl_upTime4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																																																																																								.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																									.addComponent(tf_kiosk4DBVPort, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																																																																																																									.addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																																																																																								.addComponent(jLabel20, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																																																																																																								.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																									.addGap(20)
																																																																																																																									.addComponent(jl_version4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
																																																																																																																								.addGroup(jPanel12Layout.createSequentialGroup()
																																																																																																																									.addGap(10)
																																																																																																																									.addComponent(jLabel37, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
																																																																																																																							.addGroup(jPanel12Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																								.addComponent(jLabel35, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																																																																																																																								.addComponent(jl_lastQuery4, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
																																																																																																																				);
																																																																																																																				
																																																																																																																						// Stacks the four kiosk boxes; each prefers 499
																																																																																																																						// pixels wide and may stretch, with default
																																																																																																																						// container gaps at both sides and related gaps
																																																																																																																						// between them vertically.
																																																																																																																						GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
																																																																																																																						jPanel2.setLayout(jPanel2Layout);
																																																																																																																						jPanel2Layout.setHorizontalGroup(
																																																																																																																							jPanel2Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																								.addGroup(jPanel2Layout.createSequentialGroup()
																																																																																																																									.addContainerGap()
																																																																																																																									.addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																										.addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE)
																																																																																																																										.addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE)
																																																																																																																										.addComponent(jPanel7, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE)
																																																																																																																										.addComponent(jPanel12, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE))
																																																																																																																									.addContainerGap())
																																																																																																																						);
																																																																																																																						jPanel2Layout.setVerticalGroup(
																																																																																																																							jPanel2Layout.createParallelGroup(Alignment.LEADING)
																																																																																																																								.addGroup(jPanel2Layout.createSequentialGroup()
																																																																																																																									.addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																																																																																																																									.addPreferredGap(ComponentPlacement.RELATED)
																																																																																																																									.addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																																																																																																																									.addPreferredGap(ComponentPlacement.RELATED)
																																																																																																																									.addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																																																																																																																									.addPreferredGap(ComponentPlacement.RELATED)
																																																																																																																									.addComponent(jPanel12, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																																																																																																																									.addGap(4))
																																																																																																																						);
		// Database Mode section: two bevelled sub-panels, each a radio button above an HTML
		// description that wraps inside its width.
		jPanel8.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), "Database Mode"));
		jPanel9.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
		// Both radio buttons join bg_DatabaseMode, so selecting one deselects the other; the group
		// also ignores a request to deselect its selected button, which shapes what load can show.
		bg_DatabaseMode.add(rb_PartyMode);
		rb_PartyMode.setText("Party Mode");
		rb_PartyMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rb_PartyModeActionPerformed(e);
			}
		});
		
		jLabel27.setText("<html>Party mode requires no account creation for singers, but keeps no history, etc.");
		
		GroupLayout jPanel9Layout = new GroupLayout(jPanel9);
		jPanel9.setLayout(jPanel9Layout);
		jPanel9Layout.setHorizontalGroup(
			jPanel9Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel9Layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanel9Layout.createParallelGroup(Alignment.LEADING)
						.addComponent(rb_PartyMode)
						.addComponent(jLabel27, GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE))
					.addContainerGap())
		);
		jPanel9Layout.setVerticalGroup(
			jPanel9Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel9Layout.createSequentialGroup()
					.addComponent(rb_PartyMode)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jLabel27, GroupLayout.DEFAULT_SIZE, 54, Short.MAX_VALUE)
					.addGap(32))
		);
		
				jPanel10.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
				bg_DatabaseMode.add(rb_DatabaseMode);
				// Database Mode starts selected, so a save made before any load records
				// DATABASE_MODE as true and PARTY_MODE as false.
				rb_DatabaseMode.setSelected(true);
				rb_DatabaseMode.setText("Database Mode");
				rb_DatabaseMode.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						rb_DatabaseModeActionPerformed(e);
					}
				});
				jLabel23.setText("<html>Database mode requires account creation for each new singer, but allows for histories, favorites, song swap/deletes from kiosk&mobile, etc.");
				GroupLayout jPanel10Layout = new GroupLayout(jPanel10);
				jPanel10.setLayout(jPanel10Layout);
				jPanel10Layout.setHorizontalGroup(
					jPanel10Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel10Layout.createSequentialGroup()
							.addContainerGap()
							.addGroup(jPanel10Layout.createParallelGroup(Alignment.LEADING)
								.addComponent(jLabel23, GroupLayout.PREFERRED_SIZE, 173, GroupLayout.PREFERRED_SIZE)
								.addComponent(rb_DatabaseMode))
							.addContainerGap(21, Short.MAX_VALUE))
				);
				jPanel10Layout.setVerticalGroup(
					jPanel10Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel10Layout.createSequentialGroup()
							.addComponent(rb_DatabaseMode)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jLabel23, GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE)
							.addContainerGap())
				);
				GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
				jPanel8.setLayout(jPanel8Layout);
				// The Database and Party sub-panels sit side by side at their preferred widths,
				// followed by a stretchable gap that prefers 91 pixels.
				jPanel8Layout.setHorizontalGroup(
					jPanel8Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel8Layout.createSequentialGroup()
							.addContainerGap()
							.addComponent(jPanel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jPanel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addContainerGap(91, Short.MAX_VALUE))
				);
				jPanel8Layout.setVerticalGroup(
					jPanel8Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel8Layout.createSequentialGroup()
							.addGroup(jPanel8Layout.createParallelGroup(Alignment.LEADING)
								.addComponent(jPanel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jPanel9, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
							.addContainerGap())
				);

		
		
		// The three sections go into one inner panel that becomes the scroll pane's view: mode box
		// on top, options in the middle, the kiosk list last, each at its preferred height with
		// 4-pixel margins top and bottom.
		JPanel innerPanel = new JPanel();
		GroupLayout layout = new GroupLayout(innerPanel);
		innerPanel.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(Alignment.TRAILING)
						.addComponent(jPanel8, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jPanel1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 533, Short.MAX_VALUE)
						.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, 533, Short.MAX_VALUE))
					.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addGap(4)
					.addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(4))
		);
		
		innerPanel.setAlignmentY(TOP_ALIGNMENT);
		
		// Vertical scrolling only; JPanel does not track the viewport width, so content wider than
		// the view is clipped rather than scrolled sideways.
		JScrollPane scrollPane = new JScrollPane(innerPanel, 
		                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
		                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		// A 16-pixel unit increment makes wheel and arrow steps move a useful distance instead of
		// the default single pixel.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.getViewport().setAlignmentY(TOP_ALIGNMENT);
		
		// BorderLayout CENTER lets the scroll pane take the whole panel, replacing the FlowLayout
		// a JPanel starts with.
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Re-enables the controls Party Mode disabled and ticks Use ID Cards. It does not re-tick the
	 * paid or pincode boxes Party Mode cleared, and it does not touch tf_costToSing, whose enabled
	 * state follows only the paid box handler.
	 */
	private void rb_DatabaseModeActionPerformed(ActionEvent evt) {

		cb_useIDCards.setEnabled(true);
		cb_useIDCards.setSelected(true);
		cb_enforceRange.setEnabled(true);
		cb_usePaidSystem.setEnabled(true);		
		cb_usePincodes.setEnabled(true);
		cb_usePhotos.setEnabled(true);
		cb_browseOnly.setEnabled(true);
		tf_enforceBegin.setEnabled(true);
		tf_enforceEnd.setEnabled(true);
		tf_maxDigits.setEnabled(true);
		tf_minDigits.setEnabled(true);
	}

	/**
	 * Disables the account-related controls and clears ID cards, paid system and pincodes. Enforce
	 * range, photos and browse-only are disabled but keep their ticks, and savePreferences reads
	 * isSelected whatever the enabled state, so a ticked range or photo setting is still saved as
	 * true in Party Mode. The auto-auth box and the cost and credit fields are left as they are.
	 */
	private void rb_PartyModeActionPerformed(ActionEvent evt) {

		cb_useIDCards.setEnabled(false);
		cb_useIDCards.setSelected(false);
		cb_enforceRange.setEnabled(false);
		cb_usePaidSystem.setEnabled(false);
		cb_usePaidSystem.setSelected(false);
		cb_usePincodes.setEnabled(false);
		cb_usePincodes.setSelected(false);
		cb_browseOnly.setEnabled(false);
		cb_usePhotos.setEnabled(false);
		tf_enforceBegin.setEnabled(false);
		tf_enforceEnd.setEnabled(false);
		tf_maxDigits.setEnabled(false);
		tf_minDigits.setEnabled(false);
	}

	/**
	 * Enables the cost field only while the paid box is ticked. Load fires no ActionEvent, so
	 * after loading the field stays enabled whatever the saved setting until the box is clicked.
	 */
	private void cb_usePaidSystemActionPerformed(ActionEvent evt) {                                                      

		tf_costToSing.setEnabled(cb_usePaidSystem.isSelected());
	}  
	
	/**
	 * Writes the static at once so the switch takes effect before any save; the kiosk 2 and 3
	 * handlers below do the same for their own boxes.
	 */
	private void cb_kiosk1EnableDBVActionPerformed(ActionEvent evt) {
		KIOSK1_ENABLE_DBV = cb_kiosk1EnableDBV.isSelected();
	}
	
	private void cb_kiosk2EnableDBVActionPerformed(ActionEvent evt) {
		KIOSK2_ENABLE_DBV = cb_kiosk2EnableDBV.isSelected();
	}
	
	private void cb_kiosk3EnableDBVActionPerformed(ActionEvent evt) {
		KIOSK3_ENABLE_DBV = cb_kiosk3EnableDBV.isSelected();
	}
	
	/**
	 * Kiosk 4's flag reaches the file only through this handler or through load, since
	 * savePreferences does not re-read cb_kiosk4EnableDBV.
	 */
	private void cb_kiosk4EnableDBVActionPerformed(ActionEvent evt) {
		KIOSK4_ENABLE_DBV = cb_kiosk4EnableDBV.isSelected();
	}
	
	/**
	 * Same immediate update as the DBV handlers; savePreferences writes AUTO_AUTH_IDCARDS to the
	 * file but does not re-read this box.
	 */
	private void cb_AutoAuthIDCardsActionPerformed(ActionEvent evt) {
		AUTO_AUTH_IDCARDS = cb_AutoAuthIDCards.isSelected();
	}
	
	/**
	 * Copies the form into the statics, then writes all of them to KioskConfigPane.properties. The
	 * statics change even when the write fails. It runs from closeDown and from load when the file
	 * is empty or unreadable, and it reads every field whether or not it is enabled.
	 */
	public void savePreferences() {

		USE_ID_CARDS         = cb_useIDCards.isSelected();
		USE_PAID_SYSTEM      = cb_usePaidSystem.isSelected();

		String s = tf_minDigits.getText();				

		// Plain integer fields follow a parse-or-0 rule: text Integer.parseInt rejects is replaced
		// by '0' before parsing. For example ' 8' with a leading space saves as 0, while '-8'
		// saves as -8.
		if (!validateNumber(s))	s = "0";
		MIN_ID_CARD_DIGITS   = safeParseInt(s);

		s = tf_maxDigits.getText();				
		
		if (!validateNumber(s)) s = "0";
		MAX_ID_CARD_DIGITS   = safeParseInt(s);

		ENFORCE_RANGE        = cb_enforceRange.isSelected();

		s = tf_enforceBegin.getText();				

		if (!validateNumber(s)) s = "0";
		ENFORCE_BEGIN        = safeParseInt(s);

		s = tf_enforceEnd.getText();				

		if (!validateNumber(s)) s = "0";
		ENFORCE_END          = safeParseInt(s);

		s = tf_timeout.getText();				

		if (!validateNumber(s)) s = "0";
		TIMEOUT              = safeParseInt(s);

		s = tf_costToSing.getText();

		// Turns a decimal money entry into an int of hundredths: pad or cut the text to exactly
		// two places after the last dot, then strip every non-digit. '2' becomes '200' then 200;
		// '1.5' becomes '1.50' then 150; '3.' becomes '3.00' then 300; '$1,000' has no dot,
		// becomes '$1,00000', then 100000.
		if (s != null) {
			if (!s.contains(".")) {
				// With no dot, two zeros are appended; an empty field becomes '00', which parses
				// to 0.
				s = s + "00";
			} else if (s.contains(".")) {
				// Digits after the last dot equal length minus 1 minus the dot's index: for
				// '1.234' that is 5 − 1 − 1 = 3, so substring(0, 4) keeps '1.23', saved as 123.
				if (s.length() - 1 - s.lastIndexOf(".") > 2) {
					String t = s.substring(0, s.lastIndexOf(".") + 3);
					s = t;
				} else if (s.length() - 1 - s.lastIndexOf(".") == 1) {
					s = s + "0";
				} else if (s.length() - 1 - s.lastIndexOf(".") == 0) {
					s = s + "00";
				}
			}
		}
		// Removing non-digits also removes any dots and a leading minus, so '1.2.3' (padded to
		// '1.2.30') saves as 1230 and '-1.00' saves as 100.
		s = s.replaceAll("\\D", "");

		// A digit string beyond the int range fails validation and saves as 0: '30000000.00'
		// becomes 3000000000, which is above 2147483647.
		if (!validateNumber(s)) s = "0";
		COST_TO_SING = safeParseInt(s);
		
		// Start credit uses the same hundredths conversion as the cost, including the same
		// padding, truncation and digit stripping.
		s = tf_newAutoAuthAccountCredit.getText();
		
		if (s != null) {
			if (!s.contains(".")) {
				s = s + "00";
			} else if (s.contains(".")) {
				if (s.length() - 1 - s.lastIndexOf(".") > 2) {
					String t = s.substring(0, s.lastIndexOf(".") + 3);
					s = t;
				} else if (s.length() - 1 - s.lastIndexOf(".") == 1) {
					s = s + "0";
				} else if (s.length() - 1 - s.lastIndexOf(".") == 0) {
					s = s + "00";
				}
			}
		}
		s = s.replaceAll("\\D", "");

		if (!validateNumber(s)) s = "0";
		AUTO_AUTH_ACCOUNT_CREDIT = safeParseInt(s);

		// Plain boolean copies; the two mode flags come from radio buttons in one group.
		BROWSE_ONLY          = cb_browseOnly.isSelected();
		USE_PINCODES         = cb_usePincodes.isSelected();
		PARTY_MODE           = rb_PartyMode.isSelected();
		DATABASE_MODE        = rb_DatabaseMode.isSelected();
		
		ENABLE_DEBUG         =cb_enableDebug.isSelected();
		USE_PHOTOS = cb_usePhotos.isSelected();
		// Kiosks 1 to 3 are re-read from their boxes here; KIOSK4_ENABLE_DBV and AUTO_AUTH_IDCARDS
		// are saved as their handlers or load last left them.
		KIOSK1_ENABLE_DBV = cb_kiosk1EnableDBV.isSelected();
		KIOSK2_ENABLE_DBV = cb_kiosk2EnableDBV.isSelected();
		KIOSK3_ENABLE_DBV = cb_kiosk3EnableDBV.isSelected();
		
		//string properties
		Properties prop = new Properties();
		
		// Booleans are written as 'true' or 'false' and ints in decimal; load reads them back with
		// equalsIgnoreCase and safeParseInt. Properties is a Hashtable and rejects a null value
		// with NullPointerException, so every value passed in this block must be non-null.
		prop.setProperty("USE_ID_CARDS", String.valueOf(USE_ID_CARDS));
		prop.setProperty("USE_PAID_SYSTEM", String.valueOf(USE_PAID_SYSTEM));
		prop.setProperty("MIN_ID_CARD_DIGITS", Integer.toString(MIN_ID_CARD_DIGITS));
		prop.setProperty("MAX_ID_CARD_DIGITS", Integer.toString(MAX_ID_CARD_DIGITS));
		prop.setProperty("ENFORCE_RANGE", String.valueOf(ENFORCE_RANGE));
		prop.setProperty("ENFORCE_BEGIN", Integer.toString(ENFORCE_BEGIN));
		prop.setProperty("ENFORCE_END", Integer.toString(ENFORCE_END));
		prop.setProperty("TIMEOUT", Integer.toString(TIMEOUT));
		prop.setProperty("BROWSE_ONLY", String.valueOf(BROWSE_ONLY));
		prop.setProperty("USE_PINCODES", String.valueOf(USE_PINCODES));
		prop.setProperty("PARTY_MODE", String.valueOf(PARTY_MODE));
		prop.setProperty("DATABASE_MODE", String.valueOf(DATABASE_MODE));
		// The last addresses are written back exactly as held; this panel has no field for them.
		prop.setProperty("KIOSK1_LAST_IP_ADDRESS", KIOSK1_LAST_IP_ADDRESS);
		prop.setProperty("KIOSK2_LAST_IP_ADDRESS", KIOSK2_LAST_IP_ADDRESS);
		prop.setProperty("KIOSK3_LAST_IP_ADDRESS", KIOSK3_LAST_IP_ADDRESS);
		prop.setProperty("KIOSK4_LAST_IP_ADDRESS", KIOSK4_LAST_IP_ADDRESS);
		prop.setProperty("KIOSK1_ENABLE_DBV", String.valueOf(KIOSK1_ENABLE_DBV));
		prop.setProperty("KIOSK2_ENABLE_DBV", String.valueOf(KIOSK2_ENABLE_DBV));
		prop.setProperty("KIOSK3_ENABLE_DBV", String.valueOf(KIOSK3_ENABLE_DBV));
		prop.setProperty("KIOSK4_ENABLE_DBV", String.valueOf(KIOSK4_ENABLE_DBV));
		// Cost and start credit are written as hundredths, so a cost of 1.00 appears in the file
		// as 100.
		prop.setProperty("COST_TO_SING", Integer.toString(COST_TO_SING));	
		prop.setProperty("ENABLE_DEBUG", String.valueOf(ENABLE_DEBUG));
		prop.setProperty("USE_PHOTOS", String.valueOf(USE_PHOTOS));
		prop.setProperty("AUTO_AUTH_IDCARDS", String.valueOf(AUTO_AUTH_IDCARDS));
		prop.setProperty("AUTO_AUTH_ACCOUNT_CREDIT", Integer.toString(AUTO_AUTH_ACCOUNT_CREDIT));
				
		try {
			// The directory comes from Main.appFile; mkdirs creates any missing parents and simply
			// returns false when the directory already exists.
			File filePath = Main.appFile("data/config/gui");
			filePath.mkdirs();  //ensure directory exists
			
			// store writes each entry as key=value after a date comment line, even though no
			// header text is given; opening a FileOutputStream this way replaces the whole file.
			prop.store(new FileOutputStream(filePath + "/KioskConfigPane.properties"), null);
		} catch (IOException ex) {
			
			// A failed write is only printed; the statics already hold the new values, so the
			// running program uses them even though the file does not.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads the properties file into statics and widgets together. A missing file raises
	 * FileNotFoundException, an IOException, and the catch then saves to create it; an empty file
	 * also triggers a save, without going through the catch. A missing key in the first boolean
	 * block makes getProperty return null and equalsIgnoreCase throw NullPointerException, which
	 * shows the corrupt-file dialog and stops.
	 */
	private void loadPreferences() {
	      
		Properties prop = new Properties();
		    
		try {
	            //getting the user property file from config directory
	    	prop.load(new FileInputStream(Main.appFile("data/config/gui/KioskConfigPane.properties").getAbsolutePath()));
	    	
	    	// An existing file with no entries is treated as new: the widget defaults are saved
	    	// and the rest of the load is skipped.
	    	if (prop.isEmpty()) {
	    		savePreferences();
	    		// wasEmpty is set after the save here, the reverse of the IOException branch, so
	    		// code reading it during savePreferences sees different values in the two cases.
	    		wasEmpty =true;
	    		return;
	    	}
	    	
	    	// Each line assigns the static inside the setter call, so static and widget get the
	    	// same value; equalsIgnoreCase accepts 'TRUE' as well as 'true', and any other text,
	    	// such as 'yes', counts as false.
	    	cb_useIDCards.setSelected(USE_ID_CARDS = prop.getProperty("USE_ID_CARDS").equalsIgnoreCase("true"));
	    	cb_usePaidSystem.setSelected(USE_PAID_SYSTEM = prop.getProperty("USE_PAID_SYSTEM").equalsIgnoreCase("true"));
	    	// Numeric keys go through safeParseInt, so a missing key or bad text yields 0 and the
	    	// field shows '0' instead of raising an exception.
	    	tf_minDigits.setText(Integer.toString(MIN_ID_CARD_DIGITS = safeParseInt(prop.getProperty("MIN_ID_CARD_DIGITS"))));
	    	tf_maxDigits.setText(Integer.toString(MAX_ID_CARD_DIGITS = safeParseInt(prop.getProperty("MAX_ID_CARD_DIGITS"))));
	    	cb_enforceRange.setSelected(ENFORCE_RANGE = prop.getProperty("ENFORCE_RANGE").equalsIgnoreCase("true"));
	    	tf_enforceBegin.setText(Integer.toString(ENFORCE_BEGIN = safeParseInt(prop.getProperty("ENFORCE_BEGIN"))));
	    	tf_enforceEnd.setText(Integer.toString(ENFORCE_END = safeParseInt(prop.getProperty("ENFORCE_END"))));
	    	tf_timeout.setText(Integer.toString(TIMEOUT = safeParseInt(prop.getProperty("TIMEOUT"))));
	    	cb_browseOnly.setSelected(BROWSE_ONLY = prop.getProperty("BROWSE_ONLY").equalsIgnoreCase("true"));
	    	cb_usePincodes.setSelected(USE_PINCODES = prop.getProperty("USE_PINCODES").equalsIgnoreCase("true"));
	    	// The group ignores setSelected(false) on its selected button: PARTY true with
	    	// DATABASE false leaves Party selected, both false leaves Database (its initial
	    	// choice) selected, and both true ends with Database selected. The statics still take
	    	// the raw file values, and no ActionEvent fires, so the enable rules of the mode
	    	// handlers are not applied.
	    	rb_PartyMode.setSelected(PARTY_MODE = prop.getProperty("PARTY_MODE").equalsIgnoreCase("true"));
	    	rb_DatabaseMode.setSelected(DATABASE_MODE = prop.getProperty("DATABASE_MODE").equalsIgnoreCase("true"));
	    	// These take the stored text as is; a missing key gives null rather than the
	    	// empty-string initial value.
	    	KIOSK1_LAST_IP_ADDRESS = prop.getProperty("KIOSK1_LAST_IP_ADDRESS");
	    	KIOSK2_LAST_IP_ADDRESS = prop.getProperty("KIOSK2_LAST_IP_ADDRESS");
	    	KIOSK3_LAST_IP_ADDRESS = prop.getProperty("KIOSK3_LAST_IP_ADDRESS");
	    	KIOSK4_LAST_IP_ADDRESS = prop.getProperty("KIOSK4_LAST_IP_ADDRESS");
	    	// setSelected fires no ActionEvent, so each DBV static is assigned here in the same
	    	// expression rather than through its handler.
	    	cb_kiosk1EnableDBV.setSelected(KIOSK1_ENABLE_DBV = prop.getProperty("KIOSK1_ENABLE_DBV").equalsIgnoreCase("true"));
	    	cb_kiosk2EnableDBV.setSelected(KIOSK2_ENABLE_DBV = prop.getProperty("KIOSK2_ENABLE_DBV").equalsIgnoreCase("true"));
	    	cb_kiosk3EnableDBV.setSelected(KIOSK3_ENABLE_DBV = prop.getProperty("KIOSK3_ENABLE_DBV").equalsIgnoreCase("true"));
	    	cb_kiosk4EnableDBV.setSelected(KIOSK4_ENABLE_DBV = prop.getProperty("KIOSK4_ENABLE_DBV").equalsIgnoreCase("true"));
	    	String s = null;
	    	
	    	s = prop.getProperty("ENABLE_DEBUG");
	    	// A value shorter than four characters, including a missing key or an empty string,
	    	// falls back to TRUE; 'false' has five characters and is read normally, and any
	    	// four-letter value other than 'true' reads as false.
	    	if (s == null || s.length() < 4) s = "TRUE";
	    	cb_enableDebug.setSelected(ENABLE_DEBUG = s.equalsIgnoreCase("true"));
	    	
	    	s = prop.getProperty("USE_PHOTOS");
	    	// Same length check as debug, but the fallback here, and for auto-authorization below,
	    	// is FALSE.
	    	if (s == null || s.length() < 4) s = "FALSE";
	    	cb_usePhotos.setSelected(USE_PHOTOS = s.equalsIgnoreCase("true"));
	    	
	    	s = prop.getProperty("AUTO_AUTH_IDCARDS");
	    	if (s == null || s.length() < 4) s = "FALSE";
	    	cb_AutoAuthIDCards.setSelected(AUTO_AUTH_IDCARDS = s.equalsIgnoreCase("true"));
	    			
			// Turns stored hundredths back into a decimal string by inserting a dot before the
			// last two digits: '250' becomes '2.50', '1234' becomes '12.34', '50' becomes '0.50'
			// and '5' becomes '0.05'. A missing key becomes '000' and so '0.00'; an empty stored
			// value matches no branch and leaves the field blank.
			s = prop.getProperty("COST_TO_SING");
			if (s == null) s = "000";

			if (s.length() > 2) {
				s = s.substring(0,s.length() - 2) + "." + s.substring(s.length() - 2);
			} else if (s.length() > 1) { s = "0." + s; }
			else if (s.length() == 1) { s = "0.0" + s; }
			
			tf_costToSing.setText(s);
			
			// Unlike the cost, the start credit's static is set here, from the raw stored text
			// before that text is reformatted for the field; the missing-key fallback '000' parses
			// to 0.
			s = prop.getProperty("AUTO_AUTH_ACCOUNT_CREDIT");
			if (s == null) s = "000";
			AUTO_AUTH_ACCOUNT_CREDIT = safeParseInt(s);

			if (s.length() > 2) {
				s = s.substring(0,s.length() - 2) + "." + s.substring(s.length() - 2);
			} else if (s.length() > 1) { s = "0." + s; }
			else if (s.length() == 1) { s = "0.0" + s; }
			
			tf_newAutoAuthAccountCredit.setText(s);
	    	
	    } catch (IOException ex) {
	    	// Reached when the file is missing or unreadable. The save that follows writes the
	    	// current widget values, which at construction are the form defaults, and creates the
	    	// file where the directory allows.
	    	wasEmpty = true;
	    	savePreferences();
	    	ex.printStackTrace();
        } catch(NullPointerException npe) {
        	// Raised by a missing key in the first block. Statics and widgets assigned before the
        	// failing key keep their loaded values and the rest keep their defaults; nothing is
        	// saved, so the file stays as it is until the user deletes it.
        	JOptionPane.showMessageDialog(this, "The KioskConfigPane.properties file is corrupt! Please delete it and restart the system.");
        	System.out.println("loadKioskConfigPanePreferences exception");
        	npe.printStackTrace(System.err);
            return;
        } 
	}
	
	/**
	 * True exactly when Integer.parseInt accepts the text: an optional sign followed by decimal
	 * digits within the int range. null, '', '1.5', ' 3' and '2147483648' all return false.
	 */
	private static boolean validateNumber(String num) {

		try {

			Integer.parseInt(num);
			return true;

		}
		catch(Exception e) {

			return false;
		}
	}
	
	/**
	 * Saves the form through savePreferences; the update timer is left running.
	 */
	public void closeDown() {
		savePreferences();
	}
	
	/**
	 * Timer listener that copies each kiosk's status statics into its labels and port field. The
	 * four blocks differ only in the kiosk number: address, last query and port are copied as they
	 * are, while version and uptime get an N/A fallback.
	 */
	private class updateListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			jl_ipAddress1.setText(KIOSK1_IP_ADDRESS);
			jl_lastQuery1.setText(KIOSK1_LAST_QUERY);
			// Active flags are shown as upper-case TRUE or FALSE, replacing the lower-case 'false'
			// placed there at construction.
			jl_registered1.setText(KIOSK1_IS_ACTIVE ? "TRUE" : "FALSE");
			jl_version1.setText(KIOSK1_VERSION != null && !KIOSK1_VERSION.isEmpty() ? KIOSK1_VERSION : "N/A");
			// Uptime text is parsed as milliseconds and formatted by getDHMSfromMS, so '3723000'
			// shows as 01h 02m 03s; text that does not parse shows as 00h 00m 00s.
			jl_upTime1.setText(KIOSK1_UPTIME != null && !KIOSK1_UPTIME.isEmpty() ? getDHMSfromMS(safeParseLong(KIOSK1_UPTIME)) : "N/A");
			// The port field is not editable by the user, so the timer's overwrite cannot discard
			// typed input.
			tf_kiosk1DBVPort.setText(KIOSK1_DBV_PORT);
			
			jl_ipAddress2.setText(KIOSK2_IP_ADDRESS);
			jl_lastQuery2.setText(KIOSK2_LAST_QUERY);
			jl_registered2.setText(KIOSK2_IS_ACTIVE ? "TRUE" : "FALSE");
			jl_version2.setText(KIOSK2_VERSION != null && !KIOSK2_VERSION.isEmpty() ? KIOSK2_VERSION : "N/A");
			jl_upTime2.setText(KIOSK2_UPTIME != null && !KIOSK2_UPTIME.isEmpty() ? getDHMSfromMS(safeParseLong(KIOSK2_UPTIME)) : "N/A");
			tf_kiosk2DBVPort.setText(KIOSK2_DBV_PORT);
			
			jl_ipAddress3.setText(KIOSK3_IP_ADDRESS);
			jl_lastQuery3.setText(KIOSK3_LAST_QUERY);
			jl_registered3.setText(KIOSK3_IS_ACTIVE ? "TRUE" : "FALSE");
			jl_version3.setText(KIOSK3_VERSION != null && !KIOSK3_VERSION.isEmpty() ? KIOSK3_VERSION : "N/A");
			jl_upTime3.setText(KIOSK3_UPTIME != null && !KIOSK3_UPTIME.isEmpty() ? getDHMSfromMS(safeParseLong(KIOSK3_UPTIME)) : "N/A");
			tf_kiosk3DBVPort.setText(KIOSK3_DBV_PORT);
			
			jl_ipAddress4.setText(KIOSK4_IP_ADDRESS);
			jl_lastQuery4.setText(KIOSK4_LAST_QUERY);
			jl_registered4.setText(KIOSK4_IS_ACTIVE ? "TRUE" : "FALSE");
			jl_version4.setText(KIOSK4_VERSION != null && !KIOSK4_VERSION.isEmpty() ? KIOSK4_VERSION : "N/A");
			jl_upTime4.setText(KIOSK4_UPTIME != null && !KIOSK4_UPTIME.isEmpty() ? getDHMSfromMS(safeParseLong(KIOSK4_UPTIME)) : "N/A");
			tf_kiosk4DBVPort.setText(KIOSK4_DBV_PORT);
			
			// restart cancels any pending tick and waits the full ten seconds again, so the next
			// refresh is timed from the end of this one.
			updateTimer.restart();
		}
		
	}
	
	/**
	 * Returns 0 for null, empty or non-integer text, so a stored 0 and a parse failure look the
	 * same to callers.
	 */
	private int safeParseInt(String s) {
		int i = 0;
		try { i = Integer.parseInt(s); } 
		catch(Exception e) { i = 0;}
		return i;
	}
	
	/**
	 * Long counterpart used for uptime; Long.valueOf returns a boxed value that is unboxed into
	 * the primitive, and any failure gives 0.
	 */
	private long safeParseLong(String s) {
		long i = 0;
		try { i = Long.valueOf(s); } 
		catch(Exception e) { i = 0;}
		return i;
	}
    
	/**
	 * Formats a millisecond count as 'HHh MMm SSs'. Milliseconds are dropped by integer division,
	 * seconds and minutes wrap at 60, and hours keep growing: 90000000 ms is 90000 s, shown as 25h
	 * 00m 00s.
	 */
	public String getDHMSfromMS(long ms) {
		
		long time = ms / 1000;
		
		String seconds = Integer.toString((int) (time % 60));
		// (time % 3600) / 60 gives the minutes left after whole hours: 3723 s leaves 123 s, which
		// is 2 minutes.
		String minutes = Integer.toString((int) ((time % 3600) / 60));
		String hours = Integer.toString((int) (time / 3600));
	
		// Zero-pads each part to two digits; the loop runs twice but only the first pass can
		// change anything, since one added zero already reaches two characters.
		for (int i = 0; i < 2; i++) {
			if (seconds.length() < 2) seconds = "0" + seconds;
			if (minutes.length() < 2) minutes = "0" + minutes;
			if (hours.length() < 2) hours = "0" + hours;
		}
		
		String diff = "";
		
		diff = hours + "h " + minutes + "m " + seconds + "s";
		
		
		return diff;
	}
	
	/**
	 * Recursive white-background walk. Every container passed to the recursive call, which covers
	 * panels, the viewport, labels and text fields, gets a white background and black foreground.
	 * Check boxes, radio buttons and the scroll pane itself only get the white background; the
	 * scroll pane is not descended except through its viewport, so its scroll bars are not
	 * visited.
	 */
	private static void applyLightTheme(Container c) {
		c.setBackground(Color.WHITE);
		c.setForeground(Color.BLACK);
		for (Component child : c.getComponents()) {
			if (child instanceof JPanel) {
				child.setBackground(Color.WHITE);
				applyLightTheme((Container) child);
			} else if (child instanceof JScrollPane) {
				child.setBackground(Color.WHITE);
				((JScrollPane) child).getViewport().setBackground(Color.WHITE);
				applyLightTheme(((JScrollPane) child).getViewport());
			} else if (child instanceof JCheckBox || child instanceof JRadioButton) {
				child.setBackground(Color.WHITE);
			} else if (child instanceof Container) {
				applyLightTheme((Container) child);
			}
		}
	}
	
	
	
	/**
	 * Pairs the two mode radio buttons so that at most one is selected.
	 */
	private ButtonGroup bg_DatabaseMode;

	private JCheckBox cb_AutoAuthIDCards;
	private javax.swing.JCheckBox cb_browseOnly;
	private javax.swing.JCheckBox cb_enableDebug;
	private javax.swing.JCheckBox cb_enforceRange;
	/**
	 * Static and public, unlike the other widgets: initComponents assigns them on every
	 * construction, so they refer to the boxes of the most recently built panel.
	 */
	public static JCheckBox cb_kiosk1EnableDBV; 
	public static JCheckBox cb_kiosk2EnableDBV;
	public static JCheckBox cb_kiosk3EnableDBV;
	public static JCheckBox cb_kiosk4EnableDBV;
	private javax.swing.JCheckBox cb_useIDCards;
	private javax.swing.JCheckBox cb_usePaidSystem;
	private javax.swing.JCheckBox cb_usePhotos;
	private javax.swing.JCheckBox cb_usePincodes;
	private JLabel jLabel1;
	private JLabel jLabel10;
	private JLabel jLabel11;
	private JLabel jLabel12;
	private JLabel jLabel13;
	private JLabel jLabel14;
	private JLabel jLabel15;
	private JLabel jLabel16;
	private JLabel jLabel17;
	private JLabel jLabel18;
	private JLabel jLabel19;
	private JLabel jLabel2;
	private JLabel jLabel20;
	private JLabel jLabel21;
	private JLabel jLabel22;
	private JLabel jLabel23;
	private JLabel jLabel24;
	private JLabel jLabel26;
	private JLabel jLabel27;
	private JLabel jLabel28;
	private JLabel jLabel29;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel30;
	private JLabel jLabel34;
	private JLabel jLabel35;
	private JLabel jLabel36;
	private JLabel jLabel37;
	private JLabel jLabel38;
	private JLabel jLabel39;
	private javax.swing.JLabel jLabel4;
	private JLabel jLabel40;
	private javax.swing.JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel jLabel8;
	private javax.swing.JLabel jLabel9;
	private JPanel jPanel1;
	private JPanel jPanel10;
	private JPanel jPanel11;
	private JPanel jPanel12;
	private JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JPanel jPanel7;
	private JPanel jPanel8;
	private JPanel jPanel9;
	private JLabel jl_ipAddress1;
	private JLabel jl_ipAddress2;
	private JLabel jl_ipAddress3;
	private JLabel jl_ipAddress4;
	private JLabel jl_lastQuery1;
	private JLabel jl_lastQuery2;
	private JLabel jl_lastQuery3;
	private JLabel jl_lastQuery4;
	private JLabel jl_registered1;
	private JLabel jl_registered2;
	private JLabel jl_registered3;
	private JLabel jl_registered4;
	private JLabel jl_upTime1;
	private JLabel jl_upTime2;
	private JLabel jl_upTime3;
	private JLabel jl_upTime4;
	private JLabel jl_version1;
	private JLabel jl_version2;
	private JLabel jl_version3;
	private JLabel jl_version4;
	private javax.swing.JRadioButton rb_DatabaseMode;
	private javax.swing.JRadioButton rb_PartyMode;
	/**
	 * Holds the cost as decimal text; savePreferences converts it to hundredths and
	 * loadPreferences rebuilds the text from the stored hundredths.
	 */
	private javax.swing.JTextField tf_costToSing;
	private javax.swing.JTextField tf_enforceBegin;
	private javax.swing.JTextField tf_enforceEnd;
	/**
	 * Same static arrangement as the DBV boxes; the timer rewrites their text on every tick.
	 */
	public static JTextField tf_kiosk1DBVPort;
	public static JTextField tf_kiosk2DBVPort;
	public static JTextField tf_kiosk3DBVPort;
	public static JTextField tf_kiosk4DBVPort;
	private javax.swing.JTextField tf_maxDigits;
	private javax.swing.JTextField tf_minDigits;
	/**
	 * Decimal text for the start credit, converted to and from hundredths in the same way as
	 * tf_costToSing.
	 */
	private JTextField tf_newAutoAuthAccountCredit;
	private javax.swing.JTextField tf_timeout;
	
	// End of variables declaration                   
}
