package DrabeRel.Audio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Two-channel headphone cue output.
 * Karaoke audio is summed to mono on the left channel and filler audio
 * is summed to mono on the right channel of a single PortAudio stereo stream.
 */
public class HeadphoneCueBus
{
    private PortAudioOutput paOutput;
    private volatile boolean running = false;
    private volatile float volume = 1.0f;

    // Two queues feed the mixer
    private final LinkedBlockingQueue<byte[]> karaokeQueue = new LinkedBlockingQueue<>(64);
    private final LinkedBlockingQueue<byte[]> fillerQueue = new LinkedBlockingQueue<>(64);
    private Thread mixerThread;

    /**
     * Start the headphone cue bus on the given PortAudio device.
     * @param deviceIndex PortAudio device index
     * @param bufferFrames buffer size in frames (currently unused)
     */
    public boolean start(int deviceIndex, int bufferFrames)
    {
        stop();
        paOutput = new PortAudioOutput();
        if (!paOutput.isInitialized())
        {
            System.err.println("[CueBus] PortAudio not available");
            return false;
        }
        if (!paOutput.open(deviceIndex, 44100.0, 2))
        {
            System.err.println("[CueBus] Failed to open device " + deviceIndex);
            return false;
        }
        running = true;
        mixerThread = new Thread(this::mixLoop, "CueBusMixer");
        mixerThread.setDaemon(true);
        mixerThread.setPriority(Thread.NORM_PRIORITY + 4);
        mixerThread.start();
        System.err.println("[CueBus] Started on device " + deviceIndex);
        return true;
    }

    public void stop()
    {
        running = false;
        karaokeQueue.clear();
        fillerQueue.clear();
        if (mixerThread != null) {
            mixerThread.interrupt();
            try { mixerThread.join(500); } catch (InterruptedException e) { System.err.println("[WARN] Caught " + e.getMessage()); }
            mixerThread = null;
        }
        if (paOutput != null) {
            paOutput.close();
            paOutput = null;
        }
    }

    /** Feed karaoke PCM audio (16-bit stereo, 44100 Hz) */
    public void feedKaraoke(byte[] pcm, int length)
    {
        if (!running || length <= 0) return;
        byte[] copy = new byte[length];
        System.arraycopy(pcm, 0, copy, 0, length);
        karaokeQueue.offer(copy);
    }

    /** Feed filler PCM audio (16-bit stereo, 44100 Hz) */
    public void feedFiller(byte[] pcm, int length)
    {
        if (!running || length <= 0) return;
        byte[] copy = new byte[length];
        System.arraycopy(pcm, 0, copy, 0, length);
        fillerQueue.offer(copy);
    }

    public void setVolume(float v) {
        volume = Math.max(0f, Math.min(1f, v));
        if (paOutput != null) paOutput.setVolume(volume);
    }

    public boolean isRunning() { return running; }

    // ── Mixer ─────────────────────────────────────────────────────────────

    // Cue mixer: averages the karaoke L+R into the output's left channel and
    // the filler L+R into the output's right channel, then writes the chunk.
    private void mixLoop()
    {
        // Elevate mixer thread priority; revert in finally so the handle is never leaked.
        Object audioHandle = AudioThreadPriority.elevate();
        final int CHUNK_FRAMES = 1024;
        final int CHUNK_BYTES = CHUNK_FRAMES * 2 * 2; // 16-bit stereo
        byte[] mixBuf = new byte[CHUNK_BYTES];

        byte[] karBuf = null, filBuf = null;
        int karOff = 0, karLen = 0, filOff = 0, filLen = 0;

        try {
        while (running)
        {
            // Pull next karaoke chunk if needed
            if (karBuf == null || karOff >= karLen)
            {
                karBuf = karaokeQueue.poll(5, TimeUnit.MILLISECONDS);
                karOff = 0;
                karLen = karBuf != null ? karBuf.length : 0;
            }
            // Pull next filler chunk if needed
            if (filBuf == null || filOff >= filLen)
            {
                filBuf = fillerQueue.poll(5, TimeUnit.MILLISECONDS);
                filOff = 0;
                filLen = filBuf != null ? filBuf.length : 0;
            }

            if ((karBuf == null || karOff >= karLen) && (filBuf == null || filOff >= filLen))
            {
                Thread.sleep(5);
                continue;
            }

            // Mix: karaoke left, filler right
            for (int i = 0; i < CHUNK_BYTES; i += 4) // 4 bytes = 1 stereo frame
            {
                // Karaoke L+R mixed equally
                short karL = 0;
                if (karBuf != null && karOff + 3 < karLen)
                {
                    short kL = (short)((karBuf[karOff + 1] & 0xFF) << 8 | (karBuf[karOff] & 0xFF));
                    short kR = (short)((karBuf[karOff + 3] & 0xFF) << 8 | (karBuf[karOff + 2] & 0xFF));
                    karL = (short)((kL + kR) / 2);
                    karOff += 4;
                }

                // Filler L+R mixed equally
                short filR = 0;
                if (filBuf != null && filOff + 3 < filLen)
                {
                    short fL = (short)((filBuf[filOff + 1] & 0xFF) << 8 | (filBuf[filOff] & 0xFF));
                    short fR = (short)((filBuf[filOff + 3] & 0xFF) << 8 | (filBuf[filOff + 2] & 0xFF));
                    filR = (short)((fL + fR) / 2);
                    filOff += 4;
                }

                // L = karaoke, R = filler
                mixBuf[i]     = (byte)(karL & 0xFF);
                mixBuf[i + 1] = (byte)((karL >> 8) & 0xFF);
                mixBuf[i + 2] = (byte)(filR & 0xFF);
                mixBuf[i + 3] = (byte)((filR >> 8) & 0xFF);
            }

            if (paOutput != null)
                paOutput.write(mixBuf, 0, CHUNK_BYTES);
        }
        } catch (InterruptedException e) { System.err.println("[WARN] Caught " + e.getMessage()); }
        finally
        {
            AudioThreadPriority.revert(audioHandle);
        }
        System.err.println("[CueBus] Mixer stopped");
    }
}
