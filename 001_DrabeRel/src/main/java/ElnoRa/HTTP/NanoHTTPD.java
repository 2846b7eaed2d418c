/*
 * Runs a minimal HTTP/1.0 server in which every connection carries exactly one request. A daemon
 * thread accepts connections and passes each to handle(), which starts a second daemon thread per
 * connection. That thread parses the request line, query string, headers and any POST body into
 * Properties, calls serve() and writes the returned Response with send(). By default serve()
 * delegates to serveFile(), which maps the URI onto myFileDir and answers with a file, a byte
 * range, a redirect, a listing or an error. A subclass may override serve(); a null Response means
 * the handler has already written what it wanted, because the socket is closed as soon as serve()
 * returns.
 */
package ElnoRa.HTTP;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.input.BoundedInputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A small embeddable HTTP server after NanoHTTPD 1.x (Jarno Elonen), modified for QUP:
 * serve() also gets the client socket, and a null Response means the handler
 * has taken the socket over (Server-Sent Events). One request per connection.
 */
public class NanoHTTPD {

    /**
     * Each string is the rest of the status line, which send() writes after "HTTP/1.0 ".
     */
    static final String HTTP_OK = "200 OK", HTTP_PARTIALCONTENT = "206 Partial Content",
            HTTP_RANGE_NOT_SATISFIABLE = "416 Requested Range Not Satisfiable", HTTP_REDIRECT = "301 Moved Permanently",
            HTTP_NOTMODIFIED = "304 Not Modified", HTTP_FORBIDDEN = "403 Forbidden", HTTP_NOTFOUND = "404 Not Found",
            HTTP_BADREQUEST = "400 Bad Request", HTTP_INTERNALERROR = "500 Internal Server Error";
    /**
     * MIME_DEFAULT_BINARY is the fallback that serveFile() uses when no type can be guessed from
     * the file name.
     */
    static final String MIME_PLAINTEXT = "text/plain", MIME_HTML = "text/html", MIME_DEFAULT_BINARY = "application/octet-stream";

    /**
     * Root folder for the default serve(); if it is null or not a directory, serveFile() answers
     * 500.
     */
    public File myFileDir;

    /**
     * Binds the port and starts serving; throws IOException when the port is taken.
     */
    public NanoHTTPD(int port) throws IOException
    {
        // The ServerSocket constructor binds at once, so a busy port throws here before any thread
        // is started.
        this(new ServerSocket(port));
    }

    protected NanoHTTPD(final ServerSocket ss)
    {
        // The accept loop ends only when accept() throws, for instance after ss is closed. All
        // per-connection work happens in handle(), so the loop does nothing but wait for the next
        // client.
        Thread t = new Thread(() -> {
            try {
                while (true) handle(ss.accept());
            } catch (IOException ioe) {
                // server socket closed
            }
        }, "NanoHTTPD-" + ss.getLocalPort());
        // As a daemon thread it does not keep the JVM alive after the rest of the program has
        // exited.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Override to answer requests; by default serves files from myFileDir.
     */
    public Response serve( String uri, String method, Properties header, Properties parms, Socket socket )
    {
        // Directory listings are allowed on this default path.
        return serveFile(uri, header, myFileDir, true);
    }

    /**
     * Status, content type, an optional body stream and extra headers. send() closes data once it
     * has written it.
     */
    public static class Response {
        final String status;
        final String mimeType;
        final InputStream data;
        final Properties header = new Properties();

        public Response( String status, String mimeType, InputStream data )
        {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public Response( String status, String mimeType, String txt )
        {
            // Content-Length counts UTF-8 bytes, not characters: "é" is 1 char but 2 bytes.
            this(status, mimeType, new ByteArrayInputStream(txt.getBytes(UTF_8)));
            header.put("Content-Length", String.valueOf(txt.getBytes(UTF_8).length));
        }
    }

    /**
     * Answers one connection on its own thread (also used by Yaler for relayed connections).
     */
    void handle(final Socket socket)
    {
        Thread t = new Thread(() -> {
            // try-with-resources closes the socket on every path, including after serve() returns
            // null.
            try (socket) {
                // A 30 s read timeout makes a silent client's reads throw SocketTimeoutException,
                // an IOException, which ends the session quietly.
                socket.setSoTimeout(30000);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                // If the stream ends at once, readLine() returns null and String.valueOf makes
                // that "null", a single token, so the request gets the 400 below.
                StringTokenizer st = new StringTokenizer(String.valueOf(readLine(in)));
                if (st.countTokens() < 2) {
                    // "GET" is passed so that send() writes the error body.
                    send(socket.getOutputStream(), "GET", new Response(HTTP_BADREQUEST, MIME_PLAINTEXT, "BAD REQUEST: Syntax error."));
                    return;
                }
                // The method is upper-cased, so the "POST" and "HEAD" checks further on ignore
                // case.
                String method = st.nextToken().toUpperCase();
                String uri = st.nextToken();
                Properties header = new Properties();
                Properties parms = new Properties();
                try {
                    // The query is split off before the path is URL-decoded, so an encoded "%3F"
                    // stays part of the path.
                    if (uri.indexOf('?') >= 0) {
                        decodeParms(uri.substring(uri.indexOf('?') + 1), parms);
                        uri = uri.substring(0, uri.indexOf('?'));
                    }
                    // A malformed escape such as "%G1" throws IllegalArgumentException, which is
                    // caught below and answered with 400.
                    uri = URLDecoder.decode(uri, UTF_8);
                    // Headers are read up to the blank line or the end of the stream. Names are
                    // lower-cased, so lookups elsewhere use keys such as "range" and
                    // "if-none-match".
                    for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                        int p = line.indexOf(':');
                        // Lines with no colon, or with a colon first, are dropped.
                        if (p > 0) header.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
                    }
                    if (method.equals("POST")) {
                        // A non-numeric Content-Length throws NumberFormatException, and a
                        // negative one makes readNBytes throw IllegalArgumentException; both lead
                        // to 400. A body shorter than declared is read only as far as the stream
                        // goes.
                        byte[] body = in.readNBytes(Integer.parseInt(header.getProperty("content-length", "0").trim()));
                        String type = header.getProperty("content-type", "");
                        if (type.toLowerCase().startsWith("multipart/form-data")) decodeMultipart(body, type, parms);
                        else decodeParms(new String(body, ISO_8859_1), parms);
                    }
                } catch (IllegalArgumentException iae) {
                    send(socket.getOutputStream(), method, new Response(HTTP_BADREQUEST, MIME_PLAINTEXT, "BAD REQUEST: " + iae.getMessage()));
                    return;
                }
                Response r;
                // Any RuntimeException from serve() becomes a 500 reply carrying the exception
                // text.
                try {
                    r = serve(uri, method, header, parms, socket);
                } catch (RuntimeException rte) {
                    rte.printStackTrace(System.err);
                    r = new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: " + rte);
                }
                // null: the handler has taken the socket and is done with it
                if (r != null) send(socket.getOutputStream(), method, r);
            } catch (IOException ioe) {
                // client went away
            }
        }, "NanoHTTPD-session");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads one CRLF (or LF) terminated header line byte by byte, leaving the rest of the stream unread.
     */
    static String readLine(InputStream in) throws IOException
    {
        // Each byte becomes one char, so the bytes map as ISO-8859-1. Reading one byte at a time
        // keeps the POST body in the stream for readNBytes().
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        // Null only when the stream ended before any byte arrived; an empty string is the blank
        // line that ends the headers.
        return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }

    /**
     * Decodes url-encoded parameters ("a=1&b=2") into p; a name without '=' gets "".
     */
    private void decodeParms(String parms, Properties p)
    {
        // "a=1&b&&a=2" gives a="2" (a later duplicate overwrites an earlier one) and b=""; the
        // empty piece between "&&" is skipped.
        for (String e : parms.split("&")) {
            if (e.isEmpty()) continue;
            int sep = e.indexOf('=');
            p.put(URLDecoder.decode(sep >= 0 ? e.substring(0, sep) : e, UTF_8).trim(),
                    sep >= 0 ? URLDecoder.decode(e.substring(sep + 1), UTF_8) : "");
        }
    }

    /**
     * Puts every part of a multipart/form-data body into p as text, by its field name.
     */
    private void decodeMultipart(byte[] body, String contentType, Properties p)
    {
        // 9 is the length of "boundary=". 'boundary="xyz"; x=y' loses its quotes, is cut at ';'
        // and becomes "--xyz".
        int b = contentType.indexOf("boundary=");
        if (b < 0) throw new IllegalArgumentException("Content type is multipart/form-data but boundary missing.");
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps every byte to one char, so splitting cannot damage bytes, and
        // getBytes(ISO_8859_1) below restores them before the UTF-8 decode.
        String s = new String(body, ISO_8859_1);
        for (String part : s.split(java.util.regex.Pattern.quote(boundary))) {
            // A part's headers end at its first blank line. Pieces with no name= before that
            // point, such as the preamble and the closing "--", are skipped.
            int end = part.indexOf("\r\n\r\n");
            int n = part.indexOf("name=\"");
            if (end < 0 || n < 0 || n > end) continue;
            String value = part.substring(end + 4);
            // Drops the CRLF that sits just before the next boundary.
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            p.put(part.substring(n + 6, part.indexOf('"', n + 6)), new String(value.getBytes(ISO_8859_1), UTF_8));
        }
    }

    private void send(OutputStream out, String method, Response r) throws IOException
    {
        // The status line is always HTTP/1.0, followed by the header lines from r.header.
        StringBuilder sb = new StringBuilder("HTTP/1.0 " + r.status + "\r\n");
        if (r.mimeType != null) sb.append("Content-Type: ").append(r.mimeType).append("\r\n");
        for (String key : r.header.stringPropertyNames()) {
            sb.append(key).append(": ").append(r.header.getProperty(key)).append("\r\n");
        }
        // Matches the one-request-per-connection design: the client must not reuse the socket.
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(ISO_8859_1));
        if (r.data != null) {
            // The body stream is closed even for HEAD, where it is not written, and also when
            // writing fails.
            try (InputStream data = r.data) {
                if (!method.equals("HEAD")) data.transferTo(out);
            }
        }
        out.flush();
    }

    /**
     * Serves a file (or a byte range of it) from homeDir; directories give their index.html,
     * else a listing when allowed.
     */
    public Response serveFile( String uri, Properties header, File homeDir, boolean allowDirectoryListing )
    {
        if (homeDir == null || !homeDir.isDirectory()) {
            return new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "INTERNAL ERROR: serveFile(): given homeDir is not a directory.");
        }
        // Only changes anything where the platform separator is not '/'.
        uri = uri.trim().replace(File.separatorChar, '/');
        // Rejects any URI that starts or ends with ".." or contains "../" anywhere.
        if (uri.startsWith("..") || uri.endsWith("..") || uri.contains("../")) {
            return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Won't serve ../ for security reasons.");
        }
        File f = new File(homeDir, uri);
        if (!f.exists()) {
            return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        }
        if (f.isDirectory()) {
            // "/songs" pointing at a folder is redirected to "/songs/", so that relative links in
            // its index.html or listing resolve inside it.
            if (!uri.endsWith("/")) {
                Response r = new Response(HTTP_REDIRECT, MIME_HTML, "<html><body>Redirected: <a href=\"" + uri + "/\">" + uri + "/</a></body></html>");
                r.header.put("Location", uri + "/");
                return r;
            }
            // An index.html is served in preference to a listing.
            if (new File(f, "index.html").exists()) {
                f = new File(f, "index.html");
            } else if (!allowDirectoryListing) {
                return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: No directory listing.");
            } else {
                StringBuilder sb = new StringBuilder("<html><body><h1>Directory " + uri + "</h1>");
                // list() returns null on an I/O error; the loop guard then yields an empty
                // listing.
                String[] files = f.list();
                for (int i = 0; files != null && i < files.length; i++) {
                    String name = files[i] + (new File(f, files[i]).isDirectory() ? "/" : "");
                    sb.append("<a href=\"").append(uri).append(name).append("\">").append(name).append("</a><br/>");
                }
                return new Response(HTTP_OK, MIME_HTML, sb.append("</body></html>").toString());
            }
        }

        // The type is guessed from the extension only.
        String mime = URLConnection.guessContentTypeFromName(f.getName());
        if (mime == null) mime = MIME_DEFAULT_BINARY;
        long len = f.length();
        // Built from the absolute path, the modification time and the length, so a change to any
        // of them normally yields another tag.
        String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + len).hashCode());
        try {
            Response r;
            String range = header.getProperty("range");
            // Only the first of several comma-separated ranges is used. With len=1000:
            // "bytes=100-199" gives 100..199, "bytes=-300" gives 700..999, "bytes=900-5000" is
            // clamped to 900..999, and an unparsable start such as "bytes=x-" falls back to start
            // 0.
            if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 0) {
                String from = range.substring(6, range.indexOf('-')).trim();
                String to = range.substring(range.indexOf('-') + 1).split(",")[0].trim();
                long start, end = len - 1;
                try {
                    if (from.isEmpty()) {
                        start = Math.max(0, len - Long.parseLong(to));
                    } else {
                        start = Long.parseLong(from);
                        if (!to.isEmpty()) end = Math.min(end, Long.parseLong(to));
                    }
                } catch (NumberFormatException nfe) {
                    start = 0;
                }
                if (start >= len || end < start) {
                    r = new Response(HTTP_RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    r.header.put("Content-Range", "bytes */" + len);
                    return r;
                }
                InputStream fis = new FileInputStream(f);
                // If the file has shrunk below start, skipNBytes throws EOFException, which is
                // answered with 403 below.
                fis.skipNBytes(start);
                // The bounded stream stops after end-start+1 bytes, the same figure as
                // Content-Length.
                r = new Response(HTTP_PARTIALCONTENT, mime, BoundedInputStream.builder().setInputStream(fis).setMaxCount(end - start + 1).get());
                r.header.put("Content-Length", String.valueOf(end - start + 1));
                r.header.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
            } else if (etag.equals(header.getProperty("if-none-match"))) {
                r = new Response(HTTP_NOTMODIFIED, mime, "");
            } else {
                r = new Response(HTTP_OK, mime, new FileInputStream(f));
                r.header.put("Content-Length", String.valueOf(len));
            }
            // Added to the 206, 304 and 200 replies alike.
            r.header.put("Accept-Ranges", "bytes");
            r.header.put("ETag", etag);
            return r;
        } catch (IOException ioe) {
            return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        }
    }
}
