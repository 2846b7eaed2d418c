/*
 * Finds the native VLC library in fixed per-OS directories, adds that directory to JNA's search
 * paths and builds one vlcj MediaPlayerFactory, which players such as VLCAudioPlayer borrow. get()
 * makes this attempt once, under the class lock, and caches success or failure in static fields.
 * Later calls therefore return the same instance or null with no retry, and isAvailable and
 * getStatusMessage trigger the attempt if it has not happened. When no library is found,
 * ensureVlcInstalled can offer a download page through Swing dialogs and the desktop browser. The
 * instance also lists audio output modules and their devices by calling vlcj accessors through
 * reflection, trying several method names in turn.
 */
package DrabeRel.VLC;

import com.sun.jna.NativeLibrary;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;

/**
 * Singleton wrapper around VLC native library discovery and initialization.
 *
 * <p>VLC is a hard dependency. If it is not detected, the user can be
 * prompted to download and install VLC from videolan.org.</p>
 */
public class VLCBackend {

    /**
     * These are set once by get(); instance is null after a failed attempt.
     */
    private static VLCBackend    instance;
    /**
     * This is set before init runs, so a failing init is never retried.
     */
    private static boolean       discoveryAttempted = false;
    /**
     * release also clears this.
     */
    private static boolean       available = false;

    /** Detection info */
    private static String statusMessage = "Not initialized";

    // ── VLC-specific internal state ─────────────────────
    private Object factory;     // MediaPlayerFactory (stored as Object)

    /**
     * Only get() creates an instance.
     */
    private VLCBackend() {}

    // ── VLC Detection ───────────────────────────────────

    public static boolean isInstalled() {
        // This only checks that a library file exists and does not load it.
        String path = findVlcPath();
        return path != null;
    }

    public static String findVlcPath() {
        // Names containing neither "win" nor "mac" fall through to the Linux-style directory list.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            // VLC_HOME is checked last and may be unset, which is why the loop tests for null.
            String[] paths = {
                "C:\\Program Files\\VideoLAN\\VLC",
                "C:\\Program Files (x86)\\VideoLAN\\VLC",
                System.getenv("VLC_HOME")
            };
            for (String p : paths) {
                if (p != null && new File(p, "libvlc.dll").exists()) return p;
            }
        } else if (os.contains("mac")) {
            String[] paths = {
                "/Applications/VLC.app/Contents/MacOS/lib",
                "/usr/local/lib",
                "/opt/homebrew/lib"
            };
            // The first directory holding either file name wins, so the order of the list decides
            // which copy is chosen.
            for (String p : paths) {
                if (new File(p, "libvlc.dylib").exists()) return p;
                if (new File(p, "libvlc.5.dylib").exists()) return p;
            }
        } else {
            String[] paths = {
                "/usr/lib/x86_64-linux-gnu",
                "/usr/lib/aarch64-linux-gnu",
                "/usr/lib64",
                "/usr/lib",
                "/usr/local/lib"
            };
            for (String p : paths) {
                // The versioned file name is checked before the plain one in each directory.
                if (new File(p, "libvlc.so.5").exists()) return p;
                if (new File(p, "libvlc.so").exists()) return p;
            }
        }
        // With null, init skips the search-path setup and still tries to build the factory.
        return null;
    }

    public static String getDownloadUrl() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return "https://www.videolan.org/vlc/download-windows.html";
        } else if (os.contains("mac")) {
            return "https://www.videolan.org/vlc/download-macosx.html";
        } else {
            return "https://www.videolan.org/vlc/download-linux.html";
        }
    }

    /**
     * Returns true only when the library is found. Both OK and cancel return false, and OK
     * additionally opens the download page and asks for a restart.
     */
    public static boolean ensureVlcInstalled(Component parent) {
        if (isInstalled()) {
            System.out.println("[VLCBackend] VLC found at: " + findVlcPath());
            return true;
        }
        System.out.println("[VLCBackend] VLC not found on this system");
        int choice = JOptionPane.showConfirmDialog(parent,
                "VLC Media Player is required to run QUP Karaoke Engine.\n\nWould you like to download it now?",
                "VLC Required",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice == JOptionPane.OK_OPTION) {
            try {
                // Desktop.browse can throw, for example when browsing is unsupported, and the
                // fallback dialog then shows the address instead.
                Desktop.getDesktop().browse(new URI(getDownloadUrl()));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(parent,
                        "Could not open browser.\nPlease visit: " + getDownloadUrl(),
                        "Download VLC", JOptionPane.INFORMATION_MESSAGE);
            }
            JOptionPane.showMessageDialog(parent,
                    "After installing VLC, please restart QUP Karaoke Engine.",
                    "Restart Required", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return false;
    }

    // ── VLC Backend Lifecycle ───────────────────────────

    public static synchronized VLCBackend get() {
        // All callers go through this synchronized block, so discovery runs at most once per JVM.
        if (!discoveryAttempted) {
            discoveryAttempted = true;
            try {
                // The instance is assigned before init so the failure path can null it again.
                instance = new VLCBackend();
                instance.init();
                available = true;
                statusMessage = "VLC " + instance.getVlcVersion() + " — ready";
            } catch (Throwable t) {
                available = false;
                statusMessage = "VLC not available: " + t.getMessage();
                System.err.println("[VLCBackend] " + statusMessage);
                instance = null;
            }
        }
        return instance;
    }

    public static boolean isAvailable() {
        // Reading this triggers discovery if nobody has called get() yet.
        if (!discoveryAttempted) get();
        return available;
    }

    public static String getStatusMessage() {
        if (!discoveryAttempted) get();
        return statusMessage;
    }

    private void init() throws Exception {
        // A null path is not an error here; the factory may still find the library on the default
        // search paths.
        String vlcPath = findVlcPath();
        if (vlcPath != null) {
            // Set JNA library path so vlcj can find native libs
            NativeLibrary.addSearchPath("vlc", vlcPath);
            NativeLibrary.addSearchPath("libvlc", vlcPath);
            // The directory is prepended to any existing value; with none, the result ends in a
            // separator, such as "/usr/lib:" on Unix.
            System.setProperty("jna.library.path",
                    vlcPath + File.pathSeparator + System.getProperty("jna.library.path", ""));
            System.out.println("[VLCBackend] Using VLC at: " + vlcPath);
        }

        // Create the media player factory
        factory = new MediaPlayerFactory();

    }

    // ── Getters ─────────────────────────────────────────

    public Object getFactory() { return factory; }

    /** Get typed factory for convenience. */
    @SuppressWarnings("unchecked")
    public <T> T factory() { return (T) factory; }

    public String getVlcVersion() {
        try {
            // If the factory has been released, the cast yields null and the NPE falls into the
            // catch, which returns "detected".
            MediaPlayerFactory mpf = (MediaPlayerFactory) factory;
            return mpf.application().version();
        } catch (Exception e) {
            return "detected";
        }
    }

    // ── Audio Output Enumeration (reflective) ───────────

    /** Cached audio outputs list for device lookup */
    private List<?> cachedAudioOutputs = null;

    /**
     * Get available VLC audio output modules.
     * Each is { name, description }.
     */
    @SuppressWarnings("unchecked")
    public List<String[]> getAudioOutputs() {
        // Each call queries the outputs again and replaces the cache.
        List<String[]> result = new ArrayList<>();
        try {
            MediaPlayerFactory mpf = (MediaPlayerFactory) factory;
            // mpf.audio() returns an AudioApi
            Object audioApi = mpf.audio();
            // audioApi.audioOutputs() returns List<? extends AudioOutput>
            List<?> outputs = (List<?>) audioApi.getClass()
                    .getMethod("audioOutputs").invoke(audioApi);
            // getAudioDevices reads this cache.
            cachedAudioOutputs = outputs;
            for (Object ao : outputs) {
                // Try common method names for name and description
                String name = safeInvoke(ao, "getName", "name");
                String desc = safeInvoke(ao, "getDescription", "description");
                // When neither name accessor works, every zero-argument method and its value is
                // printed for diagnosis.
                if (name == null) {
                    // Dump all zero-arg methods for diagnosis
                    System.out.println("[VLCBackend] AudioOutput class: " + ao.getClass().getName());
                    for (Method m : ao.getClass().getMethods()) {
                        if (m.getParameterCount() == 0) {
                            try {
                                Object val = m.invoke(ao);
                                System.out.println("[VLCBackend]   " + m.getName()
                                    + "() → " + val);
                            } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
                        }
                    }
                }
                // Outputs without a name are skipped, and an output without a description becomes
                // {name, name}.
                if (name != null) {
                    result.add(new String[]{ name, desc != null ? desc : name });
                    System.out.println("[VLCBackend] Audio output: " + name + " — " + desc);
                }
            }
        } catch (Exception e) {
            // Entries added before the failure are still returned.
            System.err.println("[VLCBackend] Failed to enumerate audio outputs: " + e);
        }
        return result;
    }

    /**
     * Get available audio devices for a given audio output module.
     * Each element is { deviceId, description }.
     */
    @SuppressWarnings("unchecked")
    public List<String[]> getAudioDevices(String outputName) {
        List<String[]> result = new ArrayList<>();
        // If enumeration fails before the cache is set, it stays null and an empty list is
        // returned.
        if (cachedAudioOutputs == null) {
            getAudioOutputs(); // populate cache
        }
        if (cachedAudioOutputs == null) return result;

        try {
            for (Object ao : cachedAudioOutputs) {
                String name = safeInvoke(ao, "getName", "name");
                // The match is exact and case-sensitive, and a null outputName never matches.
                if (name != null && name.equals(outputName)) {
                    // Found the matching output — get its devices
                    List<?> devices = null;
                    // The first method name that exists wins. Only NoSuchMethodException is
                    // swallowed, so an invocation failure reaches the outer catch and ends the
                    // search.
                    for (String methodName : new String[]{"getDevices", "devices", "getAudioDevices"}) {
                        try {
                            devices = (List<?>) ao.getClass().getMethod(methodName).invoke(ao);
                            break;
                        } catch (NoSuchMethodException ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
                    }
                    // If no device accessor exists, the list-returning methods are logged and the
                    // search stops with an empty result.
                    if (devices == null) {
                        System.out.println("[VLCBackend] No device list method found on: "
                            + ao.getClass().getName());
                        // Log list-returning methods for diagnosis
                        for (Method m : ao.getClass().getMethods()) {
                            if (m.getParameterCount() == 0
                                && List.class.isAssignableFrom(m.getReturnType())) {
                                System.out.println("[VLCBackend]   List method: " + m.getName() + "()");
                            }
                        }
                        break;
                    }
                    System.out.println("[VLCBackend] Found " + devices.size()
                        + " devices for " + outputName);
                    for (Object ad : devices) {
                        // The id falls back through these names in order, so getName can serve as
                        // the id when no id accessor exists.
                        String devId = safeInvoke(ad, "getDeviceId", "deviceId", "getId", "getName", "device");
                        String desc  = safeInvoke(ad, "getLongName", "longName",
                            "getDescription", "description", "getName");
                        if (devId == null) {
                            // Dump AudioDevice methods for diagnosis
                            System.out.println("[VLCBackend] AudioDevice class: "
                                + ad.getClass().getName());
                            for (Method m : ad.getClass().getMethods()) {
                                if (m.getParameterCount() == 0
                                    && m.getReturnType() == String.class) {
                                    try {
                                        System.out.println("[VLCBackend]   " + m.getName()
                                            + "() → " + m.invoke(ad));
                                    } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
                                }
                            }
                        }
                        if (devId != null) {
                            // The description defaults to the id.
                            result.add(new String[]{ devId, desc != null ? desc : devId });
                        }
                    }
                    // Only the first output with a matching name is used.
                    break;
                }
            }
        } catch (Exception e) {
            System.err.println("[VLCBackend] Failed to enumerate devices for "
                + outputName + ": " + e);
        }
        return result;
    }

    /** Try calling each method name in order, return the result of the first call that doesn't throw. */
    private String safeInvoke(Object obj, String... methodNames) {
        // A method returning a non-String throws ClassCastException, which is caught, and the next
        // name is tried. A method that returns null ends the search with null and tries no further
        // names.
        for (String name : methodNames) {
            try {
                return (String) obj.getClass().getMethod(name).invoke(obj);
            } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        }
        return null;
    }

    /**
     * get() still returns this same instance afterwards, now with a null factory, because
     * discovery is not rerun and the status message is not updated.
     */
    public void release() {
        if (factory != null) {
            try { ((MediaPlayerFactory) factory).release(); }
            catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            factory = null;
        }
        available = false;
    }
}
