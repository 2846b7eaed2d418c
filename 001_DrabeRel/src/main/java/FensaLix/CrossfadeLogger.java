package FensaLix;

import java.util.logging.Logger;

/**
 * Diagnostic trace of the karaoke/filler crossfade, logged at FINE under
 * "Crossfade" (raise that logger's level to see it).
 */
public class CrossfadeLogger {

    private static final Logger LOG = Logger.getLogger("Crossfade");

    public static void log(String msg) {
        LOG.fine(msg);
    }
}
