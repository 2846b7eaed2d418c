/*
 * Starts one HTTP server for the whole class, with the rotation and playlist engines linked to
 * each other in both directions. The tests then check that the venue pages are served, and that
 * adding a singer to the rotation shows up as a new data line on the event stream.
 */
package ElnoRa.HTTP;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Main;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistPane;
import DrabeRel.ResourceExtractor;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationPane;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The venue display: pages and the live event stream of the HTTP server, wired as Main does
public class HTTPServerTest {

    static int port;
    static RotationEngine re;

    @BeforeAll
    static void startServer() throws Exception {
        ResourceExtractor.extractResources();
        // the packaged program extracts www/ from its jar
        try (InputStream in = HTTPServerTest.class.getResourceAsStream("/www/kcombo.html")) {
            // The frameset page is copied from the test classpath into the app folder, replacing
            // any older copy, so that /kcombo.html has a file to serve.
            Files.copy(in, Main.appFile("www/kcombo.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        KaraokeConfigPane.NEVER_CLOSES = true;
        // The port comes from a socket that is bound to port 0 and then closed, and the number is
        // handed on to the server.
        port = NanoHTTPDTest.freePort();
        HTTPServer http = new HTTPServer(port);
        // The rotation engine is kept in a static field because the stream test adds a singer
        // through it after setup.
        re = new RotationEngine(false, new RotationPane(null));
        PlaylistEngine pe = new PlaylistEngine(false);
        pe.registerRotationEngine(re);
        pe.registerPlaylistPane(new PlaylistPane(null));
        re.registerPlaylistEngine(pe);
        http.registerPlaylistEngine(pe);
        http.registerRotationEngine(re);
    }

    static String get(String path) throws Exception {
        return NanoHTTPDTest.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))).body();
    }

    @Test
    public void venuePagesAreServed() throws Exception {
        assertTrue(get("/rotation.html").contains("singers in rotation"));
        assertTrue(get("/left.html").contains("Customer Song List"));
        assertTrue(get("/kcombo.html").contains("<frame src=\"rotation.html\""));
        assertTrue(get("/update.js").contains("karaoke/events"));
    }

    @Test
    public void eventStreamPushesRotationChanges() throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            // With a 10 s read timeout, an event that never arrives ends in an exception instead
            // of a hung test.
            s.setSoTimeout(10000);
            s.getOutputStream().write("GET /karaoke/events HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            assertEquals("HTTP/1.1 200 OK", in.readLine());
            String line;
            // Skips the status and header lines until the first data line, which holds the state
            // before Zed is added. The next data line must then carry Zed as a JSON name.
            while (!(line = in.readLine()).startsWith("data: ")) { }
            assertFalse(line.contains("Zed"));
            re.addSingerToRotation("Zed", "zedhash");
            while (!(line = in.readLine()).startsWith("data: ")) { }
            assertTrue(line.contains("\"name\":\"Zed\""), line);
        }
    }
}
