/*
 * Checks end to end that volume OSC messages sent over UDP move the player and filler volume
 * sliders. The test puts fresh sliders in the static fields and starts an OSCReceiver on a free
 * local port. It then sends a float argument to one address and an int to the other through
 * OSCSender, and polls both sliders until they hold the sent values.
 */
package FensaLix.OSC;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Main;

import FensaLix.PlayerGUI;

import java.net.DatagramSocket;

import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

public class OSCRemoteTest {

    @Test
    public void volumeMessagesFromAFloatSenderSetTheVolumeSliders() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is closed again so the receiver
        // can bind it.
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        PlayerGUI.volumeBar = new JSlider(1, 100, 50);
        Main.fillerVolumeBar = new JSlider(0, 100, 50);
        OSCReceiver receiver = new OSCReceiver(port, null);
        assertTrue(receiver.startReceiver());
        receiver.updateOSCRecieveListeners();
        try {
            OSCSender sender = new OSCSender("127.0.0.1", port);
            sender.sendOSCMessage("/qup_cmd_volume", new Object[] { 75.0f });
            sender.sendOSCMessage("/qup_cmd_filler_volume", new Object[] { 30 });
            // Delivery happens on the receiver's side, so this waits at most 100 × 50 ms = 5 s for
            // both values before asserting.
            for (int i = 0; i < 100 && (PlayerGUI.volumeBar.getValue() != 75 || Main.fillerVolumeBar.getValue() != 30); i++)
                Thread.sleep(50);
            assertEquals(75, PlayerGUI.volumeBar.getValue());
            assertEquals(30, Main.fillerVolumeBar.getValue());
        } finally {
            receiver.removeReceiver();
        }
    }
}
