/*
 * Opens JavaFX file and folder dialogs from Swing code and returns the user's choice
 * synchronously. Each public method first starts the JavaFX runtime once, then builds and shows
 * its dialog on the FX thread through runOnFxAndWait, blocking the caller until the dialog closes.
 * Cancelling yields null for single results and an empty list from openFiles. Extension filters
 * come from FileFilterSpec values.
 */
package DrabeRel.Utils;

import com.cyvatix.plugin.FileFilterSpec;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * Native file/folder chooser backed by the JavaFX FileChooser / DirectoryChooser.
 *
 * <p>The Swing {@code parent} argument is informational only and ignored on the JavaFX
 * backend - JavaFX dialogs are owned by JavaFX windows, not Swing frames. Callers may
 * pass {@code null}.
 */
public final class NativeFileChooser {

    /**
     * volatile makes a value published inside the synchronized block visible to the unsynchronised
     * first check in ensureFx.
     */
    private static volatile boolean fxBootstrapped = false;

    /**
     * Static-only utility class, so it is never instantiated.
     */
    private NativeFileChooser() { }

    // ---------- public API ----------

    public static File openFile(Component parent, String title, String startDir,
                                FileFilterSpec... filters) {
        ensureFx();
        return runOnFxAndWait(() -> {
            FileChooser fc = new FileChooser();
            if (title != null) fc.setTitle(title);
            applyStartDir(fc, startDir);
            applyFilters(fc, filters);
            // With a null owner the dialog is not tied to any window. The call returns null when
            // the user cancels.
            return fc.showOpenDialog(null);
        });
    }

    /**
     * openFiles takes no start directory, so JavaFX chooses where the dialog opens.
     */
    public static List<File> openFiles(Component parent, String title,
                                       FileFilterSpec... filters) {
        ensureFx();
        List<File> result = runOnFxAndWait(() -> {
            FileChooser fc = new FileChooser();
            if (title != null) fc.setTitle(title);
            applyFilters(fc, filters);
            return fc.showOpenMultipleDialog(null);
        });
        // A cancelled dialog gives null, which becomes an empty list. Otherwise the files are
        // copied into a new modifiable ArrayList.
        return result == null ? new ArrayList<>() : new ArrayList<>(result);
    }

    public static File openFolder(Component parent, String title, String startDir) {
        ensureFx();
        return runOnFxAndWait(() -> {
            DirectoryChooser dc = new DirectoryChooser();
            if (title != null) dc.setTitle(title);
            // The start directory is used only when it names an existing directory. A file path is
            // not reduced to its parent here, unlike applyStartDir.
            if (startDir != null && !startDir.isEmpty()) {
                File f = new File(startDir);
                if (f.isDirectory()) dc.setInitialDirectory(f);
            }
            return dc.showDialog(null);
        });
    }

    public static File saveFile(Component parent, String title,
                                String suggestedName, FileFilterSpec... filters) {
        ensureFx();
        return runOnFxAndWait(() -> {
            FileChooser fc = new FileChooser();
            if (title != null) fc.setTitle(title);
            // Only a suggested file name is set, with no initial directory.
            if (suggestedName != null) fc.setInitialFileName(suggestedName);
            applyFilters(fc, filters);
            return fc.showSaveDialog(null);
        });
    }

    public static FileFilterSpec filter(String description, String... extensions) {
        return new FileFilterSpec(description, extensions);
    }

    // ---------- internals ----------

    private static void ensureFx() {
        // Double-checked locking keeps later calls cheap while making sure only one thread starts
        // the runtime.
        if (fxBootstrapped) return;
        synchronized (NativeFileChooser.class) {
            if (fxBootstrapped) return;
            // Touching JFXPanel implicitly initialises the JavaFX runtime
            // (the Platform) without making it visible.
            new JFXPanel();
            // Keeps the JavaFX runtime alive after its last window closes, so later dialogs can
            // still be shown.
            Platform.setImplicitExit(false);
            fxBootstrapped = true;
        }
    }

    /**
     * If we are already on the JavaFX application thread, run inline. Otherwise
     * dispatch to the FX thread via Platform.runLater and block the caller until
     * the FX thread finishes.
     */
    private static <T> T runOnFxAndWait(Supplier<T> task) {
        // Running inline on the FX thread is required here. Waiting on the latch from the FX
        // thread would block the runLater task forever.
        if (Platform.isFxApplicationThread()) {
            return task.get();
        }
        AtomicReference<T> ref = new AtomicReference<>();
        AtomicReference<RuntimeException> err = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            // A RuntimeException from the task is stored and rethrown on the calling thread. The
            // finally block releases the latch on every outcome, so the caller never waits
            // forever.
            try { ref.set(task.get()); } catch (RuntimeException re) { err.set(re); }
            finally { latch.countDown(); }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and null is returned, as if the user had
            // cancelled, even though the dialog may still be open.
            Thread.currentThread().interrupt();
            return null;
        }
        if (err.get() != null) throw err.get();
        return ref.get();
    }

    private static void applyStartDir(FileChooser fc, String startDir) {
        // An existing directory becomes the initial directory. For a file path such as
        // /music/a.mp3 whose parent exists, the dialog opens in /music with a.mp3 prefilled.
        // Otherwise nothing is set.
        if (startDir == null || startDir.isEmpty()) return;
        File f = new File(startDir);
        if (f.isDirectory()) {
            fc.setInitialDirectory(f);
        } else if (f.getParentFile() != null && f.getParentFile().isDirectory()) {
            fc.setInitialDirectory(f.getParentFile());
            fc.setInitialFileName(f.getName());
        }
    }

    private static void applyFilters(FileChooser fc, FileFilterSpec[] filters) {
        // Each spec becomes one ExtensionFilter, added in the order given.
        if (filters == null || filters.length == 0) return;
        for (FileFilterSpec spec : filters) {
            fc.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter(spec.description(), spec.extensions()));
        }
    }
}
