/*
 * Shows one singer record in an editable Swing form and writes the edits back into that same
 * record when Save is pressed. The constructor stores the record and its collaborators, then
 * builds every widget from the record's current fields. Key listeners on the karaoke-name and
 * ID-card fields look up other records through the database manager and show or hide red warning
 * labels. The visibility of those two labels is the only state that decides whether Save is
 * enabled. The credit field keeps its own buffer of typed digits and shows them as dollars and
 * cents, while the record stores whole cents. Save copies trimmed values into the record, adds or
 * updates it according to the parent dialog's flags, and closes the dialog; Cancel only closes it.
 */
package DrabeRel.Database;

import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Utils.JGlowButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.LineBorder;

/**
 * Panel placed inside a UserEditorDialog, which it closes from both buttons; it asks for 740 by
 * 700 pixels and paints a black background behind its light-green text.
 */
public class UserEditorPanel extends JPanel 
{
	private int dbID;
	/**
	 * Karaoke name and ID card as loaded, captured in the constructor. The key handlers compare
	 * edits against them, so a singer keeping their own name or card never sees the already-used
	 * warning.
	 */
	private String originalName;
	private String originalID;
	private String status;
	private String karaokeName;
	private String realFirstName;
	private String realLastName;
	private String idCard;
	private String email;
	private String cellNumber;
	private String pincode;
	private int creditBalance;
	private int songCreditsToDate;
	private int bribeCreditsToDate;
	private int bribeCreditsThisSession;
	private Calendar initDate;
	private Calendar lastCardScanDate;
	private Calendar lastSongQueuedDate;
	private Calendar usernameChangedDate;
	private String lastSong1;
	private String lastSong2;
	private String lastSong3;
	private String lastSong4;
	private String lastSong5;
	private String favoriteSong1;
	private String favoriteSong2;
	private String favoriteSong3;
	private String favoriteSong4;
	private String favoriteSong5;
	
	/**
	 * Record being edited. initComponents reads from it and saveButtonActionPerformed writes into
	 * it directly, so the caller's object holds the edits even before the database call is made.
	 */
	private SingerDatabaseEntry singer;
	/**
	 * Source of dbm.sdb, used both for the duplicate-name and duplicate-ID lookups while typing
	 * and for adding or updating the record on save.
	 */
	private DatabaseManager dbm;
	/**
	 * Owning dialog; its isNewUser and isExistingUser flags choose the save path, and its close
	 * method ends both Save and Cancel.
	 */
	private UserEditorDialog parent;
	/**
	 * Given the singer's hash through checkNameUpdate after an existing user is updated; not used
	 * on any other path.
	 */
	private RotationEngine re;
	
	public UserEditorPanel(UserEditorDialog parent, SingerDatabaseEntry s, DatabaseManager dbm, RotationEngine re)
	{
		this.parent = parent;
		this.re = re;
		this.dbm = dbm;
		// singer must be assigned before initComponents runs, because that method fills every
		// widget from singer's fields and would hit a null reference otherwise.
		singer = s;
		initComponents();
		// Captured once the record is stored and before any key event can arrive, so the first
		// comparison in either key handler is against the loaded values, not against later edits.
		originalName = s.karaokeName;
		originalID = s.idCard;
		
		// Both warnings start hidden. Save starts enabled because updateOkToSave is not called
		// until a key is released in one of the checked fields.
		jl_nameAlreadyUsed.setVisible(false);
		jl_IDAlreadyUsed.setVisible(false);
		this.setVisible(true);
	}
	
	/**
	 * Creates every widget, fills each from the singer record, wires the listeners and arranges
	 * the panel with GroupLayout: a top row with database ID, karaoke name and credit balance, a
	 * User Stats panel, a Song History panel, a singer ID row and the button row. Editable text
	 * fields hold the record's current text; counters, dates and songs go into read-only labels.
	 */
	private void initComponents() 
	{

        jPanel1 = new JPanel();
        jLabel2 = new JLabel();
        cb_status = new JComboBox();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        jLabel13 = new JLabel();
        jLabel14 = new JLabel();
        jLabel15 = new JLabel();
        jLabel16 = new JLabel();
        jLabel17 = new JLabel();
        rf_realFirstName = new JTextField();
        rf_realLastName = new JTextField();
        tf_idCardNumber = new JTextField();
        jl_idcardInitDate = new JLabel();
        jl_lastCardScanDate = new JLabel();
        jl_lastSongQueuedDate = new JLabel();
        jl_userNameChangedDate = new JLabel();
        jl_songCreditsUsedToDate = new JLabel();
        jl_bribeCreditsUsedToDate = new JLabel();
        jl_bribeCreditwsThisSession = new JLabel();
        tf_email = new JTextField();
        tf_cellPhone = new JTextField();
        tf_pincode = new JTextField();
        jl_IDAlreadyUsed = new JLabel();
        jLabel1 = new JLabel();
        tf_dbID = new JLabel();
        jLabel3 = new JLabel();
        jLabel10 = new JLabel();
        jPanel2 = new JPanel();
        jLabel18 = new JLabel();
        jLabel19 = new JLabel();
        jLabel20 = new JLabel();
        jLabel21 = new JLabel();
        jLabel22 = new JLabel();
        jLabel23 = new JLabel();
        jLabel24 = new JLabel();
        jLabel25 = new JLabel();
        jLabel26 = new JLabel();
        jLabel27 = new JLabel();
        jl_lastSong1 = new JLabel();
        jl_lastSong2 = new JLabel();
        jl_lastSong3 = new JLabel();
        jl_lastSong4 = new JLabel();
        jl_lastSong5 = new JLabel();
        jl_favoriteSong1 = new JLabel();
        jl_favoriteSong2 = new JLabel();
        jl_favoriteSong3 = new JLabel();
        jl_favoriteSong4 = new JLabel();
        jl_favoriteSong5 = new JLabel();
        jSeparator1 = new JSeparator();
        tf_creditBalance = new JTextField();
        tf_karaokeName = new JTextField();
        saveButton = new JGlowButton("Save");
        cancelButton = new JGlowButton("Cancel");
        jl_nameAlreadyUsed = new JLabel();
        jLabel30 = new JLabel();
        jl_singerHash = new JLabel();


        // The preferred size is what the enclosing dialog receives when it packs or lays out this
        // panel; the inner layouts below are sized to fit inside it.
        setBackground(new Color(0, 0, 0));
        setPreferredSize(new Dimension(740, 700));

        jPanel1.setBackground(new Color(0, 0, 0));
        // The trailing 1 and 2 are TitledBorder's LEFT justification and TOP position constants;
        // the true argument gives the line border rounded corners.
        jPanel1.setBorder(BorderFactory.createTitledBorder(new LineBorder(new Color(153, 153, 153), 1, true), "User Stats", 1, 2)); // NOI18N
        jPanel1.setForeground(new Color(51, 255, 51));

        jLabel2.setForeground(new Color(51, 255, 0));
        jLabel2.setText("Status:");

        // Exactly these three status strings are offered. setSelectedItem on this non-editable
        // combo compares with equals, so a stored status not in the list leaves the first entry,
        // INACTIVE, selected, and that is what Save would then write back.
        cb_status.setModel(new DefaultComboBoxModel(new String[] { "INACTIVE", "ACTIVE", "BANNED" }));
        cb_status.setSelectedItem(singer.status);

        jLabel4.setForeground(new Color(51, 255, 0));
        jLabel4.setText("First Name:");

        jLabel5.setForeground(new Color(51, 255, 0));
        jLabel5.setText("Last Name:");

        jLabel6.setForeground(new Color(51, 255, 0));
        jLabel6.setText("ID Card:");

        jLabel7.setForeground(new Color(51, 255, 0));
        jLabel7.setText("Email:");

        jLabel8.setForeground(new Color(51, 255, 0));
        jLabel8.setText("Cell Phone:");

        jLabel9.setForeground(new Color(51, 255, 0));
        jLabel9.setText("Pin Code:");

        jLabel11.setForeground(new Color(51, 255, 0));
        jLabel11.setText("Song Credits Used To Date:");

        jLabel12.setForeground(new Color(51, 255, 0));
        jLabel12.setText("Bribe Credits Used To Date:");

        jLabel13.setForeground(new Color(51, 255, 0));
        jLabel13.setText("Bribe Credits This Session:");

        jLabel14.setForeground(new Color(51, 255, 0));
        jLabel14.setText("ID Card Init Date:");

        jLabel15.setForeground(new Color(51, 255, 0));
        jLabel15.setText("Last Card Scan:");

        jLabel16.setForeground(new Color(51, 255, 0));
        jLabel16.setText("Last Song Queued:");

        jLabel17.setForeground(new Color(51, 255, 0));
        jLabel17.setText("User Name Changed:");

        rf_realFirstName.setText(singer.realFirstName);

        rf_realLastName.setText(singer.realLastName);

        tf_idCardNumber.setText(singer.idCard);
        // Each key release re-runs the duplicate-ID check on the whole field text, so typing or
        // deleting a character updates the warning and the Save button at once.
        tf_idCardNumber.addKeyListener(new KeyAdapter() 
        {
            public void keyReleased(KeyEvent evt) 
            {
                tf_idCardNumberKeyReleased(evt);
            }
        });

        // Font style 1 is Font.BOLD; the value labels are bold so they stand apart from their
        // plain captions.
        jl_idcardInitDate.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jl_idcardInitDate.setForeground(new Color(51, 255, 0));
        // getDateTimeString dereferences the calendar it is given, so each of the four record
        // dates shown here must be non-null for the panel to be built.
        jl_idcardInitDate.setText(getDateTimeString(singer.initDate));

        jl_lastCardScanDate.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jl_lastCardScanDate.setForeground(new Color(51, 255, 0));
        jl_lastCardScanDate.setText(getDateTimeString(singer.lastCardScanDate));



        jl_lastSongQueuedDate.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jl_lastSongQueuedDate.setForeground(new Color(51, 255, 0));
        jl_lastSongQueuedDate.setText(getDateTimeString(singer.lastSongQueuedDate));

        jl_userNameChangedDate.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jl_userNameChangedDate.setForeground(new Color(51, 255, 0));
        jl_userNameChangedDate.setText(getDateTimeString(singer.usernameChangedDate));

        jl_songCreditsUsedToDate.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jl_songCreditsUsedToDate.setForeground(new Color(51, 255, 0));
        // The three counters are shown as plain integers; they are read-only here and Save never
        // writes them back to the record.
        jl_songCreditsUsedToDate.setText(Integer.toString(singer.songCreditsToDate));

        jl_bribeCreditsUsedToDate.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jl_bribeCreditsUsedToDate.setForeground(new Color(51, 255, 0));
        jl_bribeCreditsUsedToDate.setText(Integer.toString(singer.bribeCreditsToDate));

        jl_bribeCreditwsThisSession.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jl_bribeCreditwsThisSession.setForeground(new Color(51, 255, 0));
        jl_bribeCreditwsThisSession.setText(Integer.toString(singer.bribeCreditsThisSession));

        tf_email.setText(singer.email);

        tf_cellPhone.setText(singer.cellNumber);

        tf_pincode.setText(singer.pincode);

        // Hidden by the constructor and shown only by tf_idCardNumberKeyReleased; while visible it
        // also keeps Save disabled.
        jl_IDAlreadyUsed.setForeground(new Color(255, 51, 51));
        jl_IDAlreadyUsed.setText("ALREADY USED!");

        // In these addComponent calls -2 stands for GroupLayout.PREFERRED_SIZE and -1 for
        // DEFAULT_SIZE, so (c, -2, -1, -2) pins a component to its preferred size, while (c, -1,
        // 110, Short.MAX_VALUE) lets the first-name field grow from a preferred width of 110.
        // Captions share TRAILING groups so their right edges line up beside their fields.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(57, 57, 57)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel4)
                    .addComponent(jLabel2)
                    .addComponent(jLabel5)
                    .addComponent(jLabel6)
                    .addComponent(jLabel7)
                    .addComponent(jLabel8)
                    .addComponent(jLabel9))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cb_status, -2, -1, -2)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(tf_pincode, GroupLayout.Alignment.LEADING)
                            .addComponent(tf_cellPhone, GroupLayout.Alignment.LEADING)
                            .addComponent(tf_email, GroupLayout.Alignment.LEADING)
                            .addComponent(rf_realFirstName, GroupLayout.Alignment.LEADING, -1, 110, Short.MAX_VALUE)
                            .addComponent(rf_realLastName, GroupLayout.Alignment.LEADING)
                            .addComponent(tf_idCardNumber, GroupLayout.Alignment.LEADING))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jl_IDAlreadyUsed, -2, 90, -2)
                        .addGap(16, 16, 16)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel16)
                            .addComponent(jLabel17)
                            .addComponent(jLabel15)
                            .addComponent(jLabel14)
                            .addComponent(jLabel11)
                            .addComponent(jLabel12)
                            .addComponent(jLabel13))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jl_userNameChangedDate)
                            .addComponent(jl_lastSongQueuedDate)
                            .addComponent(jl_lastCardScanDate)
                            .addComponent(jl_bribeCreditwsThisSession)
                            .addComponent(jl_bribeCreditsUsedToDate)
                            .addComponent(jl_songCreditsUsedToDate, -2, 96, -2)
                            .addComponent(jl_idcardInitDate))))
                .addGap(135, 135, 135))
        );
        // Vertically the stats column and the editable-field column are two sequential groups
        // inside one parallel group, so they run side by side; most rows are BASELINE groups so
        // caption and value text share a line.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(cb_status, -2, -1, -2))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jl_songCreditsUsedToDate)
                            .addComponent(jLabel11))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jl_bribeCreditsUsedToDate)
                            .addComponent(jLabel12))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jl_bribeCreditwsThisSession)
                            .addComponent(jLabel13))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel14)
                            .addComponent(jl_idcardInitDate))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel15)
                            .addComponent(jl_lastCardScanDate))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel16)
                            .addComponent(jl_lastSongQueuedDate))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel17)
                            .addComponent(jl_userNameChangedDate)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel4)
                            .addComponent(rf_realFirstName, -2, -1, -2))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel5)
                            .addComponent(rf_realLastName, -2, -1, -2))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(tf_idCardNumber, -2, -1, -2)
                            .addComponent(jLabel6)
                            .addComponent(jl_IDAlreadyUsed))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(tf_email, -2, -1, -2)
                            .addComponent(jLabel7))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(tf_cellPhone, -2, -1, -2)
                            .addComponent(jLabel8))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(tf_pincode, -2, -1, -2)
                            .addComponent(jLabel9))))
                .addContainerGap(17, Short.MAX_VALUE))
        );

        jLabel1.setForeground(new Color(51, 255, 51));
        jLabel1.setText("Database ID:");

        tf_dbID.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        tf_dbID.setForeground(new Color(51, 255, 51));
        // dbID is shown read-only; nothing on this panel changes it.
        tf_dbID.setText(Integer.toString(singer.dbID));

        jLabel3.setForeground(new Color(51, 255, 51));
        jLabel3.setText("Karaoke Name:");

        jLabel10.setForeground(new Color(51, 255, 51));
        jLabel10.setText("Credit Balance:");

        jPanel2.setBackground(new Color(0, 0, 0));
        jPanel2.setBorder(BorderFactory.createTitledBorder(new LineBorder(new Color(153, 153, 153), 1, true), "Song History", 1, 2));

        jLabel18.setForeground(Color.green);
        jLabel18.setText("Last Song 1:");

        jLabel19.setForeground(Color.green);
        jLabel19.setText("Last Song 2:");

        jLabel20.setForeground(Color.green);
        jLabel20.setText("Last Song 3:");

        jLabel21.setForeground(Color.green);
        jLabel21.setText("Last Song 4:");

        jLabel22.setForeground(Color.green);
        jLabel22.setText("Last Song 5:");

        jLabel23.setForeground(Color.green);
        jLabel23.setText("Favorite Song 1:");

        jLabel24.setForeground(Color.green);
        jLabel24.setText("Favorite Song 2:");

        jLabel25.setForeground(Color.green);
        jLabel25.setText("Favorite Song 3:");

        jLabel26.setForeground(Color.green);
        jLabel26.setText("Favorite Song 4:");

        jLabel27.setForeground(Color.green);
        jLabel27.setText("Favorite Song 5:");

        // Song history and favourites are display-only labels; Save leaves these record fields
        // untouched.
        jl_lastSong1.setFont(new Font("Tahoma", 1, 11));
        jl_lastSong1.setForeground(Color.green);
        jl_lastSong1.setText(singer.lastSong1);

        jl_lastSong2.setFont(new Font("Tahoma", 1, 11));
        jl_lastSong2.setForeground(Color.green);
        jl_lastSong2.setText(singer.lastSong2);

        jl_lastSong3.setFont(new Font("Tahoma", 1, 11));
        jl_lastSong3.setForeground(Color.green);
        jl_lastSong3.setText(singer.lastSong3);

        jl_lastSong4.setFont(new Font("Tahoma", 1, 11));
        jl_lastSong4.setForeground(Color.green);
        jl_lastSong4.setText(singer.lastSong4);

        jl_lastSong5.setFont(new Font("Tahoma", 1, 11));
        jl_lastSong5.setForeground(Color.green);
        jl_lastSong5.setText(singer.lastSong5);

        jl_favoriteSong1.setFont(new Font("Tahoma", 1, 11));
        jl_favoriteSong1.setForeground(Color.green);
        jl_favoriteSong1.setText(singer.favoriteSong1);

        jl_favoriteSong2.setFont(new Font("Tahoma", 1, 11));
        jl_favoriteSong2.setForeground(Color.green);
        jl_favoriteSong2.setText(singer.favoriteSong2);

        jl_favoriteSong3.setFont(new Font("Tahoma", 1, 11));
        jl_favoriteSong3.setForeground(Color.green);
        jl_favoriteSong3.setText(singer.favoriteSong3);

        jl_favoriteSong4.setFont(new Font("Tahoma", 1, 11));
        jl_favoriteSong4.setForeground(Color.green);
        jl_favoriteSong4.setText(singer.favoriteSong4);

        jl_favoriteSong5.setFont(new Font("Tahoma", 1, 11));
        jl_favoriteSong5.setForeground(Color.green);
        jl_favoriteSong5.setText(singer.favoriteSong5);

        jSeparator1.setForeground(Color.green);

        // The separator, given a default width of 690 and room to stretch, divides the five last
        // songs above it from the five favourites below.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1, -1, 690, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel27)
                            .addComponent(jLabel26)
                            .addComponent(jLabel25)
                            .addComponent(jLabel24)
                            .addComponent(jLabel23)
                            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jLabel18)
                                .addComponent(jLabel19)
                                .addComponent(jLabel20)
                                .addComponent(jLabel21)
                                .addComponent(jLabel22)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jl_lastSong1)
                            .addComponent(jl_lastSong2)
                            .addComponent(jl_lastSong3)
                            .addComponent(jl_lastSong4)
                            .addComponent(jl_lastSong5)
                            .addComponent(jl_favoriteSong1)
                            .addComponent(jl_favoriteSong2)
                            .addComponent(jl_favoriteSong3)
                            .addComponent(jl_favoriteSong4)
                            .addComponent(jl_favoriteSong5))))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel18)
                    .addComponent(jl_lastSong1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel19)
                    .addComponent(jl_lastSong2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel20)
                    .addComponent(jl_lastSong3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel21)
                    .addComponent(jl_lastSong4))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel22)
                    .addComponent(jl_lastSong5))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, -2, 10, -2)
                .addGap(3, 3, 3)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel23)
                    .addComponent(jl_favoriteSong1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel24)
                    .addComponent(jl_favoriteSong2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel25)
                    .addComponent(jl_favoriteSong3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel26)
                    .addComponent(jl_favoriteSong4))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel27)
                    .addComponent(jl_favoriteSong5))
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        // The record holds the balance in cents; it is shown formatted, for example 1234 becomes
        // $12.34.
        tf_creditBalance.setText(getCreditBalanceDollarCents(singer.creditBalance));
        tf_creditBalance.setMinimumSize(new Dimension(72, 20));

        // rawCents holds only the digits the user has entered, read as a count of cents, and while
        // editing each accepted key rebuilds the shown text from it. It is final so the anonymous
        // listener below can capture it.
        final StringBuilder rawCents = new StringBuilder();
        int existingCents = singer.creditBalance;
        // Only a positive balance seeds the buffer: 1999 gives "1999", so typing 5 next yields
        // 19995 cents, shown as $199.95. A zero or negative balance starts empty, so the first
        // digit typed replaces the shown amount.
        if (existingCents > 0) rawCents.append(existingCents);

        tf_creditBalance.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Every typed key is consumed, so the text field never inserts characters itself;
                // only this handler changes the text.
                char c = e.getKeyChar();
                e.consume();

                if (c >= '0' && c <= '9') {
                    // A zero typed into an empty buffer is dropped, so the buffer never starts
                    // with zero and stays a plain cent count; once another digit is in, zeros are
                    // accepted.
                    if (rawCents.length() == 0 && c == '0') return;
                    rawCents.append(c);
                } else if ((c == KeyEvent.VK_BACK_SPACE) || (c == KeyEvent.VK_DELETE)) {
                    // Backspace removes the last digit, shifting the amount one place: 19995
                    // becomes 1999, so $199.95 turns into $19.99. On an empty buffer it does
                    // nothing and the text is redrawn as $0.00.
                    if (rawCents.length() > 0) rawCents.deleteCharAt(rawCents.length() - 1);
                } else {
                    // Any other character, such as a letter, a dot or a minus sign, is ignored and
                    // the display stays as it was, so a negative amount cannot be typed here.
                    return;
                }

                tf_creditBalance.setText(formatCentsString(rawCents.toString()));
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // The Delete key clears the whole amount at once rather than one digit, resetting
                // both the buffer and the shown text to zero.
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    rawCents.setLength(0);
                    tf_creditBalance.setText("$0.00");
                    e.consume();
                }
            }
        });

        tf_karaokeName.setText(singer.karaokeName);
        // As with the ID field, each key release re-checks the name for duplicates and refreshes
        // the Save button.
        tf_karaokeName.addKeyListener(new KeyAdapter() 
        {
            public void keyReleased(KeyEvent evt) 
            {
                tf_karaokeNameKeyReleased(evt);
            }
        });

        saveButton.setText("Save");
        saveButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                saveButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                cancelButtonActionPerformed(evt);
            }
        });

        // Shown only by tf_karaokeNameKeyReleased when another record holds the typed name; while
        // visible it keeps Save disabled.
        jl_nameAlreadyUsed.setForeground(new Color(255, 0, 0));
        jl_nameAlreadyUsed.setText("NAME IS ALREADY IN USE!");

        jLabel30.setForeground(new Color(51, 255, 0));
        jLabel30.setText("Singer Database ID:");

        jl_singerHash.setForeground(new Color(51, 255, 0));
        
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the credit field is pinned at 72 pixels while the karaoke name field takes
        // spare width from a preferred 267; the two buttons are pushed to opposite edges by a
        // stretchable gap of at least 598.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tf_dbID)
                .addGap(32, 32, 32)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tf_karaokeName, -1, 267, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(jLabel10)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tf_creditBalance, -2, 72, -2)
                .addGap(32, 32, 32))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, -1, 720, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(saveButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 598, Short.MAX_VALUE)
                .addComponent(cancelButton)
                .addContainerGap())
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(321, Short.MAX_VALUE)
                .addComponent(jl_nameAlreadyUsed, -2, 138, -2)
                .addGap(281, 281, 281))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(jLabel30)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jl_singerHash, -2, 179, -2))
                    .addComponent(jPanel2, -1, -1, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically the gap above the buttons can grow from 85 to fill extra height, so a taller
        // window moves the buttons down rather than stretching the two titled panels.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jl_nameAlreadyUsed)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(tf_dbID)
                    .addComponent(jLabel3)
                    .addComponent(jLabel10)
                    .addComponent(tf_creditBalance, -2, -1, -2)
                    .addComponent(tf_karaokeName, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel30)
                    .addComponent(jl_singerHash, -2, 14, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 85, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(saveButton)
                    .addComponent(cancelButton))
                .addGap(11, 11, 11))
        );
    }

    /**
     * Copies the edited values into singer in place, writes the record through the database
     * manager and closes the dialog. Text fields are trimmed before storing and the status comes
     * from the combo box; counters, dates and song history are not touched.
     */
    private void saveButtonActionPerformed(ActionEvent evt) 
    {
        singer.karaokeName = tf_karaokeName.getText();
        // Trimming here means a name typed with surrounding spaces is stored the same way the
        // duplicate check compared it.
        singer.karaokeName = singer.karaokeName.trim();

        int credit = 0;
        // The shown text is turned back into cents: "$1,234.56" loses its $ and comma to become
        // 1234.56, and rounding 123456.0 gives 123456. Rounding rather than casting matters
        // because 0.29 times 100 is 28.999999999999996 in double arithmetic, which a plain cast
        // would cut to 28. The minus that getCreditBalanceDollarCents writes after the $ survives,
        // so $-2.50 parses back to -250.
        String creditText = tf_creditBalance.getText().replace("$", "").replace(",", "").trim();
        try {
            double dollars = Double.parseDouble(creditText);
            credit = (int) Math.round(dollars * 100.0);
        } catch (NumberFormatException ex) {
            // If the text cannot be parsed, the balance already in the record is kept rather than
            // being set to zero.
            credit = singer.creditBalance;
        }
        singer.creditBalance = credit;
        // The combo box only holds the three status strings, so the stored status is always one of
        // them after a save.
        singer.status = cb_status.getSelectedItem().toString();

        singer.realFirstName = rf_realFirstName.getText();
        singer.realFirstName = singer.realFirstName.trim();

        singer.realLastName = rf_realLastName.getText();
        singer.realLastName = singer.realLastName.trim();

        singer.idCard = tf_idCardNumber.getText();
        singer.idCard = singer.idCard.trim();

        singer.email = tf_email.getText();
        singer.email = singer.email.trim();

        singer.cellNumber = tf_cellPhone.getText();
        singer.cellNumber = singer.cellNumber.trim();

        singer.pincode = tf_pincode.getText();
        // The pin is limited to 8 characters and cut before trimming, so surrounding spaces count
        // toward that limit: "  12345678" keeps "  123456" and is stored as 123456.
        if (singer.pincode.length() > 8) {
            singer.pincode = singer.pincode.substring(0, 8);
        }
        singer.pincode = singer.pincode.trim();


        // New records are added and existing ones updated; the flags are checked in this order, so
        // a dialog with both set takes the add path, and one with neither writes nothing yet still
        // closes below.
        if (parent.isNewUser) 
        {
            dbm.sdb.addNewUser(singer);
        } 
        else if(parent.isExistingUser)
        {
            dbm.sdb.updateExistingUser(singer);
            
            //update rotation engine if needed
            re.checkNameUpdate(singer.singerHash);
        }
        
        System.out.println("Save performed");
        parent.close();
    }

    /**
     * Closes the dialog without reading any field, so nothing typed reaches the record or the
     * database.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) 
    {
        System.out.println("Cancel performed");
        parent.close();
    }

    /**
     * Keeps the duplicate-name warning in step with the karaoke name field after each key release,
     * then refreshes Save. Trimmed text equal to the loaded name, or empty, never counts as a
     * duplicate and needs no lookup. Any other text goes to getUserByName, and a non-null result
     * shows the warning. For example, loading Ann and typing "Ann " hides the warning, while
     * typing Bob when another record is named Bob shows it.
     */
    private void tf_karaokeNameKeyReleased(KeyEvent evt) 
    {
        String s = tf_karaokeName.getText();
        s = s.trim();
        if (s.equals(originalName) || s.length() < 1) 
        {
            jl_nameAlreadyUsed.setVisible(false);
            updateOkToSave();
        }
        else 
        {
            SingerDatabaseEntry sdbe = dbm.sdb.getUserByName(tf_karaokeName.getText());
            if (sdbe != null) 
            {
                jl_nameAlreadyUsed.setVisible(true);
                updateOkToSave();
            } 
            else 
            {
                jl_nameAlreadyUsed.setVisible(false);
                updateOkToSave();
            }
        }
    }

    /**
     * Same pattern for the ID card: text equal to the loaded ID hides the warning without a
     * lookup, and any other text is passed to getUserByIDCard, where a non-null result shows the
     * warning. The text is compared and looked up exactly as typed.
     */
    private void tf_idCardNumberKeyReleased(KeyEvent evt) 
    {
        if (!tf_idCardNumber.getText().equals(originalID)) 
        {
            SingerDatabaseEntry sdbe = dbm.sdb.getUserByIDCard(tf_idCardNumber.getText());
            if (sdbe != null) 
            {
                jl_IDAlreadyUsed.setVisible(true);
                updateOkToSave();
            } 
            else 
            {
                jl_IDAlreadyUsed.setVisible(false);
                updateOkToSave();
            }
        } 
        else 
        {
            jl_IDAlreadyUsed.setVisible(false);
            updateOkToSave();
        }

    }

    /**
     * Formats the calendar's instant as month-day-year followed by the time, building a new
     * formatter on each call. hh gives a 12-hour clock, so 14:05:09 prints as 02:05:09. c must be
     * non-null because getTime is called on it.
     */
    private String getDateTimeString(Calendar c) 
    {
        DateFormat df = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * Save is enabled only while both warning labels are hidden. Their visibility is the
     * validation state shared by the two key handlers, so each handler calls this after changing
     * its own label.
     */
    private void updateOkToSave() 
    {
        if (jl_nameAlreadyUsed.isVisible() || jl_IDAlreadyUsed.isVisible()) 
        {
            saveButton.setEnabled(false);
        } 
        else 
        {
            saveButton.setEnabled(true);
        }
    }

    
    /**
     * Turns a cent count into text with integer division and remainder: 1234 gives 12 and 34, so
     * $12.34, and 5 gives $0.05 because cents under 10 get a leading zero. Java's remainder keeps
     * the sign, so it is flipped: -250 gives -2 and 50, shown as $-2.50. With a dollar part of 0
     * the sign would vanish, so a minus is added by hand: -50 gives $-0.50. No thousands separator
     * is used.
     */
    private String getCreditBalanceDollarCents(int credit)
    {
        String dollarCents="$0.00";
        
        int dollars = credit/100;
        int cents = credit%100;
        if(cents <= -1){cents *= -1;}
        
        dollarCents = "$"+(credit<0 && dollars==0?"-":"")+dollars+"."+(cents<10?"0":"")+cents;
        
        return dollarCents;
    }
    
    /**
     * Formats a string of digits read as cents: it is left-padded with zeros to at least three
     * digits, the last two become the cents and the rest the dollars, which get thousands
     * separators. "5" becomes "005" and $0.05; "123456" becomes $1,234.56; null or empty gives
     * $0.00.
     */
    private String formatCentsString(String digits) {
        if (digits == null || digits.isEmpty()) return "$0.00";
        while (digits.length() < 3) digits = "0" + digits;
        String dollarPart = digits.substring(0, digits.length() - 2);
        String centsPart = digits.substring(digits.length() - 2);
        try {
            // Long.parseLong fails once the dollar digits exceed the range of a long, near 19
            // digits; the digits are then shown as they are, without separators, instead of
            // throwing out of the key handler.
            long d = Long.parseLong(dollarPart);
            dollarPart = String.format("%,d", d);
        } catch (NumberFormatException ex) { }
        return "$" + dollarPart + "." + centsPart;
    }

    /**
     * Widgets created in initComponents. The jl_, tf_, rf_ and cb_ fields are filled from the
     * record or read and toggled by the handlers; the numbered captions and panels are only laid
     * out.
     */
    private JButton cancelButton;
    private JComboBox cb_status;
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
    private JLabel jLabel25;
    private JLabel jLabel26;
    private JLabel jLabel27;
    private JLabel jLabel3;
    private JLabel jLabel30;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JSeparator jSeparator1;
    private JLabel jl_IDAlreadyUsed;
    private JLabel jl_bribeCreditsUsedToDate;
    private JLabel jl_bribeCreditwsThisSession;
    private JLabel jl_favoriteSong1;
    private JLabel jl_favoriteSong2;
    private JLabel jl_favoriteSong3;
    private JLabel jl_favoriteSong4;
    private JLabel jl_favoriteSong5;
    private JLabel jl_idcardInitDate;
    private JLabel jl_lastCardScanDate;
    private JLabel jl_lastSong1;
    private JLabel jl_lastSong2;
    private JLabel jl_lastSong3;
    private JLabel jl_lastSong4;
    private JLabel jl_lastSong5;
    private JLabel jl_lastSongQueuedDate;
    private JLabel jl_nameAlreadyUsed;
    private JLabel jl_singerHash;
    private JLabel jl_songCreditsUsedToDate;
    private JLabel jl_userNameChangedDate;
    private JTextField rf_realFirstName;
    private JTextField rf_realLastName;
    private JButton saveButton;
    private JTextField tf_cellPhone;
    private JTextField tf_creditBalance;
    private JLabel tf_dbID;
    private JTextField tf_email;
    private JTextField tf_idCardNumber;
    private JTextField tf_karaokeName;
    private JTextField tf_pincode;

    /**
     * Parses a decimal int and returns 0 for anything that does not parse, including null, text
     * with surrounding spaces or a value outside the int range: "42" gives 42, " 42" gives 0. A
     * real "0" therefore cannot be told apart from a failure.
     */
    private int safeParseInt(String s) 
    {
        int i = 0;
        try 
        {
            i = Integer.parseInt(s);
        } 
        catch (Exception e) 
        {
            i = 0;
        }
        return i;
    }
	
}
