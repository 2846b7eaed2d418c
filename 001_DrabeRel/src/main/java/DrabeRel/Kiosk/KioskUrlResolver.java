package DrabeRel.Kiosk;

import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Cloud.CloudHttpClient;
import DrabeRel.Cloud.CloudState;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * {@code KioskUrlResolver} polls the cloud every 60s for a fresh per-venue claim
 * link and caches it in memory.
 *
 * <p>Calls into: {@link DrabeRel.Cloud.CloudHttpClient} for the HTTP call,
 * {@link DrabeRel.Cloud.CloudState} for cloud readiness,
 * {@link DrabeRel.Cloud.CloudConfigPane} for the venue ID.</p>
 */
public final class KioskUrlResolver {

    private static final long POLL_SECONDS = 60L;
    private static final long FIRST_DELAY_SEC = 2L;
    private KioskUrlResolver() {}

    private static volatile String lastClaimUrl = "";

    private static ScheduledExecutorService scheduler;
    private static ScheduledFuture<?> task;

    /** Start background polling. Safe to call multiple times. */
    public static synchronized void start() {
        stop();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "KioskUrlResolver");
            t.setDaemon(true);
            return t;
        });
        task = scheduler.scheduleWithFixedDelay(
                KioskUrlResolver::refreshOnce,
                FIRST_DELAY_SEC, POLL_SECONDS, TimeUnit.SECONDS);
    }

    /** Stop background polling. */
    public static synchronized void stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /** Returns the most recently resolved claim URL, or empty string. */
    public static String getCurrentClaimUrl() {
        if (KioskState.panicPaused) {
            return "";
        }
        return lastClaimUrl == null ? "" : lastClaimUrl;
    }

    /** Force an immediate refresh. */
    public static void refreshNow() {
        if (scheduler != null) {
            scheduler.execute(KioskUrlResolver::refreshOnce);
        } else {
            // No scheduler running — do it on caller thread (best-effort)
            refreshOnce();
        }
    }

    private static void refreshOnce() {
        try {
            if (!CloudState.isCloudReady() || CloudConfigPane.VENUE_ID <= 0) {
                lastClaimUrl = "";
                return;
            }
            JSONObject r = CloudHttpClient.kioskTokenCurrent(CloudConfigPane.VENUE_ID);
            if (r == null || !r.optBoolean("ok", false)) {
                return;
            }

            String url = r.optString("claim_url", "");
            if (url != null && !url.isEmpty()) {
                lastClaimUrl = url;
            }
        } catch (Throwable t) {
            System.err.println("[KioskUrlResolver] refresh failed: " + t.getMessage());
        }
    }
}
