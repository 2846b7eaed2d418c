package DrabeRel.Audio;

/**
 * Windows implementation of audio thread priority elevation.
 *
 * Uses AvSetMmThreadCharacteristics() from avrt.dll via JNA to elevate
 * the calling thread to the "Pro Audio" MMCSS task, the Windows scheduling
 * class intended for low-latency audio work.
 *
 * If JNA or avrt.dll is not available, elevate() catches NoClassDefFoundError /
 * UnsatisfiedLinkError and all methods become no-ops — the application
 * continues without priority elevation (at normal priority) rather than crashing.
 *
 * Package-private.
 */
class WindowsAudioPriority {

    // ----------------------------------------------------------------
    //  JNA interface to avrt.dll
    //  The try/catch in elevate() handles NoClassDefFoundError /
    //  UnsatisfiedLinkError if JNA or the library is absent.
    // ----------------------------------------------------------------

    public interface Avrt extends com.sun.jna.Library {
        Avrt INSTANCE = com.sun.jna.Native.load("avrt", Avrt.class);

        com.sun.jna.Pointer AvSetMmThreadCharacteristicsW(
                com.sun.jna.WString taskName,
                com.sun.jna.ptr.IntByReference taskIndex);

        boolean AvRevertMmThreadCharacteristics(com.sun.jna.Pointer handle);
    }

    // ----------------------------------------------------------------
    //  State
    // ----------------------------------------------------------------

    private static boolean jnaAvailable = true;
    private static boolean warnedOnce   = false;

    // ----------------------------------------------------------------
    //  Public API (package-private)
    // ----------------------------------------------------------------

    static Object elevate() {
        System.out.println("[AudioPriority] Windows: entering elevate(), jnaAvailable=" + jnaAvailable);
        if (!jnaAvailable) return null;
        try {
            com.sun.jna.ptr.IntByReference taskIndex = new com.sun.jna.ptr.IntByReference(0);
            com.sun.jna.Pointer handle = Avrt.INSTANCE.AvSetMmThreadCharacteristicsW(
                    new com.sun.jna.WString("Pro Audio"), taskIndex);
            if (handle == null || com.sun.jna.Pointer.nativeValue(handle) == 0) {
                System.err.println("[AudioPriority] Windows: AvSetMmThreadCharacteristics failed — GetLastError="
                        + com.sun.jna.Native.getLastError());
                return null;
            }
            System.out.println("[AudioPriority] Windows: Thread '"
                    + Thread.currentThread().getName()
                    + "' elevated to 'Pro Audio' (taskIndex=" + taskIndex.getValue() + ")");
            return handle;
        } catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
            jnaAvailable = false;
            if (!warnedOnce) {
                System.err.println("[AudioPriority] Windows: JNA not available — "
                        + "audio threads running at normal priority");
                warnedOnce = true;
            }
            return null;
        }
    }

    static void revert(Object handle) {
        if (!jnaAvailable) return;
        try {
            if (handle instanceof com.sun.jna.Pointer) {
                Avrt.INSTANCE.AvRevertMmThreadCharacteristics((com.sun.jna.Pointer) handle);
                System.out.println("[AudioPriority] Windows: Thread '"
                        + Thread.currentThread().getName() + "' reverted");
            }
        } catch (Exception ignored) {}
    }
}
