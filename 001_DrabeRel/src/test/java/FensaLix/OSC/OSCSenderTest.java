/*
 * Checks that OSCSender delivers a message to a listener on localhost. An OSCPortIn from the same
 * OSC library listens on a free port, and its listener puts each message for the address into a
 * queue. The test takes the message from the queue and checks its integer argument.
 */
package FensaLix.OSC;

import static org.junit.jupiter.api.Assertions.*;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;

import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class OSCSenderTest {

    @Test
    public void aMessageReachesAReceiverOnLocalhost() throws Exception {
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        OSCPortIn in = new OSCPortIn(port);
        BlockingQueue<OSCMessage> got = new LinkedBlockingQueue<>();
        in.addListener("/qup_msg_timeleft", (time, message) -> got.add(message));
        in.startListening();
        try {
            new OSCSender("127.0.0.1", port).sendOSCMessage("/qup_msg_timeleft", new Object[] { 42 });
            // poll waits at most 5 s and gives null on timeout, which assertNotNull then reports
            // as a failure.
            OSCMessage m = got.poll(5, TimeUnit.SECONDS);
            assertNotNull(m);
            assertEquals(42, m.getArguments()[0]);
        } finally {
            in.stopListening();
            in.close();
        }
    }
}
