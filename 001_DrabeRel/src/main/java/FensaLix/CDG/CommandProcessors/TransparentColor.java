/*
 * The constructor takes a command's data bytes and stores nothing.
 */
package FensaLix.CDG.CommandProcessors;

public class TransparentColor {
    
    public TransparentColor(byte[] data) {
        return;
    }
}
