package DrabeRel.Utils;

import DrabeRel.Config.KaraokeConfigPane;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Posts each record of Main's notice logger to a log script on the server of HTTP_Client's base address
 * (Main's /ms: argument). Posts go out in the background; a failed one goes to this handler's ErrorManager
 * (stderr), never back into the logger.
 */
public class LogNoticeToWebserver extends Handler {

    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final String script;

    public LogNoticeToWebserver() {
        this("/srvc/lognotice.php", Level.INFO);
    }

    LogNoticeToWebserver(String script, Level level) {
        this.script = script;
        setLevel(level);
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        // before Main has set up its HTTP_Client there is no server to post to
        if (!isLoggable(record) || HTTP_Client.baseUrl == null) {
            return;
        }
        String body = "venue=" + encode(KaraokeConfigPane.VENUE_NAME) + "&level=" + record.getLevel().getName()
                + "&message=" + encode(getFormatter().format(record));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(HTTP_Client.baseUrl + script))
                .timeout(Duration.ofSeconds(10))
                .header("content-type", "application/x-www-form-urlencoded")
                .header("X-QUP-Secret", HTTP_Client.API_SECRET)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        client.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, t) -> {
            if (t != null) {
                reportError("Could not post a log record to " + request.uri(), t instanceof Exception e ? e : new Exception(t),
                        ErrorManager.WRITE_FAILURE);
            } else if (response.statusCode() != 200) {
                reportError("Log server " + request.uri() + " answered HTTP " + response.statusCode(), null,
                        ErrorManager.WRITE_FAILURE);
            }
        });
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    @Override
    public void flush() {
        // each record is sent as it is published
    }

    @Override
    public void close() {
        setLevel(Level.OFF);
    }
}
