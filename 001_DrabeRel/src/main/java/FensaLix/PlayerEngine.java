/*
 * Turns player-control calls (play, pause, stop, next track, volume, pitch, tempo, seek) into
 * calls on one BassPlayer that runs on its own thread. The constructor creates that player and
 * thread and hands the same instance to the CDG window. loadSong has to run before playback: it
 * resets the player, loads the file, applies tempo and pitch, feeds the waveform panels and
 * installs a new EQProcessor. If the player thread has died, startPlayer rebuilds the player and
 * reloads the last file. End-of-media notices arrive from another thread and are passed on to the
 * GUI.
 */
package FensaLix;

import DrabeRel.Main;

import FensaLix.CDG.Player.CDGPlaybackWindow;

import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.SwingUtilities;

public class PlayerEngine implements Runnable, Seekable {
    
    // Control events:
    static final int B_OPEN = 0;
    static final int B_REWIND = 1;
    static final int B_STOP = 2;
    static final int B_PLAY = 3;
    static final int B_PAUSE = 4;
    static final int B_FASTFORWARD = 5;
    static final int B_VOLDOWN = 6;
    static final int B_VOLUP = 7;
    static final int B_PITCHUP = 8;
    static final int B_PITCHDOWN = 9;
    static final int B_TEMPDOWN = 10;
    static final int B_TEMPOUP = 11;

    public PlayerGUI gui;
    public CDGPlaybackWindow cdgp;

    private File soundFile = null;

    double songLength;
    public BassPlayer bassPlayer = null;

    /**
     * Volatile so a write made on the player's notifying thread is visible to other threads.
     */
    private volatile boolean isEOF;

    /**
     * Engine-side pause flag; startPlayer resumes only when this and the player's own pause state
     * are both set.
     */
    public boolean isPaused = false;
    private boolean songLoaded = false;
  
    private Thread myThread;

    /**
     * Last file given to loadSong; startPlayer uses it to reload the song into a rebuilt player.
     */
    private File fn = null;
    
    /** 
     * Creates a new instance of PlayerEngine 
     */
    public PlayerEngine(PlayerGUI gui, CDGPlaybackWindow cdgp) {
        this.gui =gui;
        this.cdgp = cdgp;
        
        // The BassPlayer is both the field value and the new thread's Runnable, so the thread's
        // life tracks the player's run loop.
        myThread = new Thread((bassPlayer = new BassPlayer(cdgp,this)), "PlayerEngine-BassPlayer");
        myThread.start(); 
       
        // The CDG window must always hold the current player instance, so every place that
        // replaces bassPlayer repeats this call.
        this.cdgp.setSoundPlayer(bassPlayer);
    }
 
    public void previousTrack() {
        if (isPaused) {
            isPaused = false;
        }
        if (bassPlayer != null) {
            bassPlayer.restart();
        }
    } 

    public void stopPlayer() {
        if (isPaused) {
            isPaused = false;
        }
        if (bassPlayer != null && bassPlayer.isPlaying()) {
            bassPlayer.stopPlayback();
        } 
    } 

    public void startPlayer() {
        if (bassPlayer == null) return;
        // If only one of the two pause flags is set, the code takes the full play path instead of
        // resuming.
        if(isPaused==true && bassPlayer.isPaused()) {
            isPaused = false;
            bassPlayer.resumePlay();
        } else {
            // When the old thread has ended, a new player and thread are built. The old instance
            // is kept so its tempo and pitch can be copied over. loadSong applies pitch 0 first,
            // and setPitch then puts back the old pitch.
            if (!myThread.isAlive()) {
                BassPlayer old = bassPlayer;
                myThread = new Thread((bassPlayer = new BassPlayer(cdgp, this)), "PlayerEngine-BassPlayer");
                myThread.start();
                cdgp.setSoundPlayer(bassPlayer);
                if (fn != null) {
                    loadSong(fn, 0, old.getTempoPercent());
                    setPitch(old.getPitchSemitones());
                }
            }
            // Runs after a possible rebuild, so it always calls the current player.
            bassPlayer.play();
        }
    } 

    public void pausePlayer() {
        if (bassPlayer == null) return;
        try {
            bassPlayer.pause();
            isPaused = true;
        } catch (Exception e) {
            javax.swing.JOptionPane.showMessageDialog(null, "An error occurred! \n" + e.toString(), "ERROR!", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }
     
    public void nextTrack(File fn,int pitch,int tempo) {
        if (bassPlayer == null) return;
        // Continue playback when track changes — pass seamlessly to the next song
        if (isPaused) {
            isPaused = false;
        }
        try {
            stopPlayer();
            
            // Load and start the next song
            loadSong(fn, pitch, tempo);
            startPlayer();
        } catch (Exception e) {
            javax.swing.JOptionPane.showMessageDialog(null, "An error occurred! \n" + e.toString(), "ERROR!", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    } 

    public void setVolume(int v) { 
        if (bassPlayer == null) return;
        bassPlayer.setVolume(v);
    } 

    public void setBalance(int v) { 
        if (bassPlayer != null) bassPlayer.setBalance(v);
    } 

    /** Dynamic normalization — update the crossfade gain at runtime. */
    public void setCrossfadeGain(float g) {
        if (bassPlayer != null) bassPlayer.setCrossfadeGain(g);
    }

    /** Returns the sample rate of the currently-playing stream. */
    public float getPlaybackSampleRate() {
        // Falls back to 44100 when no player exists.
        return bassPlayer != null ? bassPlayer.getPlaybackSampleRate() : 44100f;
    }

    public void setPitch(float p) { 
        if (bassPlayer == null) return;
        // Clamp to ±12 semitones
        if (p > 12f) p = 12f;
        if (p < -12f) p = -12f;
        bassPlayer.setPitchSemiTones(p);
    } 

    public void setTempo(int t) { 
        if (bassPlayer == null) return;
        // A tempo of 0 is sent as 1; every other value passes through unchanged.
        if (t==0) {t=1;}
        bassPlayer.setTempoChange(t);
    }  
 
    /**
     * Expects bassPlayer and fn to be non-null; neither is checked here. songLength is zeroed
     * first, so getSongLength below returns the player's figure, for example 215.
     */
    public boolean loadSong(File fn,int pitch,int tempo) {
        boolean success = false;        
        this.fn = fn; 
        soundFile = fn;
        songLength=0;
        System.out.println("Song file name = "+soundFile.toString());
        // init player
        bassPlayer.init();

        // load the song
        success = bassPlayer.loadKaraokeMP3Track(fn.toString());
        if (success) {
            songLength = getSongLength();
            setTempo(tempo);
            setPitch(pitch);
            // Set the engine reference in the waveform panels, then load audio data.
            if (gui != null && gui.waveformPanel != null) {
                gui.waveformPanel.registerPlayerEngine(this);
                gui.waveformPanel.loadSong(fn.toString(), (int) songLength);
                // The mini waveform is only updated when the main waveform panel exists, because
                // this check is nested inside that one.
                if (Main.kjMiniWave != null) {
                    Main.kjMiniWave.registerPlayerEngine(this);
                    Main.kjMiniWave.loadSong(fn.toString(), (int) songLength);
                }
            }
            // Create a fresh EQProcessor for the new stream and hand it to
            // both the EQ panel and the player.
            if (Main.eqPanel != null) {
                // Sample rate and channel count are read after the load so the EQ matches the new
                // stream. EQProcessor caps the channel count at 2.
                EQProcessor eq = new EQProcessor((int) bassPlayer.getPlaybackSampleRate(), bassPlayer.getChannels());
                Main.eqPanel.setEQProcessor(eq);
                bassPlayer.setEQProcessor(eq);
            }
        }

        if(success) { songLoaded=true; }
        return success;  
    }  

    public boolean isPlaying() {
        if (bassPlayer != null) {
            return bassPlayer.isPlaying();
        } else {
            return false;
        }
    } 

    public boolean playFiller() {
        if (bassPlayer != null) {
            // Filler music starts only while the main track is not playing; the method returns
            // true in either case.
            if ( !bassPlayer.isPlaying()) {System.out.println("PlayerEngine - playFiller() called");bassPlayer.playFillerMusicExternal();}
        }
        return true;
    }

    public boolean pauseFiller() {
        if (bassPlayer != null) {
            if ( !bassPlayer.isPlaying())  {bassPlayer.pauseFillerMusicExternal();}
        }
        return true;
    }
    
    public void setFillerVolume(int v) { 
        if (bassPlayer == null) return;
        bassPlayer.setFillerVolume(v);
    }

    // Called from another thread.

    public void notifySoundPlayerStateChange(int reason, int mixerNb) {
        // Only reason 4 is handled; mixerNb is not used. gui.playerEOF runs on the notifying
        // thread.
        if (reason == 4) { // end of media
            isEOF = true;
            gui.playerEOF();
        }
    }

    public void notifySoundPlayerStateChange(int reason) {
        notifySoundPlayerStateChange(reason, 0);
    }

    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            if (bassPlayer != null) bassPlayer.stopPlayback();
        }
    }

    public int getSongLength()
    {
        // Takes the larger of the player's length and the stored one; for example 180 and 182 give
        // 182.
        int bp = bassPlayer.songLengthSeconds;
        int own = (int) songLength;
        // Use the larger of the two sources (prevents truncated lengths)
        return Math.max(bp, own);
    } 

    public int getTimeLeft()
    {
        int timeLeft;
        if (bassPlayer !=null ) {
            // getCurrentTime is in milliseconds. With songLength 200 and 45500 ms played, 200 -
            // 45.5 = 154.5, which truncates to 154. The method returns -1 when there is no player.
            timeLeft =  (int)(songLength - (bassPlayer.getCurrentTime() / 1000.0));
        } else {
            timeLeft = -1;
        }
        return timeLeft;
    } 

    public void setScrollText(String text) {
        gui.CDGDisplay1.setScrollText(text);
    }

    /**
     * Empty; playback work runs on the BassPlayer thread started in the constructor.
     */
    @Override
    public void run() {
    }

    public void jumpTo(int jump) {
        // Converts milliseconds to whole seconds by integer division, so 90999 becomes 90.
        seekTo(jump / 1000);
    }

    /**
     * Seeks to the given position in seconds.
     * In video or VLC audio mode the player seeks directly; otherwise the track
     * is reloaded on a background thread, positioned, and playback restarted.
     *
     * @param targetSeconds target position in seconds from the start of the song
     */
    @Override
    public void seekTo(int targetSeconds)
    {
        // Returns silently when nothing is loaded or the file no longer exists on disk.
        if (soundFile == null || !soundFile.exists()) return;

        // VLC seek
        if (bassPlayer.isVideoMode() && Main.vlcVideoWindow != null) {
            bassPlayer.skipToSeconds(targetSeconds);
            return;
        }

        // In video mode the player seeks directly, whether or not a VLC window exists.
        if (bassPlayer.isVideoMode()) {
            bassPlayer.skipToSeconds(targetSeconds);
            return;
        }

        // VLC audio + CDG: seek the player, then reposition CDG
        if (bassPlayer.isVLCDrainActive()) {
            bassPlayer.skipToSeconds(targetSeconds);
            if (cdgp != null) {
                // The CDG repositioning runs on its own thread so the caller is not blocked. Seek
                // mode is cleared again on the EDT.
                new Thread(() -> {
                    cdgp.setSeekMode(true);
                    cdgp.seekCdgToMs((long) targetSeconds * 1000L);
                    SwingUtilities.invokeLater(() -> cdgp.setSeekMode(false));
                }, "CDGSeek").start();
            }
            SmartCrossfade sc = bassPlayer.getSmartCrossfade();
            // Lets SmartCrossfade react to the position jump.
            if (sc != null) sc.onKaraokeSeek();
            return;
        }

        // Pitch and tempo are captured before stopPlayback so the reloaded track can get them
        // back.
        final float currentPitch = bassPlayer.getPitchSemitones();
        final int   currentTempo = bassPlayer.getTempoPercent();

        // Stop current playback
        bassPlayer.stopPlayback();
        // CDG enters seek mode before the reload and leaves it only after playback resumes or the
        // reload throws.
        if (cdgp != null) cdgp.setSeekMode(true);

        Thread seekThread = new Thread(() -> {
            try {
                // The reload, skip and settings restore all run off the caller's thread. If the
                // load fails, the thread returns without restarting playback.
                boolean ok = bassPlayer.loadKaraokeMP3Track(soundFile.toString());
                if (!ok) return;

                bassPlayer.skipToSeconds(targetSeconds);

                // Settings are reapplied only when they differ from neutral: pitch beyond 0.01
                // semitones and tempo beyond 1, so a tempo of 1 is not resent.
                if (Math.abs(currentPitch) > 0.01f) bassPlayer.setPitchSemiTones(currentPitch);
                if (Math.abs(currentTempo) > 1)     bassPlayer.setTempoChange(currentTempo);

                // Refreshes the stored length from the reloaded track.
                songLength = getSongLength();

                if (cdgp != null) cdgp.seekCdgToMs((long) targetSeconds * 1000L);

                SwingUtilities.invokeLater(() -> {
                    // play() is wrapped in the seek-in-progress flag and runs on the EDT together
                    // with the GUI and CDG updates.
                    bassPlayer.delegate_seekInProgress(true);
                    bassPlayer.play();
                    bassPlayer.delegate_seekInProgress(false);
                    if (gui != null) gui.playButton();
                    if (cdgp != null) cdgp.setSeekMode(false);
                });

            } catch (Exception ex) {
                if (cdgp != null) cdgp.setSeekMode(false);
                System.err.println("[Seek] error: " + ex.getMessage());
            }
        }, "SeekThread");
        // Daemon, so a seek still in progress does not keep the JVM alive.
        seekThread.setDaemon(true);
        seekThread.start();
    }
}
