package DrabeRel.Audio;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * macOS implementation of audio thread priority elevation.
 *
 * Raises the thread's QoS class and applies THREAD_TIME_CONSTRAINT_POLICY
 * via the mach kernel for real-time scheduling of the audio thread.
 *
 * Requires JNA for C interop. If JNA is not available, logs a warning and
 * continues at normal priority without crashing.
 */
class MacAudioPriority {

    private static boolean jnaAvailable = true;

    // QoS classes from pthread/qos.h (integer values for JNA)
    private static final int QOS_CLASS_USER_INTERACTIVE = 0x21;
    private static final int QOS_CLASS_DEFAULT          = 0x15;

    // THREAD_TIME_CONSTRAINT_POLICY flavor
    private static final int THREAD_TIME_CONSTRAINT_POLICY = 2;

    // Minimal JNA interface for pthread QoS
    public interface LibPthread extends Library {
        LibPthread INSTANCE = Native.load("pthread", LibPthread.class);
        int pthread_set_qos_class_self_np(int qos_class, int relative_priority);
    }

    // Minimal JNA interface for mach thread_policy_set
    // thread_time_constraint_policy_data_t layout:
    //   uint32_t period, computation, constraint;  (3 × 4 bytes)
    //   boolean_t preemptible;                     (4 bytes)
    public interface LibSystem extends Library {
        LibSystem INSTANCE = Native.load("System", LibSystem.class);
        int mach_thread_self();
        int thread_policy_set(int thread, int flavor, Pointer policy_info, int count);
    }

    private static boolean warnedOnce = false;

    static Object elevate() {
        if (!jnaAvailable) return null;
        try {
            String name = Thread.currentThread().getName();

            // Step 1: QoS class elevation (always applied first)
            int r = LibPthread.INSTANCE.pthread_set_qos_class_self_np(
                QOS_CLASS_USER_INTERACTIVE, 0);
            if (r == 0) {
                System.out.println("[AudioPriority] macOS: Thread '" + name
                    + "' set to QOS_CLASS_USER_INTERACTIVE");
            } else {
                System.err.println("[AudioPriority] macOS: QoS set failed, error=" + r);
            }

            // Step 2: THREAD_TIME_CONSTRAINT_POLICY — real-time scheduling.
            // period/computation/constraint are in mach absolute time units.
            // constraint must be >= computation and <= period.
            int period      = 11_600_000;
            int computation =  5_000_000;
            int constraint  = 11_600_000; // must finish within the period
            int preemptible = 0;          // 0 = not preemptible

            // Allocate the policy struct
            Memory policy = new Memory(16); // 4 × int32 = 16 bytes
            policy.setInt(0,  period);
            policy.setInt(4,  computation);
            policy.setInt(8,  constraint);
            policy.setInt(12, preemptible);

            int thread = LibSystem.INSTANCE.mach_thread_self();
            int pr = LibSystem.INSTANCE.thread_policy_set(
                thread, THREAD_TIME_CONSTRAINT_POLICY, policy, 4);

            if (pr == 0) {
                System.out.println("[AudioPriority] macOS: Thread '" + name
                    + "' set to THREAD_TIME_CONSTRAINT_POLICY (real-time)");
            } else {
                // Non-fatal — QoS is still active
                System.err.println("[AudioPriority] macOS: time constraint policy failed, error="
                    + pr + " (QoS class still active)");
            }

            return "mac-elevated";

        } catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
            jnaAvailable = false;
            if (!warnedOnce) {
                System.err.println("[AudioPriority] macOS: JNA not available — running at normal priority");
                warnedOnce = true;
            }
            return null;
        }
    }

    static void revert(Object handle) {
        if (!jnaAvailable) return;
        try {
            LibPthread.INSTANCE.pthread_set_qos_class_self_np(QOS_CLASS_DEFAULT, 0);
            System.out.println("[AudioPriority] macOS: Thread '"
                + Thread.currentThread().getName() + "' reverted");
        } catch (Exception e) {
            // non-fatal
        }
    }
}
