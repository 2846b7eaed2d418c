package FensaLix;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * AudioInputStream that passes PCM audio through a {@link SoundTouchProcessor}
 * producing time-stretched (tempo) and pitch-shifted output.
 *
 * <p>If processing fails, the raw bytes are passed through unchanged.
 */
public class ProcessingAudioInputStream extends AudioInputStream {

    private static final Logger LOG = Logger.getLogger(
            ProcessingAudioInputStream.class.getName());
    private final AudioInputStream source;
    private final SoundTouchProcessor proc;

    private final byte[] readBuf = new byte[8192];
    private byte[] overflow    = null;
    private int    overflowPos = 0;

    public ProcessingAudioInputStream(AudioInputStream source,
                                      AudioFormat format,
                                      SoundTouchProcessor proc) {
        super(source, format, AudioSystem.NOT_SPECIFIED); // the output's length follows the tempo, which may change while playing
        this.source = source;
        this.proc   = proc;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // Drain overflow from previous read first
        if (overflow != null && overflowPos < overflow.length) {
            int avail = overflow.length - overflowPos;
            int copy  = Math.min(avail, len);
            System.arraycopy(overflow, overflowPos, buf, off, copy);
            overflowPos += copy;
            if (overflowPos >= overflow.length) { overflow = null; overflowPos = 0; }
            return copy;
        }

        int n = source.read(readBuf, 0, Math.min(readBuf.length, len));
        if (n <= 0) return n;

        byte[] processed;
        try {
            processed = proc.process(readBuf, 0, n);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "SoundTouchProcessor.process failed, using raw bytes", ex);
            processed = readBuf; // passthrough on error
            System.arraycopy(readBuf, 0, buf, off, Math.min(n, len));
            return Math.min(n, len);
        }

        if (processed.length <= len) {
            System.arraycopy(processed, 0, buf, off, processed.length);
            return processed.length;
        } else {
            // Output larger than buffer — keep overflow for next read
            System.arraycopy(processed, 0, buf, off, len);
            overflow    = processed;
            overflowPos = len;
            return len;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n <= 0 ? -1 : (b[0] & 0xFF);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
