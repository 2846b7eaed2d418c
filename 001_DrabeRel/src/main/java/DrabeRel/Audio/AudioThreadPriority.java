package DrabeRel.Audio;

/**
 * Cross-platform audio thread priority elevation.
 *
 * Call {@link #elevate()} at the top of any audio-critical thread.
 * Call {@link #revert(Object)} at the end of that thread to restore defaults.
 *
 * Raises the Java thread priority to max, then delegates to the
 * Windows, macOS or Linux specific implementation.
 *
 * Returns a platform-specific opaque handle. Pass it back to revert() to
 * restore the original scheduling policy/priority.
 */
public class AudioThreadPriority
{
    private static final String OS          = System.getProperty("os.name", "").toLowerCase();
    private static final boolean IS_WINDOWS = OS.contains("win");
    private static final boolean IS_MAC     = OS.contains("mac");
    private static final boolean IS_LINUX   = OS.contains("nux") || OS.contains("nix");

    /**
     * Elevate the calling thread to real-time / high-priority scheduling.
     * Always raises Java thread priority as a baseline.
     *
     * @return opaque handle for revert(), or null
     */
    public static Object elevate()
    {
        System.out.println("[AudioPriority] attempting elevation on thread: "
            + Thread.currentThread().getName()
            + "  os.name=" + System.getProperty("os.name")
            + "  IS_WINDOWS=" + IS_WINDOWS);
        setMaxJavaPriority();
        if (IS_WINDOWS) return WindowsAudioPriority.elevate();
        if (IS_MAC)     return MacAudioPriority.elevate();
        if (IS_LINUX)   return LinuxAudioPriority.elevate();
        System.out.println("[AudioPriority] no platform match — skipped");
        return null;
    }

    /**
     * Restore the scheduling policy and priority that existed before elevate().
     * Safe to call with a null handle.
     *
     * @param handle the value returned by elevate()
     */
    public static void revert(Object handle)
    {
        if (handle == null) return;
        if (IS_WINDOWS) WindowsAudioPriority.revert(handle);
        else if (IS_MAC)   MacAudioPriority.revert(handle);
        else if (IS_LINUX) LinuxAudioPriority.revert(handle);
    }

    private static void setMaxJavaPriority()
    {
        try { Thread.currentThread().setPriority(Thread.MAX_PRIORITY); }
        catch (SecurityException ignored) {}
    }
}
