package DrabeRel;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Utility class for logging errors.
 * 
 *
 */
public class ErrorLogger {

	private static Logger logger = Logger.getLogger("");

	public ErrorLogger() {

		FileHandler handler = null;
		try {
			handler = new FileHandler("draberel-error.log");
		} catch (IOException ioe) {
			System.out.println("Cannot generate error log file");
		}
		if (handler != null) {
			handler.setFormatter(new SimpleFormatter());
			logger.addHandler(handler);
		}
		logger.setLevel(Level.INFO);
		logger.info("Error logs");
		logger.fine("");


	}

	/**
	 * Logs an error to the logger file.
	 * @param lev The severity of the error.
	 * @param sourceClass The class in which the error occured.
	 * @param sourceMethod The method in which the error occured.
	 * @param sourceMessage A message describing the error.
	 */
	public void log(Level lev, String sourceClass, String sourceMethod,
			String sourceMessage) {

		logger.logp(lev, sourceClass, sourceMethod, sourceMessage);

	}

}
