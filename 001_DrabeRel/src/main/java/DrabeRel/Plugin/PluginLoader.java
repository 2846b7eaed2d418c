/*
 * Finds plugin JARs in the application's plugins directory and loads every QUPPlugin they declare
 * through ServiceLoader. Each plugin is given a context keyed by its id, initialised, kept in load
 * order, and can show a config panel under "Plugins". Plugins then register catalog entries and
 * kiosk tabs by id in static registries. Host code calls the notify and lookup methods, which go
 * to loaded plugins by interface type and catch each plugin's exceptions on its own.
 * shutdownPlugins stops them all and empties every registry, so lookups return nothing until
 * loadPlugins runs again.
 */
package DrabeRel.Plugin;

import DrabeRel.Main;

import com.cyvatix.plugin.CatalogEntry;
import com.cyvatix.plugin.FillerPlugin;
import com.cyvatix.plugin.PlaybackEvent;
import com.cyvatix.plugin.PlaybackListenerPlugin;
import com.cyvatix.plugin.QUPPlugin;
import com.cyvatix.plugin.SongInfo;
import com.cyvatix.plugin.SongStorePlugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Discovers and loads QUP Karaoke plugins from the plugins/ directory.
 *
 * Uses Java ServiceLoader to find QUPPlugin implementations in JARs placed in plugins/.
 *
 * Usage:
 *   PluginLoader.loadPlugins();
 */
public class PluginLoader {

    /**
     * Every failure while loading or notifying is logged here and never rethrown, so one faulty
     * plugin does not stop the host or the other plugins.
     */
    private static final Logger LOG = Logger.getLogger("QUP.PluginLoader");
    private static final String PLUGINS_DIR = "plugins";
    /**
     * Filled only by loadPlugins and emptied only by shutdownPlugins; every getter and notify
     * method walks this list in load order.
     */
    private static final List<QUPPlugin> loadedPlugins = new ArrayList<QUPPlugin>();
    /**
     * Keyed by plugin id in insertion order; a second plugin with the same id replaces the earlier
     * context, though both plugins stay in loadedPlugins.
     */
    private static final Map<String, PluginContextImpl> contexts = new LinkedHashMap<String, PluginContextImpl>();
    // Per-plugin catalog isolation
    private static final Map<String, List<CatalogEntry>> catalogRegistry = new ConcurrentHashMap<String, List<CatalogEntry>>();
    /**
     * One tab per plugin id, so registering again for the same id replaces that plugin's earlier
     * tab.
     */
    private static final Map<String, KioskTabEntry> kioskTabs = new ConcurrentHashMap<String, KioskTabEntry>();

    /**
     * Scan the plugins/ directory for JAR files and load any QUPPlugin implementations.
     * Creates the directory if it does not exist yet.
     */
    public static void loadPlugins() {
        File pluginsDir = Main.appFile(PLUGINS_DIR);
        // On first run the directory is created and loading stops, because a new directory cannot
        // contain any JARs yet.
        if (!pluginsDir.exists()) {
            pluginsDir.mkdirs();
            LOG.info("Created plugins directory: " + pluginsDir.getAbsolutePath());
            return;
        }

        // The ".jar" match ignores case; listFiles returns null if the path is not a readable
        // directory, and the next check treats that like an empty folder.
        File[] jars = pluginsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            LOG.info("No plugin JARs found in " + pluginsDir.getAbsolutePath());
            return;
        }

        LOG.info("Scanning " + jars.length + " plugin JAR(s)...");

        try {
            // Build a URLClassLoader from all plugin JARs
            URL[] urls = new URL[jars.length];
            // A bad URL throws here and lands in the outer catch, which abandons loading for every
            // JAR, not just the bad one.
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].toURI().toURL();
                LOG.info("  JAR: " + jars[i].getName());
            }

            // All JARs share one class loader whose parent is the host's loader, so plugin classes
            // resolve QUPPlugin and the other API types against the host's own copies.
            URLClassLoader pluginClassLoader = new URLClassLoader(urls,
                    PluginLoader.class.getClassLoader());

            // Use ServiceLoader to find implementations
            ServiceLoader<QUPPlugin> loader = ServiceLoader.load(QUPPlugin.class, pluginClassLoader);

            // The iterator is driven by hand so that a ServiceConfigurationError from hasNext or
            // next skips just that provider; a plain for-each loop could not catch it and carry
            // on.
            for (Iterator<QUPPlugin> it = loader.iterator(); ; ) {
                QUPPlugin plugin;
                try {
                    if (!it.hasNext()) break;
                    plugin = it.next();
                } catch (ServiceConfigurationError e) {
                    LOG.log(Level.SEVERE, "Skipping broken plugin", e);
                    continue;
                }
                // Each plugin has its own try block, so an exception from getId, init or
                // getConfigPanel skips only that plugin; its context was already stored, so it
                // stays in contexts without being in loadedPlugins.
                try {
                    String id = plugin.getId();
                    String name = plugin.getName();
                    String version = plugin.getVersion();

                    LOG.info("Loading plugin: " + name + " v" + version + " (" + id + ")");

                    // Create the plugin's context
                    PluginContextImpl ctx = new PluginContextImpl(id);
                    contexts.put(id, ctx);

                    // Initialize the plugin
                    plugin.init(ctx);
                    loadedPlugins.add(plugin);

                    // Add config panel under "Plugins" if provided
                    JPanel configPanel = plugin.getConfigPanel();
                    if (configPanel != null) {
                        // The panel is added later on the Swing event thread, and only if the
                        // config pane exists by then; otherwise the panel is quietly not shown.
                        SwingUtilities.invokeLater(() -> {
                            if (Main.cp != null) {
                                Main.cp.addPane("Plugins", name, configPanel);
                            }
                        });
                    }

                    LOG.info("Plugin loaded: " + name + " v" + version + " by " + plugin.getAuthor());

                } catch (Exception e) {
                    // The class name is logged instead of getName, since the plugin's own getters
                    // may be what failed.
                    LOG.log(Level.SEVERE, "Failed to load plugin: " + plugin.getClass().getName(), e);
                }
            }

            LOG.info(loadedPlugins.size() + " plugin(s) loaded successfully");

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Plugin loading failed", e);
        }
    }

    /**
     * Shutdown all loaded plugins and clear all registries.
     */
    public static void shutdownPlugins() {
        // Plugins are shut down in load order; an exception from one is logged and the rest are
        // still shut down before the registries are cleared.
        for (QUPPlugin plugin : loadedPlugins) {
            try {
                plugin.shutdown();
                LOG.info("Plugin shutdown: " + plugin.getName());
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Plugin shutdown error: " + plugin.getName(), e);
            }
        }
        loadedPlugins.clear();
        contexts.clear();
        catalogRegistry.clear();
        kioskTabs.clear();
    }

    // --- Per-plugin catalog API ---

    /** Register a plugin's catalog entries (replace mode) */
    static void registerCatalog(String pluginId, List<CatalogEntry> entries) {
        // The list is copied, so later changes to the caller's list do not reach the registry, and
        // each call fully replaces that plugin's earlier entries.
        catalogRegistry.put(pluginId, new ArrayList<CatalogEntry>(entries));
    }

    /** Clear a plugin's catalog */
    static void clearCatalog(String pluginId) {
        catalogRegistry.remove(pluginId);
    }

    /** Get merged catalog from all plugins */
    public static List<CatalogEntry> getAllCatalogEntries() {
        // Plugins appear in ConcurrentHashMap iteration order, which is not the order they were
        // loaded or registered in.
        List<CatalogEntry> all = new ArrayList<CatalogEntry>();
        for (List<CatalogEntry> entries : catalogRegistry.values()) {
            all.addAll(entries);
        }
        return all;
    }

    /** Search across all plugin catalogs */
    public static List<CatalogEntry> searchCatalogs(String query) {
        // A null or blank query returns the whole merged catalog instead of an empty result.
        if (query == null || query.trim().isEmpty()) return getAllCatalogEntries();
        // Every whitespace-separated token must appear as a case-insensitive substring of artist,
        // title or song id; for example "abba queen" matches artist "ABBA" with title "Dancing
        // Queen", but "abba waterloo" does not.
        String[] tokens = query.toLowerCase().split("\\s+");
        List<CatalogEntry> results = new ArrayList<CatalogEntry>();
        for (List<CatalogEntry> entries : catalogRegistry.values()) {
            for (CatalogEntry entry : entries) {
                boolean allMatch = true;
                String searchable = (entry.getArtist() + " " + entry.getTitle() + " " + entry.getSongId()).toLowerCase();
                for (String token : tokens) {
                    if (!searchable.contains(token)) { allMatch = false; break; }
                }
                if (allMatch) results.add(entry);
            }
        }
        return results;
    }

    // --- Kiosk tab API ---

    /** Register a kiosk tab */
    static void registerKioskTab(String pluginId, String title, JPanel panel) {
        kioskTabs.put(pluginId, new KioskTabEntry(title, panel));
    }

    /** Get all kiosk tabs */
    public static Map<String, KioskTabEntry> getKioskTabs() {
        // Callers get a read-only view that still follows later registrations, not a snapshot.
        return Collections.unmodifiableMap(kioskTabs);
    }

    /**
     * Returns all loaded plugins.
     */
    public static List<QUPPlugin> getLoadedPlugins() {
        // Read-only view of the live list; it empties after shutdownPlugins.
        return Collections.unmodifiableList(loadedPlugins);
    }

    /**
     * Returns a loaded plugin by ID, or null if not found.
     */
    public static QUPPlugin getPlugin(String pluginId) {
        for (QUPPlugin p : loadedPlugins) {
            // Returns the first plugin in load order whose id equals the argument exactly, with
            // case counting.
            if (p.getId().equals(pluginId)) return p;
        }
        return null;
    }

    /**
     * Returns all loaded plugins that implement SongStorePlugin.
     */
    public static List<SongStorePlugin> getSongStorePlugins() {
        // Each call builds a fresh list by filtering loadedPlugins with instanceof, so a plugin
        // that implements several interfaces appears in several of these lists.
        List<SongStorePlugin> stores = new ArrayList<SongStorePlugin>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof SongStorePlugin) {
                stores.add((SongStorePlugin) p);
            }
        }
        return stores;
    }

    /**
     * Returns all loaded plugins that implement PlaybackListenerPlugin.
     */
    public static List<PlaybackListenerPlugin> getPlaybackListeners() {
        List<PlaybackListenerPlugin> listeners = new ArrayList<PlaybackListenerPlugin>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof PlaybackListenerPlugin) {
                listeners.add((PlaybackListenerPlugin) p);
            }
        }
        return listeners;
    }

    /**
     * Returns all loaded plugins that implement FillerPlugin.
     */
    public static List<FillerPlugin> getFillerPlugins() {
        List<FillerPlugin> fillers = new ArrayList<FillerPlugin>();
        for (QUPPlugin p : loadedPlugins) {
            if (p instanceof FillerPlugin) {
                fillers.add((FillerPlugin) p);
            }
        }
        return fillers;
    }

    /**
     * Returns the currently active FillerPlugin, or null if none.
     */
    public static FillerPlugin getActiveFillerPlugin() {
        // With more than one filler plugin claiming to be active, the first one loaded wins.
        for (FillerPlugin fp : getFillerPlugins()) {
            if (fp.isActiveFillerSource()) return fp;
        }
        return null;
    }

    // --- Event notification methods ---

    public static void notifySongStarted(PlaybackEvent event) {
        // Only the exception message is logged, without a stack trace; the remaining listeners are
        // still notified.
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            try {
                p.onSongStarted(event);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onSongStarted error: " + e.getMessage());
            }
        }
    }

    public static void notifySongEnded() {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            try {
                p.onSongEnded();
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onSongEnded error: " + e.getMessage());
            }
        }
    }

    public static void notifyNextSongPrefetch(PlaybackEvent event) {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            try {
                p.onNextSongPrefetch(event);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onNextSongPrefetch error: " + e.getMessage());
            }
        }
    }

    /**
     * Ask video-providing plugins if any have a video for the given song hash.
     * Returns the first existing file, or null if no plugin has it.
     */
    public static File getVideoForSong(String songHash) {
        for (PlaybackListenerPlugin p : getPlaybackListeners()) {
            // Listeners that are not video providers are skipped, so they are never asked for a
            // file.
            if (!p.isVideoProvider()) continue;
            try {
                File f = p.getVideoForSong(songHash);
                // A returned file that does not exist on disk is ignored and the next provider is
                // asked, so only an existing file is ever returned.
                if (f != null && f.exists()) return f;
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " getVideoForSong error: " + e.getMessage());
            }
        }
        return null;
    }

    // --- Filler plugin event methods ---

    public static void notifyFillerPlaylistLow(int remainingSongs) {
        for (FillerPlugin p : getFillerPlugins()) {
            // Only active filler sources hear that the playlist is low, while
            // notifyFillerSongEnded below reaches every filler plugin whether active or not.
            if (!p.isActiveFillerSource()) continue;
            try {
                p.onFillerPlaylistLow(remainingSongs);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onFillerPlaylistLow error: " + e.getMessage());
            }
        }
    }

    public static void notifyFillerSongEnded(SongInfo song) {
        for (FillerPlugin p : getFillerPlugins()) {
            try {
                p.onFillerSongEnded(song);
            } catch (Exception e) {
                LOG.warning("Plugin " + p.getName() + " onFillerSongEnded error: " + e.getMessage());
            }
        }
    }

    /** Holder for a plugin's kiosk tab */
    public static class KioskTabEntry {
        /**
         * Title and panel are fixed at construction; registering a new tab replaces the whole
         * entry.
         */
        public final String title;
        public final JPanel panel;
        public KioskTabEntry(String title, JPanel panel) {
            this.title = title;
            this.panel = panel;
        }
    }

}
