/*
 * An application-modal, always-on-top dialog that hosts a UserEditorPanel for one
 * SingerDatabaseEntry, and building it also shows it. The panel is handed this dialog, and close()
 * disposes it. The flags passed to the constructor and the DatabaseManager are kept in public
 * fields.
 */
package DrabeRel.Database;

import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.SkinnedTitleBar;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class UserEditorDialog extends JDialog{
    UserEditorPanel uep;
    
    JDialog d = this;
    
    public boolean isNewUser = false;
    public boolean isExistingUser = false;
    
    public DatabaseManager dbm;
    

    public UserEditorDialog(SingerDatabaseEntry s, DatabaseManager dbm, String t, boolean isNew, boolean isEditUser, RotationEngine re){
    
        // Casting null to Window makes the call resolve to the Window-owner overload.
        this((Window)null, s, dbm, t, isNew, isEditUser, re);
    }
    
    public UserEditorDialog(Window owner, SingerDatabaseEntry s, DatabaseManager dbm, String t, boolean isNew, boolean isEditUser, RotationEngine re){
        super(owner);

        isNewUser = isNew;
        isExistingUser = isEditUser;

        this.dbm = dbm;

        d.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        d.setAlwaysOnTop(true);

        JPanel content = SkinnedTitleBar.install(this, t, null, false);
        content.setBackground(SkinTheme.get().panelBg);

        uep = new UserEditorPanel(this, s, dbm, re);
        content.add(uep);
        // The dialog takes the panel's preferred size at a fixed 200,200 position, and pack is not
        // called.
        d.setBounds(200, 200, uep.getPreferredSize().width, uep.getPreferredSize().height);

        // Because the dialog is application-modal, setVisible(true) blocks. The constructor
        // therefore returns only after the dialog is hidden or disposed, for example through
        // close.
        d.setVisible(true);
    }
    
    public void close(){
        dispose();
    }
}
