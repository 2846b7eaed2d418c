/*
 * Stand-in for the Tricerasoft song store (www.tricerasoft.com/cgi-bin/KaraokeDownloads/...). It serves its
 * catalog as database.zip (database.xml, from catalog.xml beside this class), opens reseller accounts (TCM codes)
 * and answers every purchase unpaid: accounts hold no credit, credit packs and card payments are refused, credit
 * claims find no credit and song downloads are refused. GET /requests lists the requests it answered.
 */
package com.cyvatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SongStore
{
    private final HttpServer server;
    private final Set<String> accounts = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public SongStore(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // usage: SongStore [port (8445)]
    public static void main(String[] args) throws IOException
    {
        SongStore store = new SongStore(args.length > 0 ? Integer.parseInt(args[0]) : 8445);
        System.out.println("Tricerasoft song store stand-in on http://localhost:" + store.getPort());
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** The requests answered, oldest first: script and answer (card data is not kept). */
    public List<String> requests()
    {
        return List.copyOf(requests);
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath().toLowerCase();
        String script = path.substring(path.lastIndexOf('/') + 1);
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        String account = param(query, "uniqueID");
        int status = 200;
        String answer;
        byte[] out = null;
        switch (script)
        {
            case "database.zip":
                out = catalogZip();
                answer = "catalog, " + out.length + " bytes";
                break;
            case "createaccount.asp":
                account = String.format("TCM%017d", ThreadLocalRandom.current().nextLong(100000000000000000L));
                accounts.add(account);
                answer = "Account: " + account;
                break;
            case "checkcredits.asp":
                answer = accounts.contains(account) ? "Credit(s): 0" : "Unknown account " + account;
                break;
            case "purchasecredits.asp":
                answer = "Payment refused, no credit pack was added to " + account;
                break;
            case "claimcredit.asp":
                answer = accounts.contains(account) ? "No credit left on account " + account
                        : "Unknown account " + account;
                break;
            case "purchasexmlcc5.asp":
                answer = "Payment refused for song " + param(query, "Song_Code");
                break;
            case "downloadsong.aspx":
                status = 402;
                answer = "Song " + param(query, "songcode") + " has not been paid for";
                break;
            case "requests":
                answer = String.join("\n", requests);
                break;
            default:
                status = 404;
                answer = "Not found";
        }
        if (!script.equals("requests"))
            requests.add(script + " " + answer);
        if (out == null)
            out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String param(String query, String name)
    {
        for (String pair : query.split("&"))
            if (pair.toLowerCase().startsWith(name.toLowerCase() + "="))
                return pair.substring(name.length() + 1);
        return "";
    }

    private byte[] catalogZip() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); InputStream catalog = getClass().getResourceAsStream("catalog.xml"))
        {
            zip.putNextEntry(new ZipEntry("database.xml"));
            catalog.transferTo(zip);
        }
        return bytes.toByteArray();
    }
}
