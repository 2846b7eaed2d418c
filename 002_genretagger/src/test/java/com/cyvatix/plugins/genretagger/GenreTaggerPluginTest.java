/*
 * Runs the genre-tagger plug-in end to end inside the program. It fills the song library and
 * filler list, packs the plug-in's compiled classes into plugins/genretagger.jar, loads it through
 * PluginLoader and opens its window from the app menu. It then imports a small bz2 tar of
 * freedb-style text records and clicks the tag button. A matched disc must give its genre and an
 * unmatched song must stay blank. Each step that finishes later is awaited with waitFor.
 */
package com.cyvatix.plugins.genretagger;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Database.DatabaseManager;
import DrabeRel.Filelist.FilelistPane;
import DrabeRel.Main;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Singer.Song;

import com.cyvatix.plugin.SkinnedDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Runs in the app home target/apphome (surefire's working directory), under xvfb. */
public class GenreTaggerPluginTest {

    /**
     * Filler path whose artist and title match the Country disc written into the archive.
     */
    private static final String FILLER = "/music/70s/Dolly Parton - Jolene.mp3";

    @AfterAll
    public static void shutdown() {
        PluginLoader.shutdownPlugins();
    }

    @Test
    public void importedFreedbGenresTagTheSongLibraryAndFiller() throws Exception {
        // The program's song library, as Main joins it
        Main.fp = new FilelistPane(null, null);
        Main.fp.registerDatabaseManager(new DatabaseManager());
        DatabaseManager dbm = Main.fp.dbm;
        addSong(dbm, "Queen", "Bohemian Rhapsody", "gt-queen");
        addSong(dbm, "Nobody Known", "Lost Song", "gt-unknown");
        // Removing first means a rerun in the same app home starts from one fresh filler entry.
        dbm.fdb.remove(FILLER);
        dbm.fdb.addFile(FILLER);

        // genretagger.jar dropped in plugins/, the plug-in's data folder fresh
        File data = Main.appFile("plugins/data/com.cyvatix.genretagger");
        // Deletes the old data folder depth first (reverse order lists children before parents),
        // so the plug-in starts without an earlier run's database.
        if (data.exists()) Files.walk(data.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        Main.appFile("plugins").mkdirs();
        Path classes = Path.of(GenreTaggerPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(Main.appFile("plugins/genretagger.jar")))) {
            for (Path p : (Iterable<Path>) Files.walk(classes).filter(Files::isRegularFile)::iterator) {
                // Entry names are paths relative to the classes root with forward slashes, so
                // Windows separators still give valid package paths in the jar.
                jar.putNextEntry(new ZipEntry(classes.relativize(p).toString().replace('\\', '/')));
                jar.write(Files.readAllBytes(p));
            }
        }
        PluginLoader.loadPlugins();
        GenreTaggerPlugin gt = (GenreTaggerPlugin) PluginLoader.getPlugin("com.cyvatix.genretagger");

        // The app menu's "Genre Tagger" item opens the window
        JPopupMenu menu = new JPopupMenu();
        // Menu building and the click run on the Swing event thread, and invokeAndWait returns
        // only after the click handler has run.
        SwingUtilities.invokeAndWait(() -> {
            Main.populateAppMenu(menu);
            find(menu, "Genre Tagger").doClick();
        });
        SkinnedDialog window = null;
        for (Window w : Window.getWindows()) if (w instanceof SkinnedDialog && w.isVisible()) window = (SkinnedDialog) w;
        Container content = window.getContentPanel();
        waitFor(() -> find(content, "Tag Library Now") != null);
        AbstractButton tag = find(content, "Tag Library Now");
        // The tag button starts disabled and is enabled only after the import below.
        assertFalse(tag.isEnabled());

        // A freedb-style archive, handed over as the dialog's file chooser would
        File archive = Main.appFile("freedb-test.tar.bz2");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(new FileOutputStream(archive)))) {
            disc(tar, "rock/a50b7c0d", "Queen / A Night at the Opera", "Rock", "Bohemian Rhapsody");
            disc(tar, "country/6a07c10e", "Dolly Parton / Jolene", "Country", "Jolene");
        }
        // startLocalImport is private, so reflection calls it with the archive in place of a file
        // chooser's choice.
        Method pick = GenreTaggerPlugin.class.getDeclaredMethod("startLocalImport", File.class);
        pick.setAccessible(true);
        pick.invoke(gt, archive);
        waitFor(tag::isEnabled);
        assertTrue(new File(data, "plugin.db").length() > 0);

        SwingUtilities.invokeAndWait(tag::doClick);
        // Done once the filler entry carries Country, matched from the Jolene disc.
        waitFor(() -> dbm.fdb.getEntries().stream().anyMatch(e -> FILLER.equals(e.path) && "Country".equals(e.genre)));
        Map<String, String> genres = new HashMap<>();
        for (Song s : dbm.mdb.getSongDatabase()) genres.put(s.getSongHash(), s.getGenre() == null ? "" : s.getGenre());
        assertEquals("Rock", genres.get("gt-queen"));
        assertEquals("", genres.get("gt-unknown"));
    }

    /**
     * Deletes any earlier song with this hash first; the assertion fails the test if addSongEntry
     * reports false.
     */
    private static void addSong(DatabaseManager dbm, String artist, String title, String hash) {
        Song s = new Song();
        s.setArtistName(artist);
        s.setSongTitle(title);
        s.setSongHash(hash);
        s.setSongFilename(title + ".mp3");
        s.setSongPath("/music");
        s.setCDID("");
        dbm.mdb.removeSongEntry(hash);
        assertTrue(dbm.mdb.addSongEntry(s));
    }

    /**
     * The tar header needs the byte size before the content, and that size is the UTF-8 byte
     * length, not the character count.
     */
    private static void disc(TarArchiveOutputStream tar, String name, String dtitle, String genre, String track) throws Exception {
        byte[] b = ("# xmcd\nDTITLE=" + dtitle + "\nDGENRE=" + genre + "\nTTITLE0=" + track + "\n").getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry e = new TarArchiveEntry(name);
        e.setSize(b.length);
        tar.putArchiveEntry(e);
        tar.write(b);
        tar.closeArchiveEntry();
    }

    /**
     * Depth-first search of the component tree for a button whose text equals text exactly; gives
     * the first match or null.
     */
    private static AbstractButton find(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
            if (k instanceof Container) {
                AbstractButton b = find((Container) k, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Polls every 100 ms for up to 300 tries, about 30 s, then asserts, so a timeout fails the
     * test instead of passing silently.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }
}
