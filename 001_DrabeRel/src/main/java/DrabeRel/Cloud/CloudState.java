package DrabeRel.Cloud;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Background poll of the venue's cloud status. Polls the venue registered in
 * CloudConfigPane, else the one given to {@link #startPolling}; the last
 * known status stays while the cloud is unreachable.
 */
public final class CloudState
{
    private static final long POLL_SECONDS = 60L;

    private static volatile String status = "";
    private static volatile int startVenueId = -1;
    private static ScheduledExecutorService scheduler;

    private CloudState() {}

    /** Start background polling. Safe to call multiple times and with no venue. */
    public static synchronized void startPolling(int venueId)
    {
        shutdown();
        startVenueId = venueId;
        scheduler = Executors.newSingleThreadScheduledExecutor(r ->
        {
            Thread t = new Thread(r, "CloudState");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(CloudState::refreshOnce, 0, POLL_SECONDS, TimeUnit.SECONDS);
    }

    /** Poll now (in the background when polling runs). */
    public static synchronized void refreshNow()
    {
        if (scheduler != null) scheduler.execute(CloudState::refreshOnce);
        else refreshOnce();
    }

    /** Last known venue status ("pending_verification", "active", "banned"…), "" when unknown. */
    public static String currentStatus() { return status; }

    public static boolean isCloudReady() { return CloudConfigPane.CLOUD_ENABLED && "active".equals(status); }

    public static synchronized void shutdown()
    {
        if (scheduler != null) scheduler.shutdownNow();
        scheduler = null;
    }

    public static synchronized void resetForTest()
    {
        shutdown();
        status = "";
        startVenueId = -1;
    }

    private static void refreshOnce()
    {
        int venueId = CloudConfigPane.VENUE_ID > 0 ? CloudConfigPane.VENUE_ID : startVenueId;
        if (venueId <= 0)
        {
            status = "";
            return;
        }
        JSONObject r = CloudHttpClient.getVenueStatus(venueId);
        if (r.optBoolean("ok", false)) status = r.optString("status", "");
        else if (r.has("http_status")) status = "";
    }
}
