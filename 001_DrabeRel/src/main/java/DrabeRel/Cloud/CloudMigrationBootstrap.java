package DrabeRel.Cloud;

import org.json.JSONObject;

/**
 * One-shot move of a venue registered with the legacy shared secret to keypair
 * auth: makes the venue keypair and attaches its public key at the cloud. Runs
 * when a venue is set and there is no keypair yet; a failed attach removes the
 * new keys so the next start tries again.
 */
public final class CloudMigrationBootstrap
{
    private CloudMigrationBootstrap() {}

    public static void maybeRunAsync(int venueId)
    {
        if (venueId <= 0 || VenueKeypair.publicKeyFile().isFile()) return;
        Thread t = new Thread(() ->
        {
            try
            {
                VenueKeypair.generateAndStore();
                JSONObject r = CloudHttpClient.attachKey(venueId, CloudConfigPane.API_SECRET);
                if (r.optBoolean("ok", false))
                {
                    System.out.println("[CloudMigration] venue " + venueId + " moved to keypair auth");
                    return;
                }
                System.out.println("[CloudMigration] attach failed: " + r.optString("error"));
            }
            catch (RuntimeException e)
            {
                System.out.println("[CloudMigration] failed: " + e.getMessage());
            }
            VenueKeypair.privateKeyFile().delete();
            VenueKeypair.publicKeyFile().delete();
        }, "CloudMigrationBootstrap");
        t.setDaemon(true);
        t.start();
    }
}
