/*
 * A modal dialog that puts a SingerDatabasePane above a row of OK, Cancel and "Add New Singer"
 * buttons, laid out with MigLayout inside the skinned title bar's content panel. The pane is
 * filled from the DatabaseManager through updateDatabaseUserList before the dialog is shown. OK
 * and Cancel take the same path: the pane's closeDown runs first, then the pane and the dialog are
 * hidden and the dialog is disposed. The add button leaves the dialog open and only asks the pane
 * to show its add-user popup.
 */
package DrabeRel.Database;

import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.JGlowButton;
import DrabeRel.Utils.SkinnedTitleBar;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SingerDatabaseFrame extends JDialog implements ActionListener{
    
    DatabaseManager dbm = null;
    RotationEngine re;
    JGlowButton okButton;
    JGlowButton cancelButton;
    JGlowButton addButton;
    
    SingerDatabasePane sdp;
    
    public SingerDatabaseFrame(JFrame parent, String title, DatabaseManager dbm, boolean modal, boolean selectMode, RotationEngine re){
        super(parent, title, true);

        this.dbm = dbm;
        this.re = re;

        SkinTheme sk = SkinTheme.get();
        Color bg = sk.panelBg;

        // Install the skinned title bar and get the panel where content goes.
        JPanel contentPanel = SkinnedTitleBar.install(this, title, null, false);
        contentPanel.setLayout(new MigLayout("fill, insets 4"));
        contentPanel.setBackground(bg);

        this.setSize(500, 600);
        this.setLocationRelativeTo(null);
        this.setAlwaysOnTop(true);

        JPanel jp = new JPanel(new MigLayout("fill"));
        JPanel buttonsPanel = new JPanel(new MigLayout("fill"));
        buttonsPanel.setBackground(bg);
        jp.setBackground(bg);

        sdp = new SingerDatabasePane(dbm, false, re);
        sdp.updateDatabaseUserList();
        sdp.setBackground(bg);

        // All three buttons report to this class's actionPerformed, which tells them apart by
        // comparing the event source by identity with these fields.
        okButton = new JGlowButton("OK"); okButton.addActionListener(this);
        cancelButton = new JGlowButton("Cancel"); cancelButton.addActionListener(this);
        addButton = new JGlowButton("Add New Singer"); addButton.addActionListener(this);

        // "sg" puts the three buttons in one MigLayout size group, so they share the same width.
        buttonsPanel.add(okButton,"sg");
        buttonsPanel.add(cancelButton,"sg");
        buttonsPanel.add(addButton,"sg");

        jp.add(sdp, "wrap, grow");
        jp.add(buttonsPanel, "growx");
        contentPanel.add(jp, "grow");

        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // pack() runs last, so the content's preferred sizes replace the 500x600 size set earlier.
        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == okButton){
            sdp.closeDown();
            sdp.setVisible(false);
            setVisible(false);
            dispose();
        } else if (e.getSource() == cancelButton){
            sdp.closeDown();
            sdp.setVisible(false);
            setVisible(false);
            dispose();
        } else if (e.getSource() == addButton){
            sdp.showPopAddUser();
        }
    }
    
    /**
     * Lets a caller shut the pane down without hiding or disposing the dialog, unlike the OK and
     * Cancel paths.
     */
    public void closeDown(){
        sdp.closeDown();
    }
}
