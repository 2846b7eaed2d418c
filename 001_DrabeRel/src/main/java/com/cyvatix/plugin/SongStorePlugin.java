package com.cyvatix.plugin;

import java.util.List;

public interface SongStorePlugin extends QUPPlugin {
    /** Fetch the catalog from this source. */
    public int fetchCatalog();

    /** Handle a purchase request for the given catalog entry. */
    public boolean onPurchaseRequested(CatalogEntry entry, String customerId);

    /** Get current download progress. */
    public int getDownloadProgress();

    /** Get the cached catalog of tracks from this source. */
    public List<CatalogEntry> getCachedCatalog();

    /** Does this source require KJ approval? */
    public boolean requiresKJApproval();
}
