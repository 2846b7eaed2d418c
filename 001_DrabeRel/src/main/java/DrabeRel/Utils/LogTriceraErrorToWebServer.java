package DrabeRel.Utils;

import java.util.logging.Level;

/**
 * Posts the warnings and errors of Main's Tricerasoft logger to the log server, as LogNoticeToWebserver does.
 */
public class LogTriceraErrorToWebServer extends LogNoticeToWebserver {

    public LogTriceraErrorToWebServer() {
        super("/srvc/logtriceraerror.php", Level.WARNING);
    }
}
