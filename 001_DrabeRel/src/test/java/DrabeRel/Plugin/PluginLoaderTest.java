package DrabeRel.Plugin;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Main;

import com.cyvatix.plugin.PlaybackEvent;
import com.cyvatix.plugin.PlaybackListenerPlugin;
import com.cyvatix.plugin.PluginContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class PluginLoaderTest {

    /**
     * Static so that instances the loader makes itself write where the test reads.
     */
    static final List<String> events = new ArrayList<>();

    public static class ListenerPlugin implements PlaybackListenerPlugin {
        PluginContext ctx;
        public String getId() { return "test.listener"; }
        public String getName() { return "Listener"; }
        public String getVersion() { return "1"; }
        public String getAuthor() { return "test"; }
        public String getDescription() { return ""; }
        public void init(PluginContext ctx) { this.ctx = ctx; }
        public JPanel getConfigPanel() { return null; }
        public void shutdown() { events.add("shutdown"); }
        public void onSongStarted(PlaybackEvent e) { events.add("start " + e.getSingerName() + " " + e.getSongHash() + " " + e.getPitchTweak()); }
        public void onSongEnded() { events.add("end"); }
        public void onNextSongPrefetch(PlaybackEvent e) { events.add("next " + e.getSongTitle()); }
    }

    /** A plugin whose init fails: it must not be listed. */
    public static class BrokenPlugin extends ListenerPlugin {
        public String getId() { return "test.broken"; }
        public void init(PluginContext ctx) { throw new IllegalStateException("broken"); }
    }

    private final File pluginsDir = Main.appFile("plugins");
    /**
     * Read when JUnit builds the instance for each test. Cleanup deletes the whole plugins
     * directory only if this test created it, otherwise only the files the test added.
     */
    private final boolean hadPluginsDir = pluginsDir.exists();

    @AfterEach
    public void cleanUp() throws Exception {
        PluginLoader.shutdownPlugins();
        List<File> made = !hadPluginsDir ? List.of(pluginsDir) : List.of(new File(pluginsDir, "listener-test.jar"),
                new File(pluginsDir, "data/test.listener"), new File(pluginsDir, "data/test.broken"));
        for (File f : made) {
            // Reverse order lists children before their parents, so each directory is empty by the
            // time it is deleted.
            if (f.exists()) Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void aPluginJarIsLoadedAndReceivesPlaybackEvents() throws Exception {
        pluginsDir.mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(pluginsDir, "listener-test.jar")))) {
            // The service file lists one class per line: a missing class, then one whose init
            // throws, then a working one. The loader must skip both failures and still load the
            // third.
            jar.putNextEntry(new ZipEntry("META-INF/services/com.cyvatix.plugin.QUPPlugin"));
            jar.write(("no.such.Plugin\n" + BrokenPlugin.class.getName() + "\n" + ListenerPlugin.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        PluginLoader.loadPlugins();

        assertNull(PluginLoader.getPlugin("test.broken"));
        ListenerPlugin p = (ListenerPlugin) PluginLoader.getPlugin("test.listener");
        // Only the working plugin is registered as a playback listener.
        assertEquals(List.of(p), PluginLoader.getPlaybackListeners());
        assertEquals(Main.appFile("plugins/data/test.listener"), p.ctx.getPluginDataDir());
        assertTrue(p.ctx.getPluginDataDir().isDirectory());
        assertFalse(p.ctx.getPluginDatabase().isClosed());
        // Each plugin gets plugins/data/<id> with an open plugin.db inside it.
        assertTrue(new File(p.ctx.getPluginDataDir(), "plugin.db").exists());

        PlaybackEvent started = new PlaybackEvent("Ann", "Jolene", "h1");
        started.setPitchTweak(-2);
        PluginLoader.notifySongStarted(started);
        PluginLoader.notifyNextSongPrefetch(new PlaybackEvent("Bob", "Hello", "h2"));
        PluginLoader.notifySongEnded();
        PluginLoader.shutdownPlugins();
        // Events arrive in call order and shutdown reaches the plugin. cleanUp calls
        // shutdownPlugins again afterwards.
        assertEquals(List.of("start Ann h1 -2", "next Hello", "end", "shutdown"), events);
    }
}
