/*
 * Drives CloudHttpClient and CloudState against the server that CloudStandIn starts. A new venue
 * stays pending until its mail link is followed, and resends are limited. Kiosk filters can be
 * added and removed. A failed status request returns an error object while CloudState keeps the
 * last status it read. All tests share that one server and the static CloudConfigPane settings.
 */
package DrabeRel.Cloud;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

// Settings > Cloud against the cloud stand-in: registration, verification, filters, and an unreachable cloud
public class CloudHttpClientTest {

    @Test
    public void aRegisteredVenueIsActiveOnceItsEmailLinkIsClicked() throws Exception {
        CloudStandIn.start();
        // A nanoTime suffix gives each run a fresh address, so registration never meets an email
        // left by an earlier run.
        String email = "bar" + System.nanoTime() + "@example.com";
        int venueId = CloudHttpClient.register(email, "Verify Bar").getInt("venue_id");
        assertEquals("pending_verification", CloudHttpClient.getVenueStatus(venueId).getString("status"));
        // the verification dialog tells "too many resends" by the 429
        JSONObject resend = null;
        // Five resends in a row; only the last answer is kept and checked, so the limit must be
        // reached by the fifth.
        for (int i = 0; i < 5; i++) resend = CloudHttpClient.resendVerification(venueId);
        assertFalse(resend.getBoolean("ok"));
        assertEquals(429, resend.getInt("http_status"));

        CloudStandIn.clickVerificationLink(email);
        CloudConfigPane.CLOUD_ENABLED = true;
        CloudConfigPane.VENUE_ID = venueId;
        // The enabled flag and venue id are set before refreshNow, so the status it reads belongs
        // to this venue.
        CloudState.refreshNow();
        assertEquals("active", CloudState.currentStatus());
        assertTrue(CloudState.isCloudReady());
    }

    @Test
    public void kioskSecurityFiltersAreAddedAndRemoved() throws Exception {
        int venueId = CloudStandIn.verifiedVenue();
        int id = CloudHttpClient.kioskFilterAdd(venueId, "rude", "contains", "reject").getInt("id");
        assertEquals("rude", CloudHttpClient.kioskFilterList(venueId).getJSONArray("filters").getJSONObject(0).getString("pattern"));
        assertEquals(1, CloudHttpClient.kioskFilterRemove(venueId, id).getInt("removed"));
        assertTrue(CloudHttpClient.kioskFilterList(venueId).getJSONArray("filters").isEmpty());
    }

    @Test
    public void anUnreachableCloudAnswersANetworkErrorAndTheLastStatusStays() throws Exception {
        CloudConfigPane.CLOUD_ENABLED = true;
        CloudConfigPane.VENUE_ID = CloudStandIn.verifiedVenue();
        CloudState.refreshNow();
        // Port 1 on the loopback address normally has no listener, so the request cannot connect.
        CloudHttpClient.setBaseUrl("http://127.0.0.1:1");
        try {
            JSONObject r = CloudHttpClient.getVenueStatus(CloudConfigPane.VENUE_ID);
            assertFalse(r.getBoolean("ok"));
            assertTrue(r.getString("error").startsWith("network"), r.toString());
            CloudState.refreshNow();
            assertTrue(CloudState.isCloudReady());
        } finally {
            // Restoring the base URL in finally keeps later tests pointed at the running server
            // even when an assert fails; start reuses the existing server instead of launching
            // another.
            CloudStandIn.start();
        }
    }
}
