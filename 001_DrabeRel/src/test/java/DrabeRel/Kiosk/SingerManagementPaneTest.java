/*
 * Runs the kiosk flow against CloudStandIn. Cloud settings are switched on for a verified venue,
 * the kiosk is initialised and KioskUrlResolver yields a claim URL. Two joins posted to that URL
 * from one device become two singers. SingerManagementPane shows them after each poll of
 * kioskSingersActive is applied to its table. The test then rejects similar singers, unbans one,
 * bans her session and checks that this session's submit is refused.
 */
package DrabeRel.Kiosk;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Cloud.CloudConfigPane;
import DrabeRel.Cloud.CloudHttpClient;
import DrabeRel.Cloud.CloudStandIn;
import DrabeRel.Cloud.CloudState;

import javax.swing.table.TableModel;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

// The kiosk against the cloud stand-in: the claim URL once the cloud is ready, and Singer Management's list, reject and ban
public class SingerManagementPaneTest {

    @Test
    public void claimUrlThenSingersAreListedRejectedAndBanned() throws Exception {
        int venueId = CloudStandIn.verifiedVenue();
        CloudConfigPane.CLOUD_ENABLED = true;
        CloudConfigPane.VENUE_ID = venueId;
        // The static venue settings are written before CloudState and the resolver are refreshed,
        // so the refreshes see the enabled venue.
        CloudState.refreshNow();
        CloudHttpClient.kioskInit(venueId);
        KioskUrlResolver.refreshNow();
        String claim = KioskUrlResolver.getCurrentClaimUrl();
        assertTrue(claim.contains("/k/"), claim);

        // two names from one phone
        JSONObject dan = CloudStandIn.post(claim, new JSONObject().put("action", "join").put("karaoke_name", "Dan").put("device", "phone1"));
        JSONObject dee = CloudStandIn.post(claim, new JSONObject().put("action", "join").put("karaoke_name", "Dee").put("device", "phone1"));
        SingerManagementPane pane = new SingerManagementPane();
        TableModel singers = pane.testModel();
        // The model fetched once from testModel is read after each applied poll, so the pane
        // updates that same model in place.
        pane.testApplyPoll(CloudHttpClient.kioskSingersActive(venueId));
        assertEquals(2, singers.getRowCount());
        assertEquals("active", singers.getValueAt(0, 1));

        // Rejecting Dan together with similar singers reports one other singer banned; Dee, who
        // joined from the same device, is unbanned next, so only the session ban below decides her
        // state.
        JSONObject similar = CloudHttpClient.kioskRejectSimilar(venueId, dan.getInt("cloud_singer_id"));
        assertEquals(1, similar.getInt("similar_banned_count"));
        assertTrue(CloudHttpClient.kioskUnbanSinger(venueId, dee.getInt("cloud_singer_id")).getBoolean("ok"));
        assertTrue(CloudHttpClient.kioskBanSession(venueId, dee.getInt("session_id"), null).getBoolean("ok"));
        pane.testApplyPoll(CloudHttpClient.kioskSingersActive(venueId));
        // After the second poll the table shows one banned and one active row.
        assertEquals("banned", singers.getValueAt(0, 1));
        assertEquals("active", singers.getValueAt(1, 1));
        // A submit on Dee's banned session comes back with error set to banned instead of being
        // accepted.
        JSONObject refused = CloudStandIn.post(claim, new JSONObject().put("action", "submit").put("session_id", dee.getInt("session_id")).put("song_hash", "x"));
        assertEquals("banned", refused.getString("error"));
    }
}
