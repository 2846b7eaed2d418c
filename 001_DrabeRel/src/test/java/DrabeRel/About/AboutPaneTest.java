/*
 * Checks that LicenseManager refuses keys that do not validate, leaving its status INVALID and the
 * program unlicensed. It also checks that the About dialog's Reset All button zeroes the shared
 * Main.accounting totals and the bribe-credit label it shows.
 */
package DrabeRel.About;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.License.LicenseManager;
import DrabeRel.Main;

import java.awt.Component;
import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;

// The About box: the licence nag's key import and the Accounting tab; needs a display (xvfb-run)
public class AboutPaneTest {

    /**
     * Searches the component tree depth first and returns the first button whose text equals the
     * given text, or null. A match inside a child container is searched for a second time in order
     * to return it.
     */
    static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton b && text.equals(b.getText())) return b;
            if (k instanceof Container kc && button(kc, text) != null) return button(kc, text);
        }
        return null;
    }

    @Test
    public void aKeyThatIsNotValidIsRefused() {
        LicenseManager lm = LicenseManager.get();
        String forged = Base64.getEncoder().encodeToString("{\"name\":\"Eve\"}|SIG:deadbeef".getBytes(StandardCharsets.UTF_8));
        // The payload is wrapped in header and end lines, unlike the bare string checked below, so
        // both a framed and an unframed input are refused.
        String key = ":CYVATIX LICENSE\n" + forged + "\n:END";
        assertFalse(lm.validateAndStore(key, true)); // as the nag's import does
        assertEquals(LicenseManager.LicenseStatus.INVALID, lm.getStatus());
        assertFalse(lm.validateAndStore("not a key", true));
        assertFalse(lm.isLicensed());
    }

    @Test
    public void resetAllClearsTheAccounting() {
        // Main.accounting is shared static state, so a nonzero total is added first to give Reset
        // All something to clear.
        Main.accounting.addTotalBribeCredits(300);
        AboutPane about = new AboutPane(null, new JTextPane(), null);
        button(about.getContentPane(), "Reset All").doClick();
        assertEquals("0.00", Main.accounting.getTotalBribeCredits());
        assertEquals("$0.00", about.bribeCredits.getText());
        about.dispose();
    }
}
