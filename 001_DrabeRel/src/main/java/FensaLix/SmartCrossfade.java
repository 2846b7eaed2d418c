package FensaLix;

import javax.swing.Timer;

/**
 * SmartCrossfade — fades the filler music down while a karaoke song plays and
 * back up when the song pauses, stops or ends.
 *
 * <p>States: FILLER_UP → FADING_DOWN → FILLER_DOWN → FADING_UP → FILLER_UP.
 * The listener (the filler player) runs each fade and reports its end through
 * {@link #onFadeDownComplete()} / {@link #onFadeUpComplete()}.
 *
 * <p>Cut threshold: while a song plays, the karaoke level fed to
 * {@link #onKaraokeLevel(float)} is watched. Once it has stayed below the
 * threshold for {@code CUT_HOLD_MS} (the song's silent tail, or the player
 * stopped feeding audio) the filler comes back up; it goes down again as soon
 * as the level rises above the threshold.
 *
 * <p>In MANUAL mode no automatic fades run; the crossfader mixes the two.
 */
public class SmartCrossfade {

    public interface FadeListener {
        void onFadeUp(long durationMs);
        void onFadeDown(long durationMs);
    }

    public enum CrossfadeMode { AUTO, MANUAL }

    private enum State { FILLER_UP, FADING_DOWN, FILLER_DOWN, FADING_UP }

    private static final long CUT_HOLD_MS = 2000;

    private final FadeListener listener;
    private final Timer cutWatch = new Timer(250, e -> checkCut());

    private volatile CrossfadeMode mode = CrossfadeMode.AUTO;
    private volatile State state = State.FILLER_UP;
    private volatile int fadeDurationMs = 2000;
    private volatile float cutThresholdDb = -40f;
    private volatile boolean karaokeActive = false;
    private volatile long lastAboveMs = 0L;  // last karaoke level at or above the threshold
    private volatile long lastLevelMs = 0L;  // last level fed during this song (0 = none yet)

    public SmartCrossfade() {
        this(null);
    }

    public SmartCrossfade(FadeListener listener) {
        this.listener = listener;
    }

    // ── Karaoke events ────────────────────────────────────────────────────────
    public synchronized void onKaraokeStart() {
        karaokeActive = true;
        lastAboveMs = System.currentTimeMillis();
        lastLevelMs = 0L;
        cutWatch.start();
        fade(true);
    }

    public void onKaraokeResume() {
        onKaraokeStart();
    }

    /** Song paused, stopped or ended. */
    public synchronized void onKaraokeEnd() {
        karaokeActive = false;
        cutWatch.stop();
        fade(false);
    }

    public synchronized void onKaraokeSeek() {
        lastAboveMs = System.currentTimeMillis();
        if (karaokeActive)
            fade(true);
    }

    /** Peak level (dBFS) of the karaoke audio just played. */
    public void onKaraokeLevel(float db) {
        long now = System.currentTimeMillis();
        lastLevelMs = now;
        if (db < cutThresholdDb)
            return;
        lastAboveMs = now;
        if (karaokeActive && (state == State.FILLER_UP || state == State.FADING_UP))
            fade(true);
    }

    // ── Fade callbacks from the listener ─────────────────────────────────────
    public synchronized void onFadeDownComplete() {
        if (state == State.FADING_DOWN)
            state = State.FILLER_DOWN;
    }

    public synchronized void onFadeUpComplete() {
        if (state == State.FADING_UP)
            state = State.FILLER_UP;
    }

    // ── Settings ──────────────────────────────────────────────────────────────
    public void setFadeDurationMs(int ms) {
        fadeDurationMs = Math.max(100, ms);
    }

    public void setCutThreshold(float db) {
        cutThresholdDb = db;
    }

    public CrossfadeMode getMode() {
        return mode;
    }

    /** Leaving AUTO brings the filler up; returning to AUTO re-applies the karaoke state. */
    public synchronized void setMode(CrossfadeMode m) {
        if (m == mode)
            return;
        CrossfadeLogger.log("SmartCrossfade mode " + mode + " -> " + m);
        if (m == CrossfadeMode.MANUAL)
            fade(false);
        mode = m;
        if (m == CrossfadeMode.AUTO && karaokeActive)
            fade(true);
    }

    public String getStateLabel() {
        return mode == CrossfadeMode.MANUAL ? "MANUAL" : state.name();
    }

    // ── Internals ─────────────────────────────────────────────────────────────
    private synchronized void checkCut() {
        if (karaokeActive && lastLevelMs > 0 && (state == State.FILLER_DOWN || state == State.FADING_DOWN)
                && System.currentTimeMillis() - lastAboveMs >= CUT_HOLD_MS) {
            CrossfadeLogger.log("SmartCrossfade cut: karaoke below " + cutThresholdDb + " dB");
            fade(false);
        }
    }

    private synchronized void fade(boolean down) {
        if (mode == CrossfadeMode.MANUAL)
            return;
        State moving = down ? State.FADING_DOWN : State.FADING_UP;
        State done = down ? State.FILLER_DOWN : State.FILLER_UP;
        if (state == moving || state == done)
            return;
        CrossfadeLogger.log("SmartCrossfade " + state + " -> " + moving + " (" + fadeDurationMs + "ms)");
        if (listener == null) {
            state = done;
            return;
        }
        state = moving;
        if (down)
            listener.onFadeDown(fadeDurationMs);
        else
            listener.onFadeUp(fadeDurationMs);
    }
}
