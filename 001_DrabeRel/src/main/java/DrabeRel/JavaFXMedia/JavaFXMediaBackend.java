package DrabeRel.JavaFXMedia;

import java.io.File;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

/**
 * Singleton wrapper for the JavaFX Media module.
 *
 * The JFX toolkit is initialized on first use via a dummy JFXPanel, which is
 * how a Swing app brings up the JavaFX runtime.
 */
public class JavaFXMediaBackend {

    private static JavaFXMediaBackend instance;
    private static boolean initAttempted = false;
    private static boolean available = false;
    private static String statusMessage = "Not initialized";

    private JavaFXMediaBackend() {}

    /**
     * Get or create the singleton JavaFX Media backend.
     * Returns null if JavaFX Media is unavailable.
     */
    public static synchronized JavaFXMediaBackend get() {
        if (!initAttempted) {
            initAttempted = true;
            try {
                instance = new JavaFXMediaBackend();
                instance.init();
                available = true;
                statusMessage = "JavaFX Media — ready";
                System.out.println("[JavaFXMediaBackend] " + statusMessage);
            } catch (Throwable t) {
                available = false;
                statusMessage = "JavaFX Media not available: " + t.getMessage();
                System.err.println("[JavaFXMediaBackend] " + statusMessage);
                t.printStackTrace();
                instance = null;
            }
        }
        return instance;
    }

    /** Check if JavaFX Media is available, initializing it on first call. */
    public static boolean isAvailable() {
        if (!initAttempted) get();
        return available;
    }

    /** Get the last status/error message. */
    public static String getStatusMessage() {
        if (!initAttempted) get();
        return statusMessage;
    }

    /**
     * Bring up the JavaFX toolkit by instantiating a dummy, non-attached JFXPanel.
     * setImplicitExit(false) keeps the toolkit running when the last FX window closes.
     */
    private void init() throws Exception {
        new JFXPanel();  // Throwaway — side effect: starts JavaFX toolkit
        Platform.setImplicitExit(false);

        // Verify the media classes are actually present in this build
        Class.forName("javafx.scene.media.MediaPlayer");

        System.out.println("[JavaFXMediaBackend] JavaFX toolkit initialized, media module found");
    }

    /**
     * Return an ASCII-safe path by copying to a temp file if the original
     * file name contains non-ASCII characters.
     */
    public static String ensureAsciiSafePath(String path) {
        if (path == null) return null;
        java.io.File original = new java.io.File(path);
        String name = original.getName();
        boolean needsCopy = false;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) > 127) { needsCopy = true; break; }
        }
        if (!needsCopy) return path;
        try {
            String ext = "";
            int dot = name.lastIndexOf('.');
            if (dot >= 0) ext = name.substring(dot);
            java.io.File temp = java.io.File.createTempFile("qup_video_", ext);
            temp.deleteOnExit();
            java.nio.file.Files.copy(original.toPath(), temp.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.err.println("[JavaFXMedia] Non-ASCII path detected, using temp copy: "
                + temp.getAbsolutePath());
            return temp.getAbsolutePath();
        } catch (Exception e) {
            System.err.println("[JavaFXMedia] Failed to create ASCII-safe temp copy: " + e.getMessage());
            return path;
        }
    }

    /**
     * Convert a file path to a JavaFX media-compatible URI string.
     * http(s) and file URIs are returned unchanged.
     */
    public static String toMediaURI(String path) {
        if (path == null) return null;
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file:/")) {
            return path;
        }
        try {
            File f = new File(path);
            return f.toURI().toASCIIString();
        } catch (Exception e) {
            return "file:///" + path.replace('\\', '/');
        }
    }
}
