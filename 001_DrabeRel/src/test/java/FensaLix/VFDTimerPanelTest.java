/*
 * Checks that clicking the VFDTimerPanel flips it between remaining and elapsed time, starting at
 * remaining. Each click is a synthetic MOUSE_CLICKED event sent straight to the panel with
 * dispatchEvent.
 */
package FensaLix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

public class VFDTimerPanelTest {

    @Test
    public void aClickTogglesBetweenRemainingAndElapsed() {
        VFDTimerPanel vfd = new VFDTimerPanel();
        assertFalse(vfd.isShowingElapsed());
        vfd.dispatchEvent(new MouseEvent(vfd, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        assertTrue(vfd.isShowingElapsed());
        vfd.dispatchEvent(new MouseEvent(vfd, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        assertFalse(vfd.isShowingElapsed());
    }
}
