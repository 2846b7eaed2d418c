/*
 * Stand-in for the venue portal the engine reports to: updatevenueplaylist.php, updatesession.php and
 * checkvenuelicense.php on www.venue-portal.example, uploadphoto.php on www.karaoke-service.example and the
 * log scripts lognotice.php / logtriceraerror.php on the stats server named by Main's /ms: argument.
 * POST /srvc/<script> records what was sent (photos are saved as files), GET /srvc/<script> lists the records.
 * The venue licence check always refuses.
 */
package com.cyvatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VenuePortal
{
    private static final List<String> SCRIPTS = List.of("updatevenueplaylist.php", "updatesession.php",
            "checkvenuelicense.php", "uploadphoto.php", "lognotice.php", "logtriceraerror.php");

    private final HttpServer server;
    private final File photoDir;
    private final Map<String, List<String>> records = new ConcurrentHashMap<>();

    public VenuePortal(int port, File photoDir) throws IOException
    {
        this.photoDir = photoDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/srvc/", this::handle);
        server.start();
    }

    // usage: VenuePortal [port (8444)] [photo folder (portal-photos)]
    public static void main(String[] args) throws IOException
    {
        VenuePortal portal = new VenuePortal(args.length > 0 ? Integer.parseInt(args[0]) : 8444,
                new File(args.length > 1 ? args[1] : "portal-photos"));
        System.out.println("Venue portal stand-in on http://localhost:" + portal.getPort());
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** What was posted to a script, oldest first. */
    public List<String> records(String script)
    {
        return List.copyOf(records.getOrDefault(script, List.of()));
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String script = ex.getRequestURI().getPath().substring("/srvc/".length());
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = 200;
        String answer;
        if (!SCRIPTS.contains(script))
        {
            status = 404;
            answer = "No such script";
        }
        else if (ex.getRequestMethod().equals("GET"))
        {
            answer = String.join("\n", records(script));
        }
        else
        {
            String record;
            if (script.equals("uploadphoto.php"))
            {
                String query = ex.getRequestURI().getQuery();
                String name = new File(query == null ? "" : query.substring(query.indexOf('=') + 1)).getName();
                photoDir.mkdirs();
                Files.write(new File(photoDir, name).toPath(), body);
                record = name + " " + body.length + " bytes";
            }
            else
            {
                record = URLDecoder.decode(new String(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            }
            records.computeIfAbsent(script, k -> new CopyOnWriteArrayList<>()).add(record);
            // no venue licence is granted here
            answer = script.equals("checkvenuelicense.php") ? "[FAIL]" : "OK";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
