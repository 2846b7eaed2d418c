package DrabeRel.Cloud;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.json.JSONObject;

import venuecloud.CloudService;

/** Runs the cloud stand-in (stubs/cloud-service, on the MariaDB of -Dcloud.jdbc.url) and points the program at it. */
public final class CloudStandIn {

    /**
     * Base URL of the service started once per JVM. Null until start first runs.
     */
    private static String base;

    /**
     * The service and config directory are set up only once. Every call re-points CloudHttpClient,
     * which undoes a base URL a test changed. Port 0 lets the system pick a free port.
     */
    public static synchronized String start() throws Exception {
        if (base == null) {
            // Set before the service starts, so the program's config goes into a fresh temporary
            // directory.
            System.setProperty("qup.config.dir", Files.createTempDirectory("qup-config").toString());
            base = "http://localhost:" + CloudService.start(0).getAddress().getPort();
        }
        CloudHttpClient.setBaseUrl(base);
        return base;
    }

    /** Follows the link of the first verification mail the cloud sent to {@code email}. */
    public static void clickVerificationLink(String email) throws Exception {
        // Reads only the first message. Everything from the first "http" to the end of the body is
        // taken as the link.
        String mail = get(base + "/mail?to=" + email).getJSONArray("messages").getJSONObject(0).getString("body");
        get(mail.substring(mail.indexOf("http")));
    }

    /** A venue registered through CloudHttpClient and verified. */
    public static int verifiedVenue() throws Exception {
        start();
        String email = "venue" + System.nanoTime() + "@example.com";
        int venueId = CloudHttpClient.register(email, "Test Bar").getInt("venue_id");
        clickVerificationLink(email);
        return venueId;
    }

    public static JSONObject get(String url) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)));
    }

    public static JSONObject post(String url, JSONObject body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private static JSONObject send(HttpRequest.Builder rb) throws Exception {
        // Every reply body is parsed as JSON, so a reply that is not JSON throws.
        return new JSONObject(HttpClient.newHttpClient().send(rb.build(), HttpResponse.BodyHandlers.ofString()).body());
    }
}
