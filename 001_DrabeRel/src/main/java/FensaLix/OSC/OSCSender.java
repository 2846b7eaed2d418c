/*
 * Wraps an OSC output port for a host and port. If construction fails, the error is logged and
 * sender stays null, and after that every send is skipped without notice.
 */
package FensaLix.OSC;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortOut;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSCSender {

    OSCPortOut sender;

    public OSCSender(String ip, int port) {
        try {
            sender = new OSCPortOut(InetAddress.getByName(ip), port);
        } catch (IOException ex) {
            Logger.getLogger(OSCSender.class.getName()).log(Level.SEVERE, "OSC sender " + ip + ":" + port, ex);
        }
    }

    public void sendOSCMessage(String address, Object[] args) {
        if (sender == null || address == null) return;
        try {
            // Arrays.asList throws on a null args array. Send failures are logged only at FINE.
            sender.send(new OSCMessage(address, Arrays.asList(args)));
        } catch (IOException ex) {
            Logger.getLogger(OSCSender.class.getName()).log(Level.FINE, "OSC send " + address, ex);
        }
    }
}
