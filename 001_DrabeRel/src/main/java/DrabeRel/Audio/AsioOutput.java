/*
 * Sends 16-bit stereo PCM to two adjacent output channels of one ASIO driver. A static initializer
 * prepends a native-library directory to the library path and probes the driver list, setting
 * availability flags that most public entry points check first. A producer thread calls write(),
 * which scales samples by volume into an interleaved float ring, while the driver's callback
 * thread drains that ring in bufferSwitch() and converts it to the channel's sample format,
 * filling with silence when the ring runs dry. open() must succeed before write() queues anything;
 * close() stops streaming but keeps the driver, and shutdown() also drops it.
 */
package DrabeRel.Audio;

import com.synthbot.jasiohost.AsioChannel;
import com.synthbot.jasiohost.AsioDriver;
import com.synthbot.jasiohost.AsioDriverListener;
import com.synthbot.jasiohost.AsioDriverState;
import com.synthbot.jasiohost.AsioException;
import com.synthbot.jasiohost.AsioSampleType;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ASIO audio output — dual-channel (stereo) to a single ASIO driver.
 *
 * Uses JAsioHost (com.synthbot.jasiohost) for native ASIO access.
 * Signal flow:  write() -> ring buffer -> ASIO bufferSwitch -> driver
 *
 * The bufferSwitch() callback runs on the driver's callback thread and only
 * reads primitives from a pre-allocated float[] ring buffer via volatile positions.
 */
public class AsioOutput implements AsioDriverListener
{
    // -- Availability check ------------------------------------------------

    private static volatile boolean dllAvailable = false;
    /**
     * Human-readable outcome of the static probe, overwritten on success and on either caught
     * failure.
     */
    private static volatile String dllStatus = "Not checked";

    public static boolean isAvailable()      { return dllAvailable; }
    public static String  getStatusMessage() { return dllStatus; }

    static {
        try
        {
            // The native library is expected in {working dir}/lib/native/win-x64.
            // Add that directory to java.library.path so it gets found.
            String base = System.getProperty("user.dir");
            // The path is relative to the working directory, and the ";" added below is the
            // Windows path separator.
            String nativePath = base + "/lib/native/win-x64";
            String currentPath = System.getProperty("java.library.path", "");
            // The contains check keeps the directory from being prepended a second time.
            if (!currentPath.contains(nativePath))
            {
                System.setProperty("java.library.path", nativePath + ";" + currentPath);
                // Reset sys_paths so loadLibrary picks up the new path
                try
                {
                    // Nulling the cached sys_paths field makes the JVM re-read java.library.path
                    // on the next library load; a failure here is swallowed, so the new path may
                    // simply go unseen.
                    Field f = ClassLoader.class.getDeclaredField("sys_paths");
                    f.setAccessible(true);
                    f.set(null, null);
                }
                catch (Exception ignored) {}
            }
            // Trigger library load and driver scan in one call
            List<String> names = AsioDriver.getDriverNames();
            // Availability is set only after the native driver scan returns, so a load failure
            // leaves it false.
            dllAvailable = true;
            dllStatus = "JAsioHost ready -- " + names.size() + " ASIO drivers";
            System.err.println("[ASIO] " + dllStatus);
            for (String n : names)
                System.err.println("[ASIO]   Driver: " + n);
        }
        catch (UnsatisfiedLinkError e)
        {
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch to be
            // reported rather than propagate.
            dllStatus = "jasiohost64.dll not found: " + e.getMessage();
            System.err.println("[ASIO] " + dllStatus);
        }
        catch (Exception e)
        {
            dllStatus = "JAsioHost init error: " + e.getMessage();
            System.err.println("[ASIO] " + dllStatus);
        }
    }

    // -- Device enumeration ------------------------------------------------

    public static List<String> listDrivers()
    {
        // Avoids calling into native code when the library never loaded.
        if (!dllAvailable) return Collections.emptyList();
        try
        {
            return AsioDriver.getDriverNames();
        }
        catch (Exception e)
        {
            System.err.println("[ASIO] Error listing drivers: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    // Names of all output channels; unnamed channels become "Output N"
    public static List<String> getOutputChannelNames(String driverName)
    {
        List<String> names = new ArrayList<>();
        // An empty list covers a missing library and a null or empty driver name alike.
        if (!dllAvailable || driverName == null || driverName.isEmpty()) return names;
        try
        {
            AsioDriver drv = AsioDriver.getDriver(driverName);
            if (drv == null) return names;
            int numOut = drv.getNumChannelsOutput();
            for (int i = 0; i < numOut; i++)
            {
                AsioChannel ch = drv.getChannelOutput(i);
                String chName = ch.getChannelName();
                // Fallback names are 1-based, so an unnamed channel at index 0 becomes "Output 1".
                names.add(chName != null && !chName.isEmpty() ? chName : "Output " + (i + 1));
            }
            // If the query left the driver INITIALIZED or LOADED it is put back to LOADED; any
            // other state is left as it is.
            AsioDriverState st = drv.getCurrentState();
            if (st == AsioDriverState.INITIALIZED || st == AsioDriverState.LOADED)
                drv.returnToState(AsioDriverState.LOADED);
        }
        catch (Exception e)
        {
            System.err.println("[ASIO] Error querying channel names for " + driverName + ": " + e.getMessage());
        }
        return names;
    }

    public static int getOutputChannelCount(String driverName)
    {
        // Returns 0 for every failure, so callers cannot tell an error apart from a driver with no
        // outputs.
        if (!dllAvailable || driverName == null || driverName.isEmpty()) return 0;
        try
        {
            AsioDriver drv = AsioDriver.getDriver(driverName);
            if (drv == null) return 0;
            int count = drv.getNumChannelsOutput();
            AsioDriverState st = drv.getCurrentState();
            if (st == AsioDriverState.INITIALIZED || st == AsioDriverState.LOADED)
                drv.returnToState(AsioDriverState.LOADED);
            return count;
        }
        catch (Exception e)
        {
            System.err.println("[ASIO] Error querying channel count for " + driverName + ": " + e.getMessage());
            return 0;
        }
    }

    // -- State ------------------------------------------------------------

    private AsioDriver driver;
    private AsioChannel channelL;
    private AsioChannel channelR;
    private int bufferSize;
    /**
     * Zero means unknown, in which case getPlaybackLatencyFrames falls back to a buffer-size
     * estimate.
     */
    private volatile int driverOutputLatencyFrames = 0; // reported via latenciesChanged()

    /**
     * Applied in write(), so a change only affects samples not yet queued in the ring.
     */
    private volatile float volume = 1.0f;
    private volatile boolean running = false;
    private String driverName;

    // Pre-allocated float ring buffer (stereo interleaved: L,R,L,R,...)
    private float[] ring;
    /**
     * Only write() advances ringWritePos and only bufferSwitch advances ringReadPos; equal
     * positions mean empty and write+1 == read means full, so at most ringCapacity-1 samples are
     * queued.
     */
    private volatile int ringWritePos;
    private volatile int ringReadPos;
    private int ringCapacity;
    /**
     * Counted in stereo frames; open() doubles it, giving a ring of 32768 floats.
     */
    private static final int RING_FRAMES = 16384; // ~370ms at 44.1kHz

    // Pre-allocated scratch buffer for float conversion in write()
    private float[] writeBuf;

    // -- Open / Close ------------------------------------------------------

    /**
     * Open the ASIO driver and prepare for audio output.
     * @param driverName  ASIO driver name
     * @param channelPair pair index (0 = ch1+2, 1 = ch3+4, etc.)
     */
    public boolean open(String driverName, int channelPair)
    {
        // Without the native library nothing is touched and the stream stays closed.
        if (!dllAvailable) return false;
        // Close existing stream based on whether we're switching drivers
        if (driver != null && this.driverName != null && !this.driverName.equals(driverName))
        {
            // Switching drivers — full shutdown of the previous driver
            shutdown();
        }
        else
        {
            // Same driver, just restarting — keep driver loaded
            close();
        }
        // Recorded before the try, so even a failed open decides whether the next open calls
        // close() or shutdown().
        this.driverName = driverName;
        try
        {
            // If a driver is already loaded, return it to LOADED state first.
            if (AsioDriver.isDriverLoaded())
            {
                // Whatever driver is currently loaded is released to LOADED before the named one
                // is fetched.
                AsioDriver existing = AsioDriver.getCurrentDriver();
                if (existing != null) {
                    System.err.println("[ASIO] Resetting existing driver to LOADED state");
                    existing.returnToState(AsioDriverState.LOADED);
                }
            }

            driver = AsioDriver.getDriver(driverName);
            if (driver == null)
            {
                System.err.println("[ASIO] Failed to load driver: " + driverName);
                return false;
            }

            // Register listener before configuring
            System.err.println("[ASIO] Driver state after getDriver: " + driver.getCurrentState());
            // The listener is registered before start() so bufferSwitch callbacks reach this
            // object from the first buffer.
            driver.addAsioDriverListener(this);

            // Get channels from the pair
            int numOut = driver.getNumChannelsOutput();
            // Pair index maps to two consecutive zero-based channels: pair 1 gives 2 and 3; with 4
            // outputs, pair 2 gives chIdx 4 and 5 >= 4 is rejected.
            int chIdx = channelPair * 2;
            if (chIdx + 1 >= numOut)
            {
                System.err.println("[ASIO] Channel pair " + channelPair + " exceeds output channels (" + numOut + ") on " + driverName);
                driver.returnToState(AsioDriverState.LOADED);
                driver = null;
                return false;
            }

            channelL = driver.getChannelOutput(chIdx);
            channelR = driver.getChannelOutput(chIdx + 1);

            // Frames per callback; bufferSwitch loops this many times, taking two ring samples per
            // iteration.
            bufferSize = driver.getBufferPreferredSize();
            System.err.println("[ASIO] Creating buffers: chL=" + channelL.getChannelName() +
                " chR=" + channelR.getChannelName() + " preferredSize=" + bufferSize);
            Set<AsioChannel> channels = new HashSet<>();
            channels.add(channelL);
            channels.add(channelR);
            // Buffers are created for exactly these two channels, and bufferSwitch writes into
            // their ByteBuffers.
            driver.createBuffers(channels);
            System.err.println("[ASIO] Buffers created, state=" + driver.getCurrentState());

            // Pre-allocate ring buffer
            ringCapacity = RING_FRAMES * 2;
            // A fresh ring per open discards audio queued before; write() compares array identity
            // to notice the swap.
            ring = new float[ringCapacity];
            ringWritePos = 0;
            ringReadPos = 0;

            // Reset counters
            cbCount = 0;

            // Start the driver
            driver.start();
            // Set only after start(), so write() drops data until the driver is actually running.
            running = true;
            System.err.println("[ASIO] Started, state=" + driver.getCurrentState());

            System.err.println("[ASIO] Stream open: driver=\"" + driverName +
                    "\" channels=" + chIdx + "-" + (chIdx + 1) +
                    " bufferSize=" + bufferSize +
                    " sampleRate=" + driver.getSampleRate() +
                    " sampleType=" + channelL.getSampleType() +
                    " ringFrames=" + RING_FRAMES);
            return true;
        }
        catch (AsioException e)
        {
            System.err.println("[ASIO] Open failed: " + e.getMessage());
            // close() clears the partly set channels and ring and marks the stream stopped.
            close();
            return false;
        }
        catch (Exception e)
        {
            System.err.println("[ASIO] Open error: " + e.getMessage());
            e.printStackTrace(System.err);
            close();
            return false;
        }
    }

    // -- Write (producer) --------------------------------------------------

    /**
     * Write 16-bit stereo interleaved PCM to the ring buffer.
     * Blocks (yielding) while the ring buffer is full.
     */
    public void write(byte[] pcm, int offset, int length)
    {
        // Local copy: if close() nulls the field or a reopen replaces it, this call keeps using
        // the old array and stops publishing into the new one.
        float[] r = ring;
        if (!running || r == null) return;

        // Length is in bytes at 2 per sample; for example 4096 bytes give 2048 samples, that is
        // 1024 stereo frames, and an odd trailing byte is ignored.
        int samples = length / 2;
        float vol = volume; // single volatile read

        // Convert 16-bit LE samples to float into writeBuf
        float[] buf = writeBuf;
        // The scratch array only grows and is reused across calls to avoid per-call allocation.
        if (buf == null || buf.length < samples) writeBuf = buf = new float[samples];
        for (int i = 0; i < samples; i++)
        {
            int idx = offset + i * 2;
            // Little-endian decode: bytes 0x00,0x80 give -32768, which becomes -1.0f; bytes
            // 0xFF,0x7F give 32767, about 0.99997f.
            short s = (short)((pcm[idx + 1] & 0xFF) << 8 | (pcm[idx] & 0xFF));
            buf[i] = (s / 32768.0f) * vol;
        }

        // Copy to ring buffer sample by sample (wrapping around)
        int capacity = r.length;
        int wp = ringWritePos;
        // Snapshot of the reader; because the reader only moves forward, a stale value can only
        // underestimate free space, so it is re-read only when the ring looks full.
        int rp = ringReadPos;

        for (int i = 0; i < samples; i++)
        {
            int nextWp = wp + 1;
            if (nextWp >= capacity) nextWp = 0;
            // Ring full: re-read reader position and spin-wait until space frees up (backpressure)
            if (nextWp == rp)
            {
                // Spins with yield until the reader frees a slot; it abandons the rest of the
                // chunk if streaming stops or the ring is replaced.
                for (rp = ringReadPos; nextWp == rp; rp = ringReadPos)
                {
                    Thread.yield();
                    if (!running || ring != r) return;
                }
            }
            r[wp] = buf[i];
            wp = nextWp;
            // Publish write position periodically to reduce contention
            if ((i & 127) == 127 && ring == r)
            {
                // Publishing every 128 samples lets the callback start consuming a long chunk
                // before it is fully copied; the identity check avoids writing an index into a
                // newer ring.
                ringWritePos = wp;
            }
        }
        // Final publish covers the samples after the last 128-sample boundary.
        if (ring == r) ringWritePos = wp;
    }

    // -- AsioDriverListener implementation (ASIO callback thread) ----------

    // Monitor: count callbacks to verify ASIO thread is running
    private volatile long cbCount = 0;

    /**
     * Runs on the driver's callback thread once per buffer, moving up to bufferSize frames from
     * the ring into the two channel buffers.
     */
    @Override
    public void bufferSwitch(long sampleIndex, long directProcess, Set<AsioChannel> activeChannels)
    {
        cbCount++;
        // Logs the first three callbacks and every thousandth one to confirm the callback thread
        // is alive.
        if (cbCount <= 3 || cbCount % 1000 == 0)
        {
            int rp = ringReadPos;
            int wp = ringWritePos;
            // Queued samples with wrap-around: with capacity 32768, rp 32000 and wp 100, avail is
            // 768 + 100 = 868.
            int avail = (wp >= rp) ? (wp - rp) : ((ringCapacity - rp) + wp);
            System.err.println("[ASIO] bufferSwitch #" + cbCount +
                " activeChannels=" + activeChannels.size() +
                " ringAvail=" + avail + "/" + ringCapacity +
                " bufSize=" + bufferSize);
        }

        // Local copies, because close() may null the fields from another thread during a callback.
        AsioChannel chL = channelL;
        AsioChannel chR = channelR;
        if (chL == null || chR == null) return;

        ByteBuffer bufL = chL.getByteBuffer();
        ByteBuffer bufR = chR.getByteBuffer();
        if (bufL == null || bufR == null)
        {
            if (cbCount <= 3) System.err.println("[ASIO] WARNING: ByteBuffer is null! L=" + (bufL != null) + " R=" + (bufR != null));
            return;
        }

        // Snapshot of the writer; samples published after this wait for the next callback.
        int rp = ringReadPos;
        int wp = ringWritePos;

        // The format is taken from the left channel only, and the right channel is written in the
        // same layout.
        AsioSampleType sampleType = chL.getSampleType();

        switch (sampleType)
        {
            case ASIOSTFloat32LSB:
                bufL.order(ByteOrder.LITTLE_ENDIAN);
                bufR.order(ByteOrder.LITTLE_ENDIAN);
                // Each frame takes L then R from the interleaved ring; when the ring runs dry,
                // remaining values become 0, so an underrun plays silence instead of waiting.
                for (int i = 0; i < bufferSize; i++)
                {
                    float L, R;
                    if (rp != wp) { L = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else L = 0;
                    if (rp != wp) { R = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else R = 0;
                    // Absolute puts at byte offset i*4 leave the ByteBuffer's position unchanged
                    // between callbacks.
                    bufL.putFloat(i * 4, L);
                    bufR.putFloat(i * 4, R);
                }
                break;

            case ASIOSTFloat32MSB:
                bufL.order(ByteOrder.BIG_ENDIAN);
                bufR.order(ByteOrder.BIG_ENDIAN);
                for (int i = 0; i < bufferSize; i++)
                {
                    float L, R;
                    if (rp != wp) { L = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else L = 0;
                    if (rp != wp) { R = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else R = 0;
                    bufL.putFloat(i * 4, L);
                    bufR.putFloat(i * 4, R);
                }
                break;

            case ASIOSTInt32LSB:
                bufL.order(ByteOrder.LITTLE_ENDIAN);
                bufR.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < bufferSize; i++)
                {
                    float L, R;
                    if (rp != wp) { L = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else L = 0;
                    if (rp != wp) { R = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else R = 0;
                    // Scales to the 32-bit range: 1.0 gives 2147483647 and -1.0 gives -2147483647.
                    bufL.putInt(i * 4, (int)(L * 2147483647.0f));
                    bufR.putInt(i * 4, (int)(R * 2147483647.0f));
                }
                break;

            case ASIOSTInt32MSB:
                bufL.order(ByteOrder.BIG_ENDIAN);
                bufR.order(ByteOrder.BIG_ENDIAN);
                for (int i = 0; i < bufferSize; i++)
                {
                    float L, R;
                    if (rp != wp) { L = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else L = 0;
                    if (rp != wp) { R = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else R = 0;
                    bufL.putInt(i * 4, (int)(L * 2147483647.0f));
                    bufR.putInt(i * 4, (int)(R * 2147483647.0f));
                }
                break;

            case ASIOSTInt16LSB:
                bufL.order(ByteOrder.LITTLE_ENDIAN);
                bufR.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < bufferSize; i++)
                {
                    float L, R;
                    if (rp != wp) { L = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else L = 0;
                    if (rp != wp) { R = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else R = 0;
                    // Scales by 32767, so 1.0 gives 32767 and -1.0 gives -32767.
                    bufL.putShort(i * 2, (short)(L * 32767.0f));
                    bufR.putShort(i * 2, (short)(R * 32767.0f));
                }
                break;

            case ASIOSTInt16MSB:
                bufL.order(ByteOrder.BIG_ENDIAN);
                bufR.order(ByteOrder.BIG_ENDIAN);
                for (int i = 0; i < bufferSize; i++)
                {
                    float L, R;
                    if (rp != wp) { L = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else L = 0;
                    if (rp != wp) { R = ring[rp++]; if (rp >= ringCapacity) rp = 0; } else R = 0;
                    bufL.putShort(i * 2, (short)(L * 32767.0f));
                    bufR.putShort(i * 2, (short)(R * 32767.0f));
                }
                break;

            default:
                // Unsupported formats: output silence and discard the matching ring samples
                for (int i = 0; i < bufL.capacity(); i++) bufL.put(i, (byte) 0);
                for (int i = 0; i < bufR.capacity(); i++) bufR.put(i, (byte) 0);
                for (int i = 0; i < bufferSize * 2 && rp != wp; i++) { rp++; if (rp >= ringCapacity) rp = 0; }
                break;
        }

        // Published once after the loop, so the producer sees all freed slots at the same moment.
        ringReadPos = rp;
    }

    @Override
    public void sampleRateDidChange(double sampleRate)
    {
        System.err.println("[ASIO] Sample rate changed to " + sampleRate);
    }

    @Override
    public void resetRequest()
    {
        System.err.println("[ASIO] Reset requested");
        // Return driver to INITIALIZED state and restart streaming on a separate thread
        new Thread(() -> {
            try
            {
                AsioDriver d = driver;
                AsioChannel chL = channelL;
                AsioChannel chR = channelR;
                if (d != null)
                {
                    // Returning to INITIALIZED drops the buffers so they can be recreated at the
                    // possibly new preferred size.
                    d.returnToState(AsioDriverState.INITIALIZED);
                    // Restarts only while streaming is still wanted; queued ring contents are
                    // kept.
                    if (running && chL != null && chR != null)
                    {
                        bufferSize = d.getBufferPreferredSize();
                        Set<AsioChannel> channels = new HashSet<>();
                        channels.add(chL);
                        channels.add(chR);
                        d.createBuffers(channels);
                        d.start();
                    }
                }
            }
            catch (Exception e) { System.err.println("[ASIO] Reset error: " + e.getMessage()); }
        }, "AsioOutput-Reset").start();
    }

    @Override
    public void resyncRequest()
    {
        System.err.println("[ASIO] Resync requested");
    }

    @Override
    public void bufferSizeChanged(int newSize)
    {
        System.err.println("[ASIO] Buffer size changed to " + newSize);
        // The next bufferSwitch loops over the new frame count.
        bufferSize = newSize;
    }

    @Override
    public void latenciesChanged(int inputLatency, int outputLatency)
    {
        System.err.println("[ASIO] Latencies changed: in=" + inputLatency + " out=" + outputLatency);
        // ASIO provides output latency in frames — use this instead of bufferSize fallback
        if (outputLatency > 0)
            driverOutputLatencyFrames = outputLatency;
    }

    // -- Controls ----------------------------------------------------------

    public void setVolume(float v)   { volume = Math.max(0f, Math.min(1f, v)); }
    public float getVolume()          { return volume; }
    public boolean isRunning()        { return running; }
    public String getDriverName()     { return driverName; }

    /**
     * Returns estimated output latency in frames (ring buffer fill + ASIO driver latency).
     * Ring buffer fill is tracked by Java; driverOutputLatencyFrames comes from latenciesChanged().
     */
    public long getPlaybackLatencyFrames()
    {
        // No ring means the stream is not open, so nothing is queued.
        if (ring == null) return 0;
        int wp = ringWritePos;
        int rp = ringReadPos;
        // Same wrap-around count as bufferSwitch; 2048 queued samples give 1024 frames.
        int samplesQueued = (wp >= rp) ? (wp - rp) : ((ringCapacity - rp) + wp);
        // Ring stores stereo floats: 2 samples (L+R) per frame, so frames = samples / 2
        long ringFrames = samplesQueued / 2;
        // Use ASIO driver latency when available, fall back to buffer size estimate
        int driverFrames = driverOutputLatencyFrames;
        if (driverFrames <= 0)
            driverFrames = Math.max(0, bufferSize) * 2; // two buffers
        return ringFrames + driverFrames;
    }

    // -- Close -------------------------------------------------------------

    /**
     * Soft close: stop streaming but keep driver loaded (INITIALIZED state).
     */
    public void close()
    {
        // Cleared first so write() returns and its wait loop exits before the ring is dropped.
        running = false;
        if (driver != null)
        {
            try
            {
                // Stop and dispose buffers, return to INITIALIZED
                driver.returnToState(AsioDriverState.INITIALIZED);
            }
            catch (Exception e)
            {
                // If INITIALIZED cannot be reached, LOADED is tried so the driver is at least
                // stopped.
                System.err.println("[ASIO] Close error: " + e.getMessage());
                // Fallback: try returning to LOADED if INITIALIZED failed
                try { driver.returnToState(AsioDriverState.LOADED); }
                catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            }
            try
            {
                // Removing the listener stops callbacks reaching this object; open() registers it
                // again.
                driver.removeAsioDriverListener(this);
            }
            catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            // Keep driver reference — caller may re-open or call shutdown() later
        }
        // Null channels make any late bufferSwitch return early, and a null ring makes write()
        // return.
        channelL = null;
        channelR = null;
        ring = null;
        writeBuf = null;
        // Reset so a value reported by this session's driver is not reused after reopening.
        driverOutputLatencyFrames = 0;
    }

    /**
     * Full shutdown: returns driver to LOADED state and drops the driver reference.
     */
    public void shutdown()
    {
        running = false;
        if (driver != null)
        {
            // LOADED is one state further back than close() goes, so buffers and driver setup are
            // both released.
            try { driver.returnToState(AsioDriverState.LOADED); }
            catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            try { driver.removeAsioDriverListener(this); }
            catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            // Dropping the reference means the next open() will not treat its driver name as a
            // switch and calls close() instead.
            driver = null;
        }
        channelL = null;
        channelR = null;
        ring = null;
        writeBuf = null;
        driverOutputLatencyFrames = 0;
    }
}
