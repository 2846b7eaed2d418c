/*
 * Exercises the small HTTP server on its own. An anonymous subclass answers /echo with the
 * parameters it parsed and leaves every other path to the base file serving. That file serving is
 * then used for ranged reads and for path checks under a home folder, and a second bind to a busy
 * port is tried.
 */
package ElnoRa.HTTP;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NanoHTTPDTest {

    @TempDir
    Path home;

    /**
     * Binds port 0 so the OS picks a free port, reads the number and closes the socket so that a
     * server can take it.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static HttpResponse<String> send(HttpRequest.Builder rb) throws Exception {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(rb.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Echoes the parameters it was given, or serves files from myFileDir. */
    static NanoHTTPD echoServer(int port) throws IOException {
        return new NanoHTTPD(port) {
            @Override
            public Response serve(String uri, String method, Properties header, Properties parms, Socket socket) {
                // Only /echo is answered here. The reply joins the method, SINGERNAME and PHOTO,
                // and a missing parameter shows up as null through string concatenation.
                if (!uri.equals("/echo")) return super.serve(uri, method, header, parms, socket);
                return new Response("200 OK", "text/plain", method + " " + parms.getProperty("SINGERNAME") + "|" + parms.getProperty("PHOTO"));
            }
        };
    }

    @Test
    public void queryAndMultipartParametersReachServe() throws Exception {
        int port = freePort();
        echoServer(port);
        URI echo = URI.create("http://localhost:" + port + "/echo");
        // The query is percent-decoded and + becomes a space, so %C3%AB gives ë and %26 gives an
        // ampersand inside the value. UPLOADPHOTO has no value and PHOTO is absent, hence the
        // null.
        assertEquals("GET Zoë & Co|null",
                send(HttpRequest.newBuilder(URI.create(echo + "?SINGERNAME=Zo%C3%AB+%26+Co&UPLOADPHOTO"))).body());
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"SINGERNAME\"\r\n\r\nAnn\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"PHOTO\"\r\n\r\nAAEC/w==\r\n--XyZ--\r\n";
        // The multipart body is split on the XyZ boundary named in Content-Type, and each part's
        // name becomes a parameter just as a query field would.
        assertEquals("POST Ann|AAEC/w==", send(HttpRequest.newBuilder(echo)
                .header("Content-Type", "multipart/form-data; boundary=XyZ")
                .POST(HttpRequest.BodyPublishers.ofString(body))).body());
    }

    @Test
    public void rangeRequestGetsThatPartOfTheFile() throws Exception {
        Files.writeString(home.resolve("songs.txt"), "0123456789");
        int port = freePort();
        echoServer(port).myFileDir = home.toFile();
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/songs.txt"));
        // Range ends are inclusive: bytes 2-5 of the ten-byte file are "2345", answered with 206
        // and a Content-Range of 2-5 out of 10. A start of 10 equals the file length, so that
        // request gets 416.
        HttpResponse<String> r = send(rb.header("Range", "bytes=2-5"));
        assertEquals(206, r.statusCode());
        assertEquals("2345", r.body());
        assertEquals("bytes 2-5/10", r.headers().firstValue("Content-Range").orElse(""));
        assertEquals(416, send(rb.setHeader("Range", "bytes=10-")).statusCode());
    }

    @Test
    public void serveFileRefusesPathsOutOfTheHomeDir() throws Exception {
        File www = Files.createDirectory(home.resolve("www")).toFile();
        Files.writeString(home.resolve("secret.txt"), "x");
        NanoHTTPD server = echoServer(freePort());
        // Leaving www through .. and asking for the folder itself both get 403. secret.txt lies
        // outside www, so asking for it inside www is simply not found.
        assertEquals("403 Forbidden", server.serveFile("/../secret.txt", new Properties(), www, false).status);
        assertEquals("403 Forbidden", server.serveFile("/", new Properties(), www, false).status);
        assertEquals("404 Not Found", server.serveFile("/secret.txt", new Properties(), www, false).status);
    }

    @Test
    public void aPortInUseThrowsIOException() throws Exception {
        int port = freePort();
        echoServer(port);
        // The constructor binds at once, so building a second server on the same port fails with
        // IOException.
        assertThrows(IOException.class, () -> echoServer(port));
    }
}
