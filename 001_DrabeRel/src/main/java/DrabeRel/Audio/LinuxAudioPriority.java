package DrabeRel.Audio;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Linux implementation of audio thread priority elevation.
 *
 * Uses SCHED_FIFO real-time scheduling via libc when possible. SCHED_FIFO
 * gives the thread priority over all normal threads. Setting it requires
 * sufficient privileges (e.g. CAP_SYS_NICE or an rtprio limit).
 *
 * If SCHED_FIFO is not permitted, falls back to setpriority with a nice value.
 */
class LinuxAudioPriority {

    private static boolean jnaAvailable = true;

    private static final int SCHED_FIFO  = 1;
    private static final int PRIO_PROCESS = 0;

    public interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);
        int sched_setscheduler(int pid, int policy, Pointer param);
        int sched_getscheduler(int pid);
        int setpriority(int which, int who, int prio);
        int getpriority(int which, int who);
    }

    private static boolean warnedOnce = false;

    static Object elevate() {
        if (!jnaAvailable) return null;
        try {
            String name = Thread.currentThread().getName();
            // Attempt SCHED_FIFO real-time priority
            // Memory-allocate a sched_param struct: int sched_priority
            Memory param = new Memory(4); // one int
            param.setInt(0, 50); // priority 50 (1-99, higher = more urgent)
            int r = LibC.INSTANCE.sched_setscheduler(0, SCHED_FIFO, param);
            if (r == 0) {
                System.out.println("[AudioPriority] Linux: Thread '" + name
                    + "' set to SCHED_FIFO priority 50 (real-time)");
                return "linux-rt";
            }
            // Fall back to nice value
            System.out.println("[AudioPriority] Linux: SCHED_FIFO not permitted for '"
                + name + "', falling back to nice");
            int nr = LibC.INSTANCE.setpriority(PRIO_PROCESS, 0, -11);
            if (nr == 0) {
                System.out.println("[AudioPriority] Linux: Thread '"
                    + name + "' set to nice -11");
                return "linux-nice";
            }
            // Last resort — -5
            nr = LibC.INSTANCE.setpriority(PRIO_PROCESS, 0, -5);
            if (nr == 0) {
                System.out.println("[AudioPriority] Linux: Thread '"
                    + name + "' set to nice -5");
                return "linux-nice";
            }
            System.err.println("[AudioPriority] Linux: Could not elevate thread '"
                + name + "' — running at normal priority");
            return null;
        } catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
            jnaAvailable = false;
            if (!warnedOnce) {
                System.err.println("[AudioPriority] Linux: JNA not available — running at normal priority");
                warnedOnce = true;
            }
            return null;
        }
    }

    static void revert(Object handle) {
        if (!jnaAvailable || handle == null) return;
        try {
            if ("linux-rt".equals(handle)) {
                Memory param = new Memory(4);
                param.setInt(0, 0);
                LibC.INSTANCE.sched_setscheduler(0, 0, param); // back to SCHED_OTHER
            }
            // Reset nice value back to 0
            LibC.INSTANCE.setpriority(PRIO_PROCESS, 0, 0);
            System.out.println("[AudioPriority] Linux: Thread '"
                + Thread.currentThread().getName() + "' reverted");
        } catch (Exception e) {
            // non-fatal
        }
    }
}
