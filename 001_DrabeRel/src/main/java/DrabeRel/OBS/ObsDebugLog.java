/*
 * Prints OBS debug lines to standard output, each with a millisecond timestamp.
 */
package DrabeRel.OBS;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ObsDebugLog {
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe.
     */
    public static synchronized void log(String message) {
        System.out.println("[OBS " + TIME_FORMAT.format(new Date()) + "] " + message);
    }
}
