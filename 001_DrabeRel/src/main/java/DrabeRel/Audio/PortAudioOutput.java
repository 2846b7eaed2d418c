/*
 * Loads the PortAudio native library once per process through JNA, lists host APIs and devices,
 * and plays interleaved signed 16-bit little-endian PCM through one output stream per instance.
 * The constructor does the shared initialization under a lock. open() closes any previous stream,
 * checks whether the device's host API type is ASIO, and then opens either a callback stream or a
 * blocking stream. In callback mode write() converts samples to floats in a ring buffer that the
 * native callback drains; otherwise it hands each chunk to Pa_WriteStream. terminate() shuts the
 * shared library down and resets the static flags.
 */
package DrabeRel.Audio;

import DrabeRel.Config.OutputConfigPane;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PortAudio output via JNA. ASIO devices use a callback fed from a ring buffer (Float32, fallback Int16),
 * other host APIs use blocking Int16 writes.
 */
public class PortAudioOutput {

    /**
     * Status and sample-format codes as PortAudio defines them; the format values go into the
     * sampleFormat field of StreamParameters.
     */
    public static final int paNoError = 0;
    public static final int paFloat32 = 0x00000001;
    public static final int paInt16   = 0x00000008;

    /**
     * Return value from the stream callback that keeps the stream running.
     */
    private static final int paContinue = 0;

    /**
     * JNA binding for the PortAudio C API; each method maps to the native function of the same
     * name, and struct results come back as raw Pointers that this class reads at fixed byte
     * offsets.
     */
    public interface PA extends Library {
        int Pa_Initialize();
        int Pa_Terminate();
        String Pa_GetErrorText(int errorCode);
        int Pa_GetDeviceCount();
        Pointer Pa_GetDeviceInfo(int deviceIndex);
        int Pa_GetDefaultOutputDevice();
        int Pa_GetHostApiCount();
        Pointer Pa_GetHostApiInfo(int hostApiIndex);
        int Pa_HostApiDeviceIndexToDeviceIndex(int hostApiIndex, int hostApiDeviceIndex);
        /**
         * Overload taking a plain Pointer callback, used with null to open a blocking-write
         * stream.
         */
        int Pa_OpenStream(PointerByReference stream,
                          Pointer inputParameters, Pointer outputParameters,
                          double sampleRate, long framesPerBuffer, long streamFlags,
                          Pointer streamCallback, Pointer userData);
        /**
         * Overload taking a JNA Callback, used by the ASIO path so native code calls back into
         * Java.
         */
        int Pa_OpenStream(PointerByReference stream,
                          Pointer inputParameters, Pointer outputParameters,
                          double sampleRate, long framesPerBuffer, long streamFlags,
                          Callback streamCallback, Pointer userData);
        int Pa_StartStream(Pointer stream);
        int Pa_StopStream(Pointer stream);
        int Pa_CloseStream(Pointer stream);
        int Pa_WriteStream(Pointer stream, Pointer buffer, long frames);
        int Pa_IsStreamActive(Pointer stream);
        /** Returns const PaStreamInfo* — offset 16 = outputLatency (double) */
        Pointer Pa_GetStreamInfo(Pointer stream);
        /** Frames available to write without blocking */
        NativeLong Pa_GetStreamWriteAvailable(Pointer stream);
        /** Stream clock time in seconds */
        double Pa_GetStreamTime(Pointer stream);
    }

    /** PaStreamCallback */
    public interface PaStreamCallback extends Callback {
        /**
         * Invoked on a PortAudio thread for each hardware buffer; output has room for frameCount
         * frames of the stream's channel count in its sample format.
         */
        int callback(Pointer input, Pointer output, long frameCount,
                     Pointer timeInfo, long statusFlags, Pointer userData);
    }

    /**
     * Immutable snapshot of one device, copied out of the native device-info struct so later use
     * needs no further native calls.
     */
    public static class DeviceInfo {
        public final int index;
        public final String name;
        public final int hostApi;
        public final String hostApiName;
        public final int maxInputChannels;
        public final int maxOutputChannels;
        public final double defaultLowOutputLatency;
        public final double defaultSampleRate;

        /**
         * Reads fields at fixed byte offsets, so the offsets must match the struct layout of the
         * loaded library; a null name pointer falls back to "Device " plus the index, and the host
         * API name comes from a second native lookup.
         */
        DeviceInfo(int index, Pointer p, PA pa) {
            this.index = index;
            Pointer namePtr = p.getPointer(8);
            this.name = namePtr != null ? namePtr.getString(0) : "Device " + index;
            this.hostApi = p.getInt(16);
            this.maxInputChannels = p.getInt(20);
            this.maxOutputChannels = p.getInt(24);
            this.defaultLowOutputLatency = p.getDouble(40);
            this.defaultSampleRate = p.getDouble(64);
            Pointer hapi = pa.Pa_GetHostApiInfo(this.hostApi);
            if (hapi != null) {
                Pointer hn = hapi.getPointer(8);
                this.hostApiName = hn != null ? hn.getString(0) : "API " + this.hostApi;
            } else {
                this.hostApiName = "API " + this.hostApi;
            }
        }

        @Override
        public String toString() { return name; }
    }

    /**
     * Immutable snapshot of one host API entry; type is the numeric host API kind that open()
     * compares to detect ASIO.
     */
    public static class HostApiInfo {
        public final int index;
        public final int type;
        public final String name;
        public final int deviceCount;
        public final int defaultInputDevice;
        public final int defaultOutputDevice;

        /**
         * Same fixed-offset reading as DeviceInfo; a null name pointer becomes "Unknown".
         */
        HostApiInfo(int index, Pointer p) {
            this.index = index;
            this.type = p.getInt(4);
            Pointer namePtr = p.getPointer(8);
            this.name = namePtr != null ? namePtr.getString(0) : "Unknown";
            this.deviceCount = p.getInt(16);
            this.defaultInputDevice = p.getInt(20);
            this.defaultOutputDevice = p.getInt(24);
        }

        @Override
        public String toString() { return name; }
    }

    /**
     * JNA mirror of the native output-parameters struct; getFieldOrder must list the fields in C
     * declaration order, and write() must run before getPointer() is passed to Pa_OpenStream so
     * native memory holds the Java values.
     */
    public static class StreamParameters extends Structure {
        public int device;
        public int channelCount;
        public NativeLong sampleFormat;
        public double suggestedLatency;
        public Pointer hostApiSpecificStreamInfo;

        @Override
        protected java.util.List<String> getFieldOrder() {
            return Arrays.asList("device", "channelCount", "sampleFormat",
                    "suggestedLatency", "hostApiSpecificStreamInfo");
        }
    }

    /**
     * Process-wide state shared by all instances: available and globalInitialized turn true only
     * after Pa_Initialize succeeds, statusMessage holds the latest init outcome, and initLock
     * serializes the constructor's initialization with terminate().
     */
    private static volatile boolean available = false;
    private static volatile boolean globalInitialized = false;
    private static volatile String  statusMessage = "Not initialized";
    private static final Object initLock = new Object();
    /**
     * Lets the constructor's device dump run once, until terminate() resets it.
     */
    private static volatile boolean dumpDone = false;
    /**
     * Single library handle loaded by the first successful construction and reused by every later
     * instance.
     */
    private static PA sharedPA = null;

    /**
     * Per-instance copy of the shared handle and flag, taken at construction; the query methods
     * check initialized before touching pa.
     */
    private PA pa;
    private boolean initialized = false;

    // === STAV PRO STREAMING ===

    /** PortAudio stream handle */
    private Pointer stream;

    /** Number of channels in the opened stream */
    private int channels;

    /** Software volume 0.0-1.0 */
    private volatile float volume = 1.0f;

    /** Currently opened with Float32? [[-1,1] range] */
    private boolean useFloat32 = false;

    /** True for ASIO callback path, false for Int16 blocking writes */
    private boolean callbackMode = false;

    // Ring buffer for callback mode (written by Java mixer, read by PortAudio callback)
    private float[] ring;
    /**
     * Positions are sample indices into ring, not frame indices. Only writeToRing advances
     * ringWritePos and only the callback advances ringReadPos; equal positions mean empty, so one
     * slot stays free and at most ringCapacity - 1 samples are queued.
     */
    private volatile int ringWritePos;
    private volatile int ringReadPos;
    /**
     * Length of ring in samples: RING_FRAMES times the channel count, e.g. 8192 × 2 = 16384 for
     * stereo.
     */
    private int ringCapacity;

    // CRITICAL: must be a field, not local, to prevent GC
    private PaStreamCallback paCallback;

    // Cached output latency reported by PortAudio for the open stream (seconds).
    // 0 = unknown.
    private volatile double outputLatencySeconds = 0.0;

    /**
     * Sample rate of the open stream, 0 when closed; the no-argument getPlaybackLatencyFrames uses
     * it.
     */
    private volatile double openedSampleRate = 0.0;

    /**
     * Ring buffer capacity in frames (not samples).
     */
    private static final int RING_FRAMES = 8192;

    /**
     * If global init fails, globalInitialized stays false and this instance stays uninitialized,
     * so the next construction tries the load again; after a success every later instance only
     * copies the shared handle.
     */
    public PortAudioOutput() {
        synchronized (initLock) {
            if (!globalInitialized) {
                try {
                    String libPath = findNativeLibrary();
                    if (libPath != null) {
                        // A found file is loaded by absolute path; otherwise JNA searches the
                        // system library path for the name portaudio.
                        sharedPA = Native.load(libPath, PA.class);
                    } else {
                        sharedPA = Native.load("portaudio", PA.class);
                    }
                    int err = sharedPA.Pa_Initialize();
                    if (err != paNoError) {
                        statusMessage = "Pa_Initialize failed: " + sharedPA.Pa_GetErrorText(err);
                        System.err.println("[PortAudio] " + statusMessage);
                        // Returning from inside the synchronized block leaves pa null and
                        // initialized false for this instance.
                        return;
                    }
                    globalInitialized = true;
                    available = true;
                    statusMessage = "PortAudio ready -- " + sharedPA.Pa_GetDeviceCount() + " devices";
                    System.err.println("[PortAudio] " + statusMessage);
                } catch (UnsatisfiedLinkError e) {
                    statusMessage = "PortAudio native library not found: " + e.getMessage();
                    System.err.println("[PortAudio] " + statusMessage);
                    return;
                } catch (Exception e) {
                    statusMessage = "PortAudio init error: " + e.getMessage();
                    System.err.println("[PortAudio] " + statusMessage);
                    return;
                }
            }
            this.pa = sharedPA;
            this.initialized = globalInitialized;

            if (initialized && !dumpDone) {
                dumpDone = true;
                dumpAll();
            }
        }
    }

    /**
     * Returns the absolute path of the first bundled library found under the working directory, or
     * null to request a system search. For each candidate filename it checks
     * lib/native/<platform>/ before lib/, so filename order sets priority; on Windows it then
     * tries the install folders listed in flexPaths.
     */
    private static String findNativeLibrary() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String base = System.getProperty("user.dir");
        String subdir;
        String[] filenames;

        // The platform comes from os.name substrings; anything matching neither win nor mac is
        // treated as Linux.
        if (os.contains("win")) {
            subdir = "win-x64";
            filenames = new String[] {"libportaudio64bit-asio.dll", "portaudio_x64.dll", "portaudio.dll"};
        } else if (os.contains("mac")) {
            subdir = "macos-universal";
            filenames = new String[] {"libportaudio.dylib"};
        } else {
            subdir = "linux-x64";
            filenames = new String[] {"libportaudio.so"};
        }

        for (String filename : filenames) {
            File f = new File(base, "lib/native/" + subdir + "/" + filename);
            if (f.exists()) {
                System.err.println("[PortAudio] Found: " + f.getAbsolutePath());
                return f.getAbsolutePath();
            }
            f = new File(base, "lib/" + filename);
            if (f.exists()) {
                System.err.println("[PortAudio] Found: " + f.getAbsolutePath());
                return f.getAbsolutePath();
            }
        }

        if (os.contains("win")) {
            String[] flexPaths = {
                System.getenv("ProgramFiles") + "\\FlexASIO\\x64\\portaudio_x64.dll",
                System.getenv("ProgramFiles(x86)") + "\\FlexASIO\\x64\\portaudio_x64.dll",
            };
            for (String fp : flexPaths) {
                if (fp != null) {
                    File ff = new File(fp);
                    if (ff.exists()) {
                        System.err.println("[PortAudio] Found FlexASIO: " + ff.getAbsolutePath());
                        return ff.getAbsolutePath();
                    }
                }
            }
        }

        System.err.println("[PortAudio] Not found in lib/native/" + subdir + "/ -- falling back to system search");
        return null;
    }

    /**
     * Static, so callers can check library state without an instance or after a failed
     * construction.
     */
    public static boolean isAvailable() { return available; }
    public static String  getStatusMessage() { return statusMessage; }
    public boolean isInitialized() { return initialized; }

    // === INFO Z ENUMERATU=== 

    public int getDeviceCount() {
        // The query methods return 0, -1, null or an empty list when initialization failed,
        // instead of calling through the null handle.
        return initialized ? pa.Pa_GetDeviceCount() : 0;
    }

    public int getDefaultOutputDevice() {
        return initialized ? pa.Pa_GetDefaultOutputDevice() : -1;
    }

    public DeviceInfo getDeviceInfo(int index) {
        if (!initialized) return null;
        Pointer p = pa.Pa_GetDeviceInfo(index);
        // A null pointer from PortAudio, as for an out-of-range index, yields null rather than an
        // exception.
        return p != null ? new DeviceInfo(index, p, pa) : null;
    }

    public int getHostApiCount() {
        return initialized ? pa.Pa_GetHostApiCount() : 0;
    }

    public HostApiInfo getHostApiInfo(int index) {
        if (!initialized) return null;
        Pointer p = pa.Pa_GetHostApiInfo(index);
        return p != null ? new HostApiInfo(index, p) : null;
    }

    public int hostApiDeviceIndexToDeviceIndex(int hostApi, int hostApiDeviceIndex) {
        if (!initialized) return -1;
        return pa.Pa_HostApiDeviceIndexToDeviceIndex(hostApi, hostApiDeviceIndex);
    }

    /**
     * Reads the host API's device count at offset 16 of its native struct, maps each host-local
     * index 0..count-1 to a global device index, and skips negative results or missing devices; an
     * out-of-range hostApiIndex gives an empty list.
     */
    public List<DeviceInfo> getDevicesForHostApi(int hostApiIndex) {
        List<DeviceInfo> list = new ArrayList<>();
        if (!initialized) return list;
        int count = pa.Pa_GetHostApiCount();
        if (hostApiIndex < 0 || hostApiIndex >= count) return list;
        Pointer hapi = pa.Pa_GetHostApiInfo(hostApiIndex);
        if (hapi == null) return list;
        int devCount = hapi.getInt(16);
        for (int i = 0; i < devCount; i++) {
            int globalIdx = pa.Pa_HostApiDeviceIndexToDeviceIndex(hostApiIndex, i);
            if (globalIdx >= 0) {
                DeviceInfo d = getDeviceInfo(globalIdx);
                if (d != null) list.add(d);
            }
        }
        return list;
    }

    /**
     * Alias of getDevicesForHostApi with identical results.
     */
    public List<DeviceInfo> listDevicesForHostApi(int hostApiIndex) {
        return getDevicesForHostApi(hostApiIndex);
    }

    /**
     * Entries with no info are left out, so list positions may differ from host API indices;
     * HostApiInfo.index keeps the real one.
     */
    public List<HostApiInfo> listHostApis() {
        List<HostApiInfo> list = new ArrayList<>();
        if (!initialized) return list;
        int count = pa.Pa_GetHostApiCount();
        for (int i = 0; i < count; i++) {
            HostApiInfo info = getHostApiInfo(i);
            if (info != null) list.add(info);
        }
        return list;
    }

    /**
     * Logs every host API and device to stderr; latency prints in milliseconds, e.g. 0.0116 s
     * shows as 11.6ms.
     */
    public void dumpAll() {
        if (!initialized) { System.err.println("[PortAudio] Not initialized"); return; }
        int apiCount = pa.Pa_GetHostApiCount();
        System.err.println("[PortAudio] === FULL DUMP ===");
        System.err.println("[PortAudio] Host APIs: " + apiCount);
        for (int i = 0; i < apiCount; i++) {
            HostApiInfo api = getHostApiInfo(i);
            if (api != null) {
                System.err.println("[PortAudio]   API[" + i + "] type=" + api.type
                        + " name=\"" + api.name + "\" devices=" + api.deviceCount
                        + " defIn=" + api.defaultInputDevice + " defOut=" + api.defaultOutputDevice);
            }
        }
        int devCount = pa.Pa_GetDeviceCount();
        System.err.println("[PortAudio] Devices: " + devCount
                + " (default output: " + pa.Pa_GetDefaultOutputDevice() + ")");
        for (int i = 0; i < devCount; i++) {
            DeviceInfo dev = getDeviceInfo(i);
            if (dev != null) {
                System.err.println("[PortAudio]   DEV[" + i + "] api=" + dev.hostApi
                        + " \"" + dev.name + "\" (" + dev.hostApiName + ")"
                        + " out=" + dev.maxOutputChannels + "ch"
                        + " sr=" + (int) dev.defaultSampleRate
                        + " lat=" + String.format("%.1f", dev.defaultLowOutputLatency * 1000) + "ms");
            }
        }
        System.err.println("[PortAudio] === END DUMP ===");
    }

    // === OTEVIRNI STREAM ===

    public boolean open(int deviceIndex, double sampleRate, int numChannels) {
        // Returns false without native calls when uninitialized; otherwise it closes any previous
        // stream first, so one instance never holds two streams.
        if (!initialized) return false;
        close();

        // A negative index selects PortAudio's default output device.
        if (deviceIndex < 0) deviceIndex = pa.Pa_GetDefaultOutputDevice();
        this.channels = numChannels;
        this.useFloat32 = false;
        this.callbackMode = false;

        // An unreadable device leaves isAsio false and goes to the blocking path, which then
        // reports the open error.
        DeviceInfo info = getDeviceInfo(deviceIndex);
        boolean isAsio = false;
        if (info != null) {
            Pointer hapi = pa.Pa_GetHostApiInfo(info.hostApi);
            if (hapi != null) {
                int apiType = hapi.getInt(4);
                isAsio = (apiType == 3); // paASIO
            }
        }

        System.err.println("[PortAudio] Opening: device=" + deviceIndex
                + " sr=" + sampleRate + " ch=" + numChannels
                + " asio=" + isAsio + " mode=" + (isAsio ? "callback" : "blocking")
                + " name=\"" + (info != null ? info.name : "?") + "\"");

        if (isAsio) {
            return openAsioCallback(deviceIndex, sampleRate, numChannels, info);
        } else {
            return openBlocking(deviceIndex, sampleRate, numChannels, info);
        }
    }

    // === ASIO FORMAT NEGOCIATION ===

    private boolean openAsioCallback(int deviceIndex, double sampleRate, int numChannels, DeviceInfo info) {
        // Allocate ring buffer
        ringCapacity = RING_FRAMES * numChannels;
        // The ring is allocated before the callback exists because the callback reads the ring
        // field directly and captures ringCapacity.
        ring = new float[ringCapacity];
        ringWritePos = 0;
        ringReadPos = 0;

        // Create callback copying ring data to the output buffer in the negotiated format
        final int cbChannels = numChannels;
        // The callback keeps these captured values for its lifetime but still reads ring,
        // ringReadPos, ringWritePos and useFloat32 from the instance.
        final int cbRingCapacity = ringCapacity;
        paCallback = new PaStreamCallback() {
            // Scratch buffer used only on the callback thread, preallocated for RING_FRAMES
            // frames; it grows only when PortAudio asks for more, e.g. 16384 stereo frames need
            // 32768 floats.
            private float[] cbBuf = new float[RING_FRAMES * cbChannels];
            @Override
            public int callback(Pointer input, Pointer output, long frameCount,
                                Pointer timeInfo, long statusFlags, Pointer userData) {
                int samplesToRead = (int) frameCount * cbChannels;
                if (samplesToRead > cbBuf.length) {
                    cbBuf = new float[samplesToRead];
                }

                // Works on local copies of both positions and publishes rp only at the end, so the
                // writer never sees a partly advanced read position.
                int rp = ringReadPos;
                int wp = ringWritePos;
                int filled = 0;
                while (filled < samplesToRead && rp != wp) {
                    cbBuf[filled++] = ring[rp++];
                    if (rp >= cbRingCapacity) rp = 0;
                }
                // A second pass re-reads the write position to pick up samples the writer added
                // while the first pass was copying.
                if (filled < samplesToRead) {
                    wp = ringWritePos;
                    while (filled < samplesToRead && rp != wp) {
                        cbBuf[filled++] = ring[rp++];
                        if (rp >= cbRingCapacity) rp = 0;
                    }
                }
                // Fill remainder with silence
                for (int i = filled; i < samplesToRead; i++) cbBuf[i] = 0f;

                // Float32 streams take the floats unchanged; useFloat32 is set after the stream
                // opens to the format that succeeded.
                if (useFloat32) {
                    output.write(0, cbBuf, 0, samplesToRead);
                } else {
                    // Int16 stream: convert to 16-bit samples
                    for (int i = 0; i < samplesToRead; i++) {
                        // Scales by 32767 and clamps, e.g. 0.5 becomes 16383 and 1.2 clamps to
                        // 32767; each short takes two bytes at offset i * 2.
                        int v = Math.max(-32768, Math.min(32767, (int) (cbBuf[i] * 32767.0f)));
                        output.setShort((long) i * 2, (short) v);
                    }
                }
                // Publishing the new read position frees ring space that writeToRing may be
                // waiting for.
                ringReadPos = rp;
                // Underruns become silence and never stop the stream.
                return paContinue;
            }
        };

        PointerByReference streamRef = new PointerByReference();
        // Format codes tried in order; 1 and 8 equal paFloat32 and paInt16, and the first
        // successful open wins.
        int[][] attempts = {
            {1},  // Float32 callback -- first
            {8},  // Int16 callback fallback
        };

        int err = -1;
        int usedFormat = paFloat32;
        for (int[] attempt : attempts) {
            int fmt = attempt[0];
            // A fresh struct per attempt; the open call passes 0 frames per buffer so PortAudio
            // picks the buffer size.
            StreamParameters outParams = new StreamParameters();
            outParams.device = deviceIndex;
            outParams.channelCount = numChannels;
            outParams.sampleFormat = new NativeLong(fmt);
            outParams.suggestedLatency = 0.0;
            outParams.hostApiSpecificStreamInfo = null;
            outParams.write();

            String fmtName = fmt == 1 ? "Float32" : "Int16";
            System.err.println("[PortAudio]   Trying callback: " + fmtName);
            // Pa_OpenStream with callback (for ASIO)
            err = pa.Pa_OpenStream(streamRef, null, outParams.getPointer(),
                    sampleRate, 0, 0L, paCallback, null);
            if (err == paNoError) {
                usedFormat = fmt;
                System.err.println("[PortAudio]   Success: " + fmtName + " callback");
                break;
            }
            System.err.println("[PortAudio]   Failed: " + pa.Pa_GetErrorText(err));
        }

        // On total failure the ring and callback are dropped and the instance stays closed.
        if (err != paNoError) {
            System.err.println("[PortAudio] All ASIO callback attempts failed");
            ring = null;
            paCallback = null;
            return false;
        }

        // Recorded only after a successful open, so the callback's conversion matches the
        // negotiated format.
        useFloat32 = (usedFormat == paFloat32);
        callbackMode = true;
        stream = streamRef.getValue();
        err = pa.Pa_StartStream(stream);
        // If start fails, the opened stream is closed again and callback-mode state is reset,
        // leaving the instance closed.
        if (err != paNoError) {
            System.err.println("[PortAudio] Start failed: " + pa.Pa_GetErrorText(err));
            pa.Pa_CloseStream(stream);
            stream = null;
            ring = null;
            paCallback = null;
            callbackMode = false;
            return false;
        }

        System.err.println("[PortAudio] ASIO stream open: device=" + deviceIndex
                + " sr=" + sampleRate + " ch=" + channels
                + " format=" + (useFloat32 ? "Float32" : "Int16")
                + " ringSize=" + ringCapacity + " floats"
                + " (" + RING_FRAMES + " frames)");
        // Recorded only after a successful start; cacheStreamLatency then reads the driver's
        // reported output latency.
        openedSampleRate = sampleRate;
        cacheStreamLatency();
        return true;
    }

    // === BLOKUJICI PRISTUP (non-ASIO, FlexASIO, DirectSound, etc.) ===

    private boolean openBlocking(int deviceIndex, double sampleRate, int numChannels, DeviceInfo info) {
        // Buffer size from the output settings, in frames.
        long framesPerBuffer = OutputConfigPane.BUFFER_SIZE;

        // Try Int16 blocking
        PointerByReference streamRef = new PointerByReference();
        // Both attempts use Int16; the second passes 0 frames per buffer so PortAudio picks the
        // size when the configured one is rejected.
        int[][] attempts = {
            {8, (int) framesPerBuffer},  // Int16 with configured buffer
            {8, 0},                      // Int16 with driver default buffer
        };

        int err = -1;
        for (int[] attempt : attempts) {
            int fmt = attempt[0];
            long fpb = attempt[1];
            StreamParameters outParams = new StreamParameters();
            outParams.device = deviceIndex;
            outParams.channelCount = numChannels;
            outParams.sampleFormat = new NativeLong(fmt);
            // Uses the device's default low output latency, or 0.02 s when the device info could
            // not be read.
            outParams.suggestedLatency = (info != null) ? info.defaultLowOutputLatency : 0.02;
            outParams.hostApiSpecificStreamInfo = null;
            outParams.write();

            System.err.println("[PortAudio]   Trying blocking: Int16 frames=" + fpb
                    + " latency=" + outParams.suggestedLatency);
            // INT16 blocking with NULL callback
            err = pa.Pa_OpenStream(streamRef, null, outParams.getPointer(),
                    sampleRate, fpb, 0L, (Pointer) null, null);
            if (err == paNoError) {
                System.err.println("[PortAudio]   Success: blocking Int16");
                break;
            }
            System.err.println("[PortAudio]   Failed: " + pa.Pa_GetErrorText(err));
        }

        if (err != paNoError) {
            System.err.println("[PortAudio] All blocking open attempts failed");
            return false;
        }

        // Blocking mode allocates no ring, so write() routes every chunk to Pa_WriteStream.
        useFloat32 = false;
        callbackMode = false;
        stream = streamRef.getValue();
        err = pa.Pa_StartStream(stream);
        if (err != paNoError) {
            System.err.println("[PortAudio] Start failed: " + pa.Pa_GetErrorText(err));
            pa.Pa_CloseStream(stream);
            stream = null;
            return false;
        }

        System.err.println("[PortAudio] Blocking stream open: device=" + deviceIndex
                + " sr=" + sampleRate + " ch=" + numChannels);
        openedSampleRate = sampleRate;
        cacheStreamLatency();
        return true;
    }

    // === ZAPIS PCM S-16 ===

    /**
     *
     * @param pcm    PCM data (interleaved, s-16-LE)
     * @param offset Byte offset
     * @param length Bytes
     */
    public void write(byte[] pcm, int offset, int length) {
        // length counts bytes of interleaved 16-bit little-endian samples; calls before open() or
        // after close() do nothing.
        if (stream == null || length <= 0) return;

        if (callbackMode) {
            writeToRing(pcm, offset, length);
        } else {
            writeBlocking(pcm, offset, length);
        }
    }

    /**
     * Converts each 16-bit sample to a float in [-1, 1), applies volume and appends it to the
     * ring. It yields until the callback frees space and returns early if the stream closes during
     * that wait. A trailing odd byte is ignored, since sampleCount is length / 2.
     */
    private void writeToRing(byte[] pcm, int offset, int length) {
        if (ring == null) return;
        int sampleCount = length / 2;

        float vol = volume;
        int wp = ringWritePos;
        // cachedRp may lag the real read position, which only makes the ring look fuller, so it is
        // refreshed only when the ring appears full.
        int cachedRp = ringReadPos;

        for (int i = 0; i < sampleCount; i++) {
            int nextWp = wp + 1;
            if (nextWp >= ringCapacity) nextWp = 0;

            // Back-pressure when the ring is momentarily full
            if (nextWp == cachedRp) {
                cachedRp = ringReadPos;
                while (nextWp == cachedRp) {
                    Thread.yield();
                    if (stream == null) return;
                    cachedRp = ringReadPos;
                }
            }

            int srcIdx = offset + i * 2;
            // Little-endian decode, low byte first: bytes 0x00,0x80 give -32768, which becomes
            // -1.0f before volume.
            short s = (short) ((pcm[srcIdx + 1] & 0xFF) << 8 | (pcm[srcIdx] & 0xFF));
            ring[wp] = (s / 32768.0f) * vol;
            wp = nextWp;
            // Publishes the write position after each whole frame, e.g. every second sample for
            // stereo, so the callback mostly sees complete frames while the loop runs.
            if ((i + 1) % channels == 0) ringWritePos = wp;
        }
        // Final publish covers any samples after the last complete frame.
        ringWritePos = wp;
    }

    /**
     * frames counts whole frames only, e.g. 1000 bytes of stereo is 250 frames; a scaled copy
     * starts at index 0, which is why offset is reset.
     */
    private void writeBlocking(byte[] pcm, int offset, int length) {
        int bytesPerFrame = channels * 2;
        int frames = length / bytesPerFrame;
        if (frames <= 0) return;

        byte[] buf = pcm;
        // Volumes at or above 0.999 skip scaling and use the caller's bytes directly.
        if (volume < 0.999f) {
            buf = applyVolumeInt16(pcm, offset, length);
            offset = 0;
        }

        // A new native buffer per call holds the bytes for Pa_WriteStream, which blocks until
        // PortAudio has accepted the frames.
        Memory nativeBuf = new Memory(length);
        nativeBuf.write(0, buf, offset, length);
        int err = pa.Pa_WriteStream(stream, nativeBuf, frames);
        // An output underflow occurs when the writer falls behind and is not logged.
        if (err != paNoError && err != -9981) { // -9981 = paOutputUnderflowed
            System.err.println("[PortAudio] Write error: " + pa.Pa_GetErrorText(err));
        }
    }

    /**
     * Scales each little-endian 16-bit sample by volume, truncating toward zero, e.g. 1000 at 0.5
     * becomes 500; with volume clamped to [0, 1] the result stays in range.
     */
    private byte[] applyVolumeInt16(byte[] pcm, int offset, int length) {
        byte[] out = new byte[length];
        float vol = volume;
        for (int i = 0; i < length - 1; i += 2) {
            short sample = (short) ((pcm[offset + i + 1] & 0xFF) << 8 | (pcm[offset + i] & 0xFF));
            sample = (short) (sample * vol);
            out[i]     = (byte) (sample & 0xFF);
            out[i + 1] = (byte) ((sample >> 8) & 0xFF);
        }
        return out;
    }

    /**
     * Clamps to [0, 1], e.g. 1.5 becomes 1.0 and -0.2 becomes 0; in callback mode only samples
     * written afterwards change, since queued samples were already scaled.
     */
    public void setVolume(float v) { this.volume = Math.max(0f, Math.min(1f, v)); }
    public float getVolume() { return volume; }

    public boolean isActive() {
        // PortAudio returns 1 for an active stream; any other value, including error codes, reads
        // as inactive.
        return stream != null && initialized && pa.Pa_IsStreamActive(stream) == 1;
    }

    public boolean isCallbackMode() { return callbackMode; }

    /**
     * Values outside (0, 10) seconds count as unknown and leave the cache at 0; any Throwable from
     * the native call is logged so open() still succeeds.
     */
    private void cacheStreamLatency() {
        outputLatencySeconds = 0.0;
        if (stream == null) return;
        try {
            Pointer info = pa.Pa_GetStreamInfo(stream);
            if (info != null) {
                double lat = info.getDouble(16); // outputLatency field
                if (lat > 0.0 && lat < 10.0) {
                    outputLatencySeconds = lat;
                }
                System.err.println("[PortAudio] Stream latency reported by driver: "
                        + String.format("%.1fms", lat * 1000.0)
                        + " (cached=" + String.format("%.1fms", outputLatencySeconds * 1000.0) + ")");
            }
        } catch (Throwable t) {
            System.err.println("[PortAudio] Pa_GetStreamInfo failed: " + t.getMessage());
        }
    }

    public double getOutputLatencySeconds() { return outputLatencySeconds; }

    /**
     * Estimates frames between write() and audible output: driver latency in frames, plus in
     * callback mode the ring's queued samples divided by channels. At 48000 Hz, 0.01 s latency,
     * stereo, capacity 16384, rp 16300 and wp 100: 184 queued samples give 92 frames, plus 480,
     * total 572.
     */
    public long getPlaybackLatencyFrames(double sampleRate) {
        if (sampleRate <= 0) return 0L;

        long driverFrames = (long) (outputLatencySeconds * sampleRate);
        if (!callbackMode) {
            return driverFrames;
        }
        // Guards the division when channels was never set.
        int ch = Math.max(1, channels);
        int wp = ringWritePos;
        int rp = ringReadPos;
        // The wraparound case counts samples from rp to the end of the ring plus those before wp.
        int samplesQueued = (wp >= rp) ? (wp - rp) : (ringCapacity - rp + wp);
        return (samplesQueued / ch) + driverFrames;
    }

    /**
     * Uses the opened rate, so it returns 0 when no stream is open.
     */
    public long getPlaybackLatencyFrames() {
        return getPlaybackLatencyFrames(openedSampleRate);
    }

    // === ZAVRIT STREAM ===

    public void close() {
        // Clearing the field before stopping makes write() ignore further calls and ends
        // writeToRing's wait loop; errors from stop and close are logged and cleanup continues.
        Pointer s = stream;
        stream = null;
        if (s != null) {
            try { pa.Pa_StopStream(s); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
            try { pa.Pa_CloseStream(s); } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
        }
        // The callback reference is dropped only after the native stream is closed, so PortAudio
        // no longer calls it.
        ring = null;
        paCallback = null;
        callbackMode = false;
        useFloat32 = false;
        outputLatencySeconds = 0.0;
        openedSampleRate = 0.0;
    }

    /**
     * Shuts down the shared library for the whole process and resets the static flags, so the next
     * constructor loads and initializes again; this instance is marked uninitialized either way.
     */
    public void terminate() {
        close();

        synchronized (initLock) {
            if (globalInitialized && sharedPA != null) {
                sharedPA.Pa_Terminate();
                globalInitialized = false;
                available = false;
                dumpDone = false;
            }
            this.initialized = false;
        }
    }
}
