/*
 * Drives one OBS recording per song. A start notice builds a timestamped, de-duplicated base name,
 * writes it into OBS's filename format, starts recording, then switches scenes and fills a
 * lower-third text source. An end or force-stop notice stops recording, writes back the filename
 * format held in the constant, hands the output path to the finalizer and runs the stop scenes.
 * The activeSession field carries state from a start call to the matching stop call. Every public
 * method is synchronized, so a start, stop, idle switch or shutdown on one manager never overlaps
 * another.
 */
package DrabeRel.OBS;

import java.io.File;
import java.io.IOException;

public class ObsRecordingManager {
    private final ObsRecordingConfig config;
    private final ObsWebSocketClient obsClient;
    private final RecordingFileFinalizer fileFinalizer;
    /**
     * Written back to OBS after each stop and at shutdown, so the per-song name set by
     * prepareFilenameFormattingForSession does not stay in OBS's profile for later recordings.
     */
    private static final String OBS_FACTORY_DEFAULT_FILENAME_FORMATTING = "%CCYY-%MM-%DD %hh-%mm-%ss";

    /**
     * Set only after a successful start and cleared by every stop path and by shutdown; the stop
     * paths hand it to the finalizer.
     */
    private RecordingSession activeSession;

    public ObsRecordingManager(ObsRecordingConfig config) {
        this.config = config;
        this.obsClient = new ObsWebSocketClient(config);
        this.fileFinalizer = new RecordingFileFinalizer(config, obsClient);
    }

    public synchronized void onSongPlaybackStarted(String singerName, String songTitle) throws IOException {
        if(!config.enabled) {
            return;
        }
        if(singerName == null || songTitle == null) {
            return;
        }
        ObsDebugLog.log("Song start received from QUP: " + singerName + " - " + songTitle);
        long now = System.currentTimeMillis();
        // The same timestamp goes into the base name and into the session, so the two agree.
        String desiredBaseName = FilenameSanitizer.buildTimestampedBaseName(now, singerName, songTitle);
        obsClient.ensureConnected();
        ObsDebugLog.log("Connected to OBS");
        // The name is made unique before the session is built, so the session, OBS's filename
        // format and the later finalize step all use the adjusted name.
        desiredBaseName = fileFinalizer.ensureUniqueBaseName(desiredBaseName);
        activeSession = new RecordingSession(singerName, songTitle, desiredBaseName, now);
        // Set before StartRecord so the new recording takes this name. A failure here is only
        // printed, so recording still starts under whatever format OBS already holds.
        prepareFilenameFormattingForSession(activeSession);
        obsClient.startRecord();
        ObsDebugLog.log("OBS recording started");
        // Runs after recording has begun. handleStartScenes may sleep for the intro duration while
        // this method still holds the manager's lock, so other calls on the manager wait.
        handleStartScenes();
        updateLowerThirdForActiveSession();
    }

    public synchronized File onSongPlaybackEnded() throws IOException {
        if(!config.enabled) {
            return null;
        }
        // With no session (never started, or already stopped) this returns null without sending
        // any request to OBS.
        if(activeSession == null) {
            return null;
        }
        ObsDebugLog.log("Song stop received from QUP");
        // If stopping or finalizing throws, the exception propagates and the stop scenes and
        // lower-third clear are skipped. The finally block still drops the session, so the next
        // song can start afresh.
        try {
            String outputPath = obsClient.stopRecord();
            ObsDebugLog.log("OBS recording stopped");
            // Restored before finalizing, so the format is back in place even if finalizing
            // throws.
            restoreFactoryDefaultFilenameFormatting();
            File finalized = fileFinalizer.finalizeRecording(outputPath, activeSession);
            ObsDebugLog.log("Finalized recording file: " +
                    (finalized == null ? "null" : finalized.getAbsolutePath()));
            handleStopScenes();
            clearLowerThird();
            return finalized;
        } finally {
            activeSession = null;
        }
    }

    public synchronized void switchToIdleScene() {
        if(!config.enabled || !config.sceneControlEnabled) {
            return;
        }
        ObsDebugLog.log("Switching OBS to idle scene");
        try {
            if(config.idleSceneName != null && config.idleSceneName.trim().length() > 0) {
                obsClient.ensureConnected();
                obsClient.setCurrentProgramScene(config.idleSceneName.trim());
                ObsDebugLog.log("Switched OBS to idle scene: " +
                        config.idleSceneName.trim());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized File forceStopRecording() throws IOException {
        if(!config.enabled) {
            return null;
        }
        // Captured because the finally block clears activeSession. Unlike onSongPlaybackEnded,
        // this still sends StopRecord when no session is tracked.
        RecordingSession session = activeSession;
        ObsDebugLog.log("Force stop requested from QUP");
        try {
            obsClient.ensureConnected();
            String outputPath = null;
            try {
                outputPath = obsClient.stopRecord();
                ObsDebugLog.log("OBS recording stopped by force-stop path");
            } catch(IOException ex) {
                String msg = ex.getMessage();
                if(msg != null) {
                    String lower = msg.toLowerCase();
                    if(lower.indexOf("not running") >= 0 ||
                            lower.indexOf("output not active") >= 0 ||
                            lower.indexOf("recording not active") >= 0) {
                        // Recording may already be stopped by OBS; continue with cleanup/finalize.
                    } else {
                        throw ex;
                    }
                } else {
                    throw ex;
                }
            }
            restoreFactoryDefaultFilenameFormatting();
            // Finalizing needs both the captured session and a non-blank path. A swallowed stop
            // error or a missing session returns null here, after the format has already been
            // restored.
            if(session == null || outputPath == null || outputPath.trim().length() <= 0) {
                return null;
            }
            File finalized = fileFinalizer.finalizeRecording(outputPath, session);
            ObsDebugLog.log("Finalized recording file: " +
                    (finalized == null ? "null" : finalized.getAbsolutePath()));
            return finalized;
        } finally {
            // Runs on every exit, including a rethrown stop error, so scenes, the lower third and
            // the session are reset whatever happened.
            handleStopScenes();
            clearLowerThird();
            activeSession = null;
        }
    }

    public synchronized boolean isRecordingActive() {
        return activeSession != null;
    }

    public synchronized void shutdown() {
        try {
            ObsDebugLog.log("Shutting down OBS recording manager");
            // Tried while the connection may still be open (it reconnects if needed). A failure is
            // printed, so disconnect and the session reset still run.
            restoreFactoryDefaultFilenameFormatting();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        obsClient.disconnect();
        activeSession = null;
    }

    private void prepareFilenameFormattingForSession(RecordingSession session) {
        if(session == null) {
            return;
        }
        try {
            obsClient.setFilenameFormatting(session.desiredBaseName);
            ObsDebugLog.log("Set OBS FilenameFormatting to: " + session.desiredBaseName);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void restoreFactoryDefaultFilenameFormatting() {
        try {
            obsClient.ensureConnected();
            obsClient.setFilenameFormatting(OBS_FACTORY_DEFAULT_FILENAME_FORMATTING);
            ObsDebugLog.log("Restored OBS FilenameFormatting to factory default: " +
                    OBS_FACTORY_DEFAULT_FILENAME_FORMATTING);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Blank scene names skip their step. Both switches share one try, so an error in the intro
     * switch also skips the singing switch. An interrupt during the sleep restores the interrupt
     * flag and goes on to the singing scene.
     */
    private void handleStartScenes() {
        if(!config.sceneControlEnabled) {
            return;
        }
        try {
            if(config.introSceneName != null && config.introSceneName.trim().length() > 0) {
                obsClient.setCurrentProgramScene(config.introSceneName.trim());
                ObsDebugLog.log("Switched OBS to intro scene: " +
                        config.introSceneName.trim());
                if(config.introSceneDurationMs > 0) {
                    try {
                        Thread.sleep(config.introSceneDurationMs);
                    } catch(InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if(config.singingSceneName != null && config.singingSceneName.trim().length() > 0) {
                obsClient.setCurrentProgramScene(config.singingSceneName.trim());
                ObsDebugLog.log("Switched OBS to singing scene: " +
                        config.singingSceneName.trim());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleStopScenes() {
        if(!config.sceneControlEnabled) {
            return;
        }
        try {
            // The idle scene is used only when no applause scene name is set. It is not a fallback
            // for a failed applause switch.
            if(config.applauseSceneName != null && config.applauseSceneName.trim().length() > 0) {
                obsClient.setCurrentProgramScene(config.applauseSceneName.trim());
                ObsDebugLog.log("Switched OBS to applause scene: " +
                        config.applauseSceneName.trim());
            } else if(config.idleSceneName != null && config.idleSceneName.trim().length() > 0) {
                obsClient.setCurrentProgramScene(config.idleSceneName.trim());
                ObsDebugLog.log("Switched OBS to idle scene: " +
                        config.idleSceneName.trim());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateLowerThirdForActiveSession() {
        if(!config.lowerThirdEnabled) {
            return;
        }
        if(activeSession == null) {
            return;
        }
        try {
            if(config.lowerThirdSourceName != null && config.lowerThirdSourceName.trim().length() > 0) {
                // Singer and title go on two lines. activeSession is already set by
                // onSongPlaybackStarted before this runs.
                obsClient.setInputText(
                        config.lowerThirdSourceName.trim(),
                        activeSession.singerName + "\n" + activeSession.songTitle
                );
                ObsDebugLog.log("Updated lower-third source: " +
                        config.lowerThirdSourceName.trim());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void clearLowerThird() {
        // The source is blanked only when both flags are set. Otherwise the last singer and title
        // stay shown after the song.
        if(!config.lowerThirdEnabled || !config.clearLowerThirdOnStop) {
            return;
        }
        try {
            if(config.lowerThirdSourceName != null && config.lowerThirdSourceName.trim().length() > 0) {
                obsClient.setInputText(config.lowerThirdSourceName.trim(), "");
                ObsDebugLog.log("Cleared lower-third source: " +
                        config.lowerThirdSourceName.trim());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
