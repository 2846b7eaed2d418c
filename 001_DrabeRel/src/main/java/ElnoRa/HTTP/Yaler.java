package ElnoRa.HTTP;

import DrabeRel.Main;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * Yaler relay: makes the built-in HTTP server reachable from outside the venue network.
 * It keeps a connection open to the relay host (PTTH upgrade for the relay domain); each
 * connection the relay switches over (101) carries a browser's request to the HTTP server.
 * Off unless a relay is set: -Dqup.yaler=host[:port]/relaydomain
 */
public class Yaler {

    public Yaler()
    {
        String relay = System.getProperty("qup.yaler", "");
        int slash = relay.indexOf('/');
        if (slash < 1 || Main.http == null) return;
        String host = relay.substring(0, slash);
        String domain = relay.substring(slash + 1);
        int port = 80;
        if (host.contains(":")) {
            port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
            host = host.substring(0, host.indexOf(':'));
        }
        while (true) {
            try {
                Socket s = new Socket(host, port);
                s.getOutputStream().write(("POST /" + domain + " HTTP/1.1\r\nUpgrade: PTTH/1.0\r\nConnection: Upgrade\r\nHost: "
                        + host + "\r\n\r\n").getBytes(ISO_8859_1));
                InputStream in = s.getInputStream();
                String status = String.valueOf(NanoHTTPD.readLine(in));
                for (String line = NanoHTTPD.readLine(in); line != null && !line.isEmpty(); line = NanoHTTPD.readLine(in)) {
                    // relay response headers
                }
                if (status.contains(" 101 ")) {
                    Main.http.handle(s);
                } else {
                    s.close();
                    // 204: nobody asked within the relay's timeout; anything else: wait before asking again
                    if (!status.contains(" 204 ")) Thread.sleep(5000);
                }
            } catch (IOException ioe) {
                System.out.println("Yaler relay " + relay + ": " + ioe.getMessage());
                try { Thread.sleep(5000); } catch (InterruptedException ie) { return; }
            } catch (InterruptedException ie) {
                return;
            }
        }
    }
}
