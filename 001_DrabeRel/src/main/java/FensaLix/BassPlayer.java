/*
 * Plays one karaoke song at a time on its own thread. run() waits on lock until a song is loaded,
 * playing and unpaused, then reads 4096-byte blocks of 44.1 kHz 16-bit stereo PCM from the
 * processing stream and hands them to write(). write() applies EQ, feeds the cue bus and spectrum,
 * scales by volume, balance and crossfade, and sends the block to the open output. The control
 * methods are called from other threads: each takes lock, rebuilds or tears down the stream,
 * output or video window, and wakes the player thread with notifyAll. A song must be loaded before
 * play(), which opens the output, and closeSong() releases everything. Position comes from
 * counting written bytes scaled by tempo, less what the output still holds. Every change goes
 * through notifyState() to the CDG window and the engine.
 */
package FensaLix;

import DrabeRel.Audio.AsioOutput;
import DrabeRel.Audio.AudioThreadPriority;
import DrabeRel.Audio.HeadphoneCueBus;
import DrabeRel.Audio.PortAudioOutput;
import DrabeRel.Config.OutputConfigPane;
import DrabeRel.JavaFXMedia.JavaCVVideoWindow;
import DrabeRel.JavaFXMedia.JavaFXVideoWindow;
import DrabeRel.Main;
import DrabeRel.VLC.VLCVideoWindow;

import FensaLix.CDG.Player.CDGPlaybackWindow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.SwingUtilities;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

/**
 * The karaoke player, run by PlayerEngine on its own thread.
 *
 * <p>Despite the name it is pure Java: the song (MP3, WAV, OGG through
 * AudioSystem) is decoded to 44.1 kHz 16-bit stereo, passed through
 * {@link ProcessingAudioInputStream} (pitch/tempo), the {@link EQProcessor}
 * and the volume / balance / crossfade gain, and written to the mains output
 * chosen in OutputConfigPane (ASIO, PortAudio, else a JavaSound line).
 * Video karaoke files play in the video system chosen in OutputConfigPane;
 * their sound takes the same path, except with JavaFX, which plays its own.
 *
 * <p>Every state change is reported to the CDG window and the PlayerEngine.
 * isPlaying() stays true while paused.
 */
public class BassPlayer implements Runnable {

    private static final Logger LOG = Logger.getLogger(BassPlayer.class.getName());

    // State changes, with the codes CDGPlaybackWindow and PlayerEngine switch on
    static final int PLAYING_FROM_START = 0;
    static final int RESUME_PLAYING_AFTER_PAUSE = 1;
    static final int PAUSED = 2;
    static final int STOPPED = 3;
    static final int END_OF_RESOURCE = 4;
    static final int SKIP_TO_POSITION = 5;

    /**
     * Every source is converted to this format: 44100 Hz, 16-bit, 2 channels, signed,
     * little-endian, with 4 bytes per frame.
     */
    private static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 2, true, false);
    /**
     * 44100 frames × 4 bytes / 1000 = 176.4 bytes per ms, so a 4096-byte block is about 23.2 ms.
     */
    private static final double BYTES_PER_MS = 44100 * 4 / 1000.0;
    /**
     * End marker for the VLC sound queue. It is compared by identity, so empty chunks made
     * elsewhere never count as the end.
     */
    private static final byte[] VLC_EOF = new byte[0];

    private final CDGPlaybackWindow cdgp;
    private final PlayerEngine engine;

    /**
     * Set by loadKaraokeMP3Track(): -1 when the length cannot be read, 0 after init().
     */
    public int songLengthSeconds = 0;

    // Everything below that the player thread touches is guarded by lock
    private final Object lock = new Object();
    private String songPath;
    private boolean cdgLoaded = false;
    private ProcessingAudioInputStream stream;
    /**
     * Volatile because the pitch and tempo setters reach it without taking lock.
     */
    private volatile SoundTouchProcessor soundTouch;
    private volatile EQProcessor eq;
    private volatile boolean playing = false;
    private volatile boolean paused = false;
    /**
     * Advanced by write() and read by getCurrentTime() without lock.
     */
    private volatile double positionMs = 0;

    /**
     * These settings outlive songs; setStream() applies pitch and tempo to each new stream.
     */
    private volatile float pitch = 0f;
    private volatile int tempo = 1;
    private volatile int volume = 100;
    private volatile int balance = 0;
    private volatile float crossfadeGain = 1f;

    /**
     * openOutput() sets a later output only when the earlier ones are null, so at most one of
     * these three is in use.
     */
    private volatile SourceDataLine line;
    private volatile PortAudioOutput portAudio;
    private volatile AsioOutput asio;

    // Video karaoke: the window playing the picture, and where its sound comes from
    private volatile Object video;
    /**
     * Both windows are created on first use and reused for later songs.
     */
    private JavaFXVideoWindow fxWindow;
    private JavaCVVideoWindow cvWindow;
    private FFmpegFrameGrabber videoSound;
    /**
     * Non-null only while a LibVLC video plays; isVLCDrainActive() reports exactly that.
     */
    private volatile LinkedBlockingQueue<byte[]> vlcQueue;

    public BassPlayer(CDGPlaybackWindow cdgp, PlayerEngine engine) {
        this.cdgp = cdgp;
        this.engine = engine;
    }

    @Override
    public void run() {
        // Buffer of 4096 bytes = 1024 stereo frames.
        AudioThreadPriority.elevate();
        byte[] buf = new byte[4096];
        while (true) {
            try {
                // wait() releases lock, so control methods can run while nothing plays; the
                // notifyAll() in play() and resumePlay() ends the wait.
                synchronized (lock) {
                    while (!playing || paused || stream == null) lock.wait();
                    try {
                        // A read of 0 bytes is possible (for example a VLC queue poll that timed
                        // out); nothing is written and the loop simply runs again.
                        int n = stream.read(buf, 0, buf.length);
                        // lock is re-entrant, so endOfSong() can take it again here.
                        if (n < 0) endOfSong();
                        else if (n > 0) write(buf, n);
                    } catch (IOException | RuntimeException ex) {
                        // A failure ends the song just like its real end, so the engine still gets
                        // END_OF_RESOURCE.
                        LOG.log(Level.WARNING, "[BassPlayer] playback failed: " + songPath, ex);
                        endOfSong();
                    }
                    lock.wait(1); // the output write blocks holding the lock: let pause/stop/seek in between
                }
            } catch (InterruptedException ignored) {
                // An interrupt is only logged; the loop continues and the thread never ends.
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        }
    }

    /** Stops whatever plays and forgets the song. */
    public void init() {
        synchronized (lock) {
            closeSong();
            songPath = null;
            songLengthSeconds = 0;
            positionMs = 0;
        }
    }

    /**
     * Any previous song is closed first. For audio the stream is opened now, so a bad file fails
     * here rather than in play(). A video counts as loaded only when FFmpeg could read a length
     * above 0, and its stream is opened later by startVideo().
     */
    public boolean loadKaraokeMP3Track(String path) {
        synchronized (lock) {
            closeSong();
            songPath = path;
            try {
                songLengthSeconds = getSongLength(path);
                if (isVideoMode()) {
                    cdgLoaded = false;
                    return songLengthSeconds > 0;
                }
                openStream(0);
                // cdgLoaded decides whether PLAYING_FROM_START reaches the CDG window.
                cdgLoaded = cdgp != null && cdgp.loadCdgFile(path);
                return true;
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "[BassPlayer] cannot open " + path, ex);
                // Clearing songPath makes a later play() do nothing.
                songPath = null;
                return false;
            }
        }
    }

    public void play() {
        synchronized (lock) {
            // Also ignored while paused, since playing stays true then; resumePlay() covers that
            // case.
            if (songPath == null || playing) return;
            try {
                if (isVideoMode()) startVideo();
                else if (stream == null) openStream(0);
                // A JavaFX video leaves stream null, so no output is opened and run() stays
                // waiting while JavaFX plays the sound itself. After a stop, the audio stream is
                // reopened from 0 just above.
                if (stream != null) openOutput();
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "[BassPlayer] cannot play " + songPath, ex);
                // On failure everything is released and no state change is announced.
                closeSong();
                return;
            }
            playing = true;
            paused = false;
            lock.notifyAll();
        }
        // The spectrum panel is told the sample rate outside lock.
        SpectrumPanel sp = Main.kjSpectrumReal;
        if (sp != null) sp.setSampleRate(FORMAT.getSampleRate(), FORMAT.getChannels());
        notifyState(PLAYING_FROM_START);
    }

    public void pause() {
        synchronized (lock) {
            if (!playing || paused) return;
            paused = true;
            // A JavaSound line is stopped with its buffer kept. ASIO and PortAudio are not touched
            // here; they just stop receiving data once run() sees paused.
            if (line != null) line.stop();
            Object v = video;
            if (v instanceof VLCVideoWindow w) w.pause();
            else if (v instanceof JavaFXVideoWindow w) w.pause();
            else if (v instanceof JavaCVVideoWindow w) w.pause();
        }
        notifyState(PAUSED);
    }

    public void resumePlay() {
        synchronized (lock) {
            if (!paused) return;
            paused = false;
            if (line != null) line.start();
            Object v = video;
            if (v instanceof VLCVideoWindow w) w.resume();
            else if (v instanceof JavaFXVideoWindow w) w.resume();
            else if (v instanceof JavaCVVideoWindow w) w.resume();
            // Wakes run(), which was waiting because paused was true.
            lock.notifyAll();
        }
        notifyState(RESUME_PLAYING_AFTER_PAUSE);
    }

    public void stopPlayback() {
        // Read before closeSong() resets playing, so STOPPED is sent only if something was
        // actually playing.
        boolean wasPlaying = playing;
        synchronized (lock) {
            closeSong();
        }
        if (wasPlaying) notifyState(STOPPED);
    }

    /** Back to the start of the current song. */
    public void restart() {
        if (songPath == null) return;
        // skipToSeconds() announces SKIP_TO_POSITION; a playing song then also gets
        // PLAYING_FROM_START.
        skipToSeconds(0);
        if (playing) notifyState(PLAYING_FROM_START);
    }

    public void skipToSeconds(int seconds) {
        synchronized (lock) {
            if (songPath == null) return;
            try {
                Object v = video;
                // VLC and JavaFX windows seek themselves; VLC's queued PCM is dropped so sound
                // from before the seek is not played. JavaCV seeks both its picture and the FFmpeg
                // sound stream. Plain audio is reopened and read through. A video with no window
                // yet is left alone.
                if (v instanceof VLCVideoWindow w) {
                    // 30 s into a 120000 ms video gives 0.25.
                    w.seekTo(fraction(seconds, w.getDurationMs()));
                    vlcQueue.clear();
                } else if (v instanceof JavaFXVideoWindow w) {
                    w.seekTo(fraction(seconds, w.getDurationMs()));
                } else if (v instanceof JavaCVVideoWindow w) {
                    w.seekTo(fraction(seconds, w.getDurationMs()));
                    openStream(seconds);
                } else if (!isVideoMode()) {
                    openStream(seconds);
                }
            } catch (Exception ex) {
                // Even after a failure, SKIP_TO_POSITION is still sent below.
                LOG.log(Level.WARNING, "[BassPlayer] cannot skip to " + seconds + "s", ex);
            }
        }
        notifyState(SKIP_TO_POSITION);
    }

    public boolean isPlaying() { return playing; }

    public boolean isPaused() { return paused; }

    /** Position in the song in milliseconds, as heard. */
    public double getCurrentTime() {
        // Video windows report their own time.
        Object v = video;
        if (v instanceof VLCVideoWindow w) return w.getTimeMs();
        if (v instanceof JavaFXVideoWindow w) return w.getTimeMs();
        if (v instanceof JavaCVVideoWindow w) return w.getTimeMs();
        SourceDataLine l = line;
        PortAudioOutput pa = portAudio;
        AsioOutput as = asio;
        // For a JavaSound line the bytes still queued are bufferSize minus available, divided by 4
        // to get frames. With a 32768-byte buffer and 8192 available, 6144 frames remain, which is
        // about 139 ms.
        long queuedFrames = l != null ? (l.getBufferSize() - l.available()) / 4
                : pa != null ? pa.getPlaybackLatencyFrames()
                : as != null ? as.getPlaybackLatencyFrames() : 0;
        // Frames / 44.1 gives ms of output, multiplied by the tempo factor to get ms of song;
        // max() keeps the result from going negative at the start.
        return Math.max(0, positionMs - queuedFrames / 44.1 * tempoFactor());
    }

    public boolean isVideoMode() {
        String p = songPath;
        if (p == null) return false;
        p = p.toLowerCase();
        // Video is recognised by extension only, ignoring case.
        return p.endsWith(".mp4") || p.endsWith(".avi") || p.endsWith(".mkv")
                || p.endsWith(".wmv") || p.endsWith(".webm") || p.endsWith(".mov");
    }

    /** True while the sound of a VLC video is drained into this player's output. */
    public boolean isVLCDrainActive() { return vlcQueue != null; }

    public SmartCrossfade getSmartCrossfade() {
        return engine != null && engine.gui != null ? engine.gui.smartCrossfade : null;
    }

    /** PlayerEngine brackets the restart after a seek with true / false. */
    public void delegate_seekInProgress(boolean inProgress) {
        SmartCrossfade sc = getSmartCrossfade();
        // Only the start of a seek (true) reaches SmartCrossfade; false does nothing.
        if (inProgress && sc != null) sc.onKaraokeSeek();
    }

    public void setVolume(int v) {
        // Clamped to 0..100. A JavaFX video plays its own sound and is told directly; every other
        // path applies volume in write().
        volume = Math.max(0, Math.min(100, v));
        if (video instanceof JavaFXVideoWindow w) w.setVolume(volume);
    }

    /** -100 = left only, 0 = centre, +100 = right only. */
    public void setBalance(int v) { balance = Math.max(-100, Math.min(100, v)); }

    /**
     * Clamped to 0..1.
     */
    public void setCrossfadeGain(float g) { crossfadeGain = Math.max(0f, Math.min(1f, g)); }

    public float getPlaybackSampleRate() { return FORMAT.getSampleRate(); }

    public int getChannels() { return FORMAT.getChannels(); }

    public void setPitchSemiTones(float p) {
        // Stored for future streams and passed to the current processor at once.
        pitch = p;
        SoundTouchProcessor st = soundTouch;
        if (st != null) st.setPitchSemiTones(p);
    }

    public float getPitchSemitones() { return pitch; }

    /** Tempo change in percent; 1 (and 0, -1) means unchanged. */
    public void setTempoChange(int t) {
        // Stored as given; tempoChange() turns -1..1 into "no change".
        tempo = t;
        SoundTouchProcessor st = soundTouch;
        if (st != null) st.setTempoChange(tempoChange());
    }

    public int getTempoPercent() { return tempo; }

    public void setEQProcessor(EQProcessor eqp) {
        synchronized (lock) {
            EQProcessor old = eq;
            eq = eqp;
            // write() runs under lock, so the old processor is never closed in the middle of a
            // block.
            if (old != null && old != eqp) old.close();
        }
    }

    public void playFillerMusicExternal() {
        // Starts the filler player only when it is not already playing.
        if (Main.fillerPlayer != null && !Main.fillerPlayer.isPlaying()) Main.fillerPlayer.play();
    }

    public void pauseFillerMusicExternal() {
        if (Main.fillerPlayer != null) Main.fillerPlayer.stop();
    }

    public void setFillerVolume(int v) {
        if (Main.fillerPlayer != null) Main.fillerPlayer.setVolume(v);
    }

    /** Length in seconds of an audio or video file, -1 when unreadable. */
    public int getSongLength(String path) {
        String p = path.toLowerCase();
        // These formats are read entirely into memory and measured by getSongLengthByteBuffer();
        // every other format goes through FFmpeg.
        if (p.endsWith(".mp3") || p.endsWith(".wav") || p.endsWith(".ogg")) {
            try {
                return getSongLengthByteBuffer(Files.readAllBytes(Paths.get(path)));
            } catch (IOException ex) {
                return -1;
            }
        }
        try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(path)) {
            g.start();
            // getLengthInTime() is in microseconds: 215500000 becomes 215 s, truncated.
            return (int) (g.getLengthInTime() / 1000000L);
        } catch (Exception ex) {
            return -1;
        }
    }

    /** Length in seconds of an MP3 / WAV / OGG held in memory, -1 when unreadable. */
    public int getSongLengthByteBuffer(byte[] data) {
        if (data == null) return -1;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data))) {
            AudioFormat f = in.getFormat();
            // A WAV of 9261000 frames at 44100 frames/s gives 210 s.
            if (in.getFrameLength() > 0) return (int) (in.getFrameLength() / f.getFrameRate());
            // MPEG streams get here when no frame length is reported; JLayer's Bitstream then
            // estimates the length from one frame header and the total byte count.
            if (f.getEncoding().toString().startsWith("MPEG")) {
                Bitstream bs = new Bitstream(new ByteArrayInputStream(data));
                Header h = bs.readFrame();
                // Past a LAME / FFmpeg "Info" frame of a CBR song: its bitrate is not the song's
                if (h != null && !h.vbr()) {
                    // closeFrame() must come before readFrame() can move on to the next frame.
                    bs.closeFrame();
                    h = bs.readFrame();
                }
                // total_ms() is in milliseconds; dividing by 1000 truncates to whole seconds.
                return h == null ? -1 : (int) (h.total_ms(data.length) / 1000);
            }
            // No length in the headers (OGG): decode and count
            return (int) (readThrough(decode(in), Long.MAX_VALUE) / BYTES_PER_MS / 1000);
        } catch (Exception ex) {
            // Any decoding failure yields -1.
            return -1;
        }
    }

    // ----------------------------------------------------------------
    // Internals (called with lock held)
    // ----------------------------------------------------------------

    private void write(byte[] buf, int n) {
        EQProcessor e = eq;
        // process() may return a new array, so buf is reassigned and the later steps work on the
        // equalised data. The cue bus and spectrum receive it before volume and balance are
        // applied.
        if (e != null && !e.isFlat()) buf = e.process(buf, 0, n);
        HeadphoneCueBus cue = Main.headphoneCueBus;
        if (cue != null && cue.isRunning()) cue.feedKaraoke(buf, n);
        SpectrumPanel sp = Main.kjSpectrumReal;
        if (sp != null) sp.feedPCM(buf, n);

        float g = volume / 100f * crossfadeGain;
        // Volume 80, crossfade 1 and balance +50 give g=0.8, left=0.8×0.5=0.4 and
        // right=0.8×min(1,1.5)=0.8.
        float left = g * Math.min(1f, 1f - balance / 100f);
        float right = g * Math.min(1f, 1f + balance / 100f);
        // No scaling when both gains are practically 1.
        if (left < 0.9999f || right < 0.9999f) {
            // i+3<n only handles whole frames, each laid out as L-low, L-high, R-low, R-high.
            for (int i = 0; i + 3 < n; i += 4) {
                scale(buf, i, left);
                scale(buf, i + 2, right);
            }
        }
        // The data goes to whichever of the three outputs is open.
        if (asio != null) asio.write(buf, 0, n);
        else if (portAudio != null) portAudio.write(buf, 0, n);
        else if (line != null) line.write(buf, 0, n);
        // Counts song time, not heard time: at tempo +10 a 4096-byte block is about 23.2 ms heard
        // but 25.5 ms of song.
        positionMs += n / BYTES_PER_MS * tempoFactor();
    }

    private static void scale(byte[] buf, int i, float gain) {
        // Builds the signed little-endian sample: bytes 0x00, 0x40 give 16384, which at gain 0.5
        // becomes 8192. A gain of at most 1 keeps the result within 16 bits.
        int s = Math.round((short) ((buf[i + 1] << 8) | (buf[i] & 0xFF)) * gain);
        buf[i] = (byte) s;
        buf[i + 1] = (byte) (s >> 8);
    }

    private static float fraction(int seconds, long durationMs) {
        // Returns 0 when the duration is unknown and is capped at 1 when seconds goes past the
        // end.
        return durationMs > 0 ? Math.min(1f, seconds * 1000f / durationMs) : 0f;
    }

    /**
     * Tempo 1 gives 0, 15 gives 15, -20 gives -20.
     */
    private int tempoChange() { return Math.abs(tempo) <= 1 ? 0 : tempo; }

    /**
     * Tempo 15 gives 1.15; 0 and ±1 give 1.
     */
    private double tempoFactor() { return 1 + tempoChange() / 100.0; }

    /**
     * Called from run() with lock held and from JavaFX callbacks without it. The playing check
     * makes a second call do nothing. drain() waits until the line has played out its buffer. The
     * notice is posted to the Swing thread so that listeners run outside lock.
     */
    private void endOfSong() {
        synchronized (lock) {
            if (!playing) return;
            if (line != null) line.drain();
            closeSong();
        }
        SwingUtilities.invokeLater(() -> notifyState(END_OF_RESOURCE));
    }

    private void notifyState(int reason) {
        // No timed CDG playback without a .cdg (plain audio, video)
        if (cdgp != null && (reason != PLAYING_FROM_START || cdgLoaded)) cdgp.notifySoundPlayerStateChange(reason);
        // The engine is told about every change.
        if (engine != null) engine.notifySoundPlayerStateChange(reason);
    }

    /** Reads and drops up to max bytes (skip() of the MP3 decoder counts encoded bytes). */
    private static long readThrough(InputStream in, long max) throws IOException {
        // Returns the bytes actually read, which is fewer than max if the stream ends. Skipping to
        // 30 s reads 30 × 44100 × 4 = 5292000 bytes.
        byte[] buf = new byte[65536];
        long done = 0;
        int n;
        while (done < max && (n = in.read(buf, 0, (int) Math.min(buf.length, max - done))) >= 0) done += n;
        return done;
    }

    /** Any audio to 44.1 kHz 16-bit stereo LE PCM. */
    private static AudioInputStream decode(AudioInputStream in) {
        AudioFormat f = in.getFormat();
        // Two steps: first to signed 16-bit PCM at the source's rate and channel count, then to
        // FORMAT if those still differ, for example 48 kHz mono to 44.1 kHz stereo.
        if (!AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding())) {
            in = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), in);
        }
        return in.getFormat().matches(FORMAT) ? in : AudioSystem.getAudioInputStream(FORMAT, in);
    }

    private void openStream(int seconds) throws Exception {
        // The previous stream is always closed first, so each song has one decoder at a time.
        closeStream();
        AudioInputStream in;
        if (isVideoMode()) {
            // FFmpeg resamples the video's sound to 44100 Hz stereo shorts.
            FFmpegFrameGrabber g = videoSound = new FFmpegFrameGrabber(songPath);
            g.setSampleMode(FrameGrabber.SampleMode.SHORT);
            g.setSampleRate(44100);
            g.setAudioChannels(2);
            g.start();
            // The timestamp is in microseconds: 30 s becomes 30000000.
            if (seconds > 0) g.setTimestamp(seconds * 1000000L);
            in = new AudioInputStream(chunks(() -> {
                Frame f = g.grabSamples();
                // A null frame ends the stream. A frame with no samples (a picture) becomes an
                // empty chunk, which reads as 0 bytes.
                if (f == null) return null;
                if (f.samples == null) return new byte[0];
                ShortBuffer sb = (ShortBuffer) f.samples[0];
                // Two bytes per short, written little-endian to match FORMAT.
                byte[] b = new byte[sb.remaining() * 2];
                ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(sb);
                return b;
            }), FORMAT, AudioSystem.NOT_SPECIFIED);
        } else {
            in = decode(AudioSystem.getAudioInputStream(new File(songPath)));
            // Seeking in plain audio decodes and discards everything before the target, so the
            // time it takes grows with the position.
            readThrough(in, seconds * 44100L * 4);
        }
        setStream(in, seconds);
    }

    private void setStream(AudioInputStream in, int seconds) {
        // Each new stream gets a fresh processor carrying the current pitch and tempo, and
        // positionMs restarts at the seek point.
        SoundTouchProcessor st = new SoundTouchProcessor(44100, 2);
        st.setPitchSemiTones(pitch);
        st.setTempoChange(tempoChange());
        soundTouch = st;
        stream = new ProcessingAudioInputStream(in, FORMAT, st);
        positionMs = seconds * 1000.0;
    }

    /** Sound arriving in chunks as a stream: null ends it, an empty chunk reads as 0 bytes. */
    private static InputStream chunks(Callable<byte[]> next) {
        return new InputStream() {
            // Starting with an empty chunk makes the first read fetch from next.
            byte[] chunk = new byte[0];
            int pos = 0;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // A new chunk is fetched only when the current one is used up; once next has
                // returned null, no further fetch is made.
                if (chunk != null && pos == chunk.length) {
                    try {
                        chunk = next.call();
                    } catch (Exception ex) {
                        throw new IOException(ex);
                    }
                    pos = 0;
                }
                if (chunk == null) return -1;
                // At most the rest of the current chunk is copied, so a read may return fewer than
                // len bytes, or 0 for an empty chunk.
                int n = Math.min(len, chunk.length - pos);
                System.arraycopy(chunk, pos, b, off, n);
                pos += n;
                return n;
            }

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xFF;
            }
        };
    }

    private void startVideo() throws Exception {
        if (OutputConfigPane.VIDEO_SYSTEM.contains("LibVLC") && Main.vlcVideoWindow != null) {
            VLCVideoWindow w = Main.vlcVideoWindow;
            // At most 256 chunks are held; offer() discards a chunk when the queue is full. A poll
            // that waits 100 ms without data returns an empty chunk, so run() keeps looping
            // instead of blocking while holding lock.
            LinkedBlockingQueue<byte[]> q = new LinkedBlockingQueue<>(256);
            setStream(new AudioInputStream(chunks(() -> {
                byte[] b = q.poll(100, TimeUnit.MILLISECONDS);
                return b == VLC_EOF ? null : b == null ? new byte[0] : b;
            }), FORMAT, AudioSystem.NOT_SPECIFIED), 0);
            // The stream is set before VLC starts delivering sound through the listener.
            vlcQueue = q;
            w.setAudioListener((pcm, length, sampleRate, channels) -> q.offer(pcm));
            w.setFrameReceiver(cdgp::displayVideoFrame);
            // Both finish and error put the end marker in the queue, so the stream ends and run()
            // calls endOfSong().
            w.setOnFinished(() -> q.offer(VLC_EOF));
            w.setOnError(() -> q.offer(VLC_EOF));
            cdgp.enterVideoMode();
            w.play(songPath);
            video = w;
        } else if (OutputConfigPane.VIDEO_SYSTEM.contains("JavaFX")) {
            if (fxWindow == null) fxWindow = new JavaFXVideoWindow();
            JavaFXVideoWindow w = fxWindow;
            // JavaFX has no stream here, so its end and error callbacks call endOfSong() directly.
            w.setOnFinished(this::endOfSong);
            w.setOnError(this::endOfSong);
            w.setVolume(volume);
            w.play(songPath);
            cdgp.enterVideoMode(w.getMediaPlayer());
            cdgp.setAspectRatioCallback(w::setPreserveRatio);
            video = w;
        } else {
            if (cvWindow == null) cvWindow = new JavaCVVideoWindow();
            JavaCVVideoWindow w = cvWindow;
            // The sound stream comes from FFmpeg and is opened before the picture starts.
            openStream(0);
            w.setFrameCallback(cdgp::pushVideoImageFX);
            cdgp.enterVideoMode();
            cdgp.setAspectRatioCallback(w::setPreserveRatio);
            w.play(songPath);
            video = w;
        }
    }

    private void openOutput() throws Exception {
        // Tries ASIO when it is configured, then PortAudio, then a JavaSound line; each failure
        // falls through to the next.
        if (OutputConfigPane.IS_ASIO && AsioOutput.isAvailable()) {
            AsioOutput a = new AsioOutput();
            if (a.open(OutputConfigPane.ASIO_DRIVER_NAME, OutputConfigPane.ASIO_MAINS_PAIR)) asio = a;
            else System.err.println("[BassPlayer] ASIO open failed, trying PortAudio");
        }
        if (asio == null && PortAudioOutput.isAvailable()) {
            PortAudioOutput pa = new PortAudioOutput();
            if (pa.isInitialized() && pa.open(OutputConfigPane.MAINS_DEVICE_IDX, 44100.0, 2)) portAudio = pa;
            else System.err.println("[BassPlayer] PortAudio open failed, falling back to JavaSound");
        }
        if (asio == null && portAudio == null) {
            SourceDataLine l = AudioSystem.getSourceDataLine(FORMAT);
            // A 32768-byte buffer holds 8192 frames, about 186 ms, which bounds the delay
            // getCurrentTime() subtracts for this output.
            l.open(FORMAT, 32768);
            l.start();
            line = l;
        }
    }

    private void closeSong() {
        // Clearing the flags first sends run() back to waiting once it sees them.
        playing = false;
        paused = false;
        if (asio != null) asio.close();
        if (portAudio != null) portAudio.close();
        if (line != null) line.close();
        asio = null;
        portAudio = null;
        line = null;
        closeStream();
        Object v = video;
        video = null;
        // Callbacks are cleared before stop(), so anything the window raises while stopping no
        // longer reaches this player.
        if (v instanceof VLCVideoWindow w) {
            w.setAudioListener(null);
            w.setFrameReceiver(null);
            w.setOnFinished(null);
            w.setOnError(null);
            w.stop();
        } else if (v instanceof JavaFXVideoWindow w) {
            w.setOnFinished(null);
            w.setOnError(null);
            w.stop();
        } else if (v instanceof JavaCVVideoWindow w) {
            w.setFrameCallback(null);
            w.stop();
        }
        // Only a video put the CDG window into video mode, so only then is that mode left.
        if (v != null) {
            cdgp.setAspectRatioCallback(null);
            cdgp.exitVideoMode();
        }
        vlcQueue = null;
    }

    private void closeStream() {
        // A failing close is only logged; the fields are nulled either way so the next
        // openStream() starts fresh.
        try {
            if (stream != null) stream.close();
            if (videoSound != null) videoSound.close();
        } catch (Exception ex) {
            System.err.println("[WARN] Caught " + ex.getMessage());
        }
        if (soundTouch != null) soundTouch.close();
        stream = null;
        videoSound = null;
        soundTouch = null;
    }
}
