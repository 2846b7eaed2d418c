/*
 * Checked exception with a message and an optional cause, thrown when a native handle cannot be
 * created or a script fails to load.
 */
package DrabeRel.Jsfx;

public class JsfxException extends Exception {
  public JsfxException(String message) {
    super(message);
  }

  public JsfxException(String message, Throwable cause) {
    super(message, cause);
  }
}
