/*
 * Drives ObsRecordingManager against ObsStandIn, which writes its recordings into the temporary
 * directory. config points the settings at the server's port and turns on scene switching to
 * Singing and Applause and a LowerThird source. One test records a song between the start and end
 * of playback and inspects the file. The other gives a wrong password and expects an IOException
 * with nothing recorded.
 */
package DrabeRel.OBS;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvatix.stubs.obs.ObsStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Against the OBS stand-in (stubs/obs-websocket) on a free localhost port. */
public class ObsRecordingManagerTest {

    /**
     * JUnit gives each test a new empty directory, so the file listings see only that test's
     * output.
     */
    @TempDir
    File recordDir;

    private ObsRecordingConfig config(ObsStandIn obs, String password) {
        ObsRecordingConfig config = new ObsRecordingConfig();
        config.port = obs.getPort();
        config.password = password;
        config.sceneControlEnabled = true;
        config.singingSceneName = "Singing";
        config.applauseSceneName = "Applause";
        config.lowerThirdEnabled = true;
        config.lowerThirdSourceName = "LowerThird";
        return config;
    }

    @Test
    public void aSongIsRecordedToAFileNamedAfterSingerAndSong() throws Exception {
        // The scene and source lists hold the names config sets, so scene switching and the lower
        // third find their targets.
        try (ObsStandIn obs = new ObsStandIn(0, "secret", recordDir, List.of("Idle", "Singing", "Applause"),
                List.of("LowerThird"))) {
            ObsRecordingManager manager = new ObsRecordingManager(config(obs, "secret"));
            manager.onSongPlaybackStarted("Ann", "Rock: 100% Live?");
            assertTrue(manager.isRecordingActive());
            File file = manager.onSongPlaybackEnded();
            manager.shutdown();
            assertFalse(manager.isRecordingActive());
            // The name is a timestamp followed by singer - song, with each of : % ? replaced by an
            // underscore: Rock: 100% Live? becomes Rock_ 100_ Live_.
            assertTrue(file.getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d Ann - Rock_ 100_ Live_\\.mkv"),
                    file.getName());
            // The directory holds exactly one file, the one returned.
            assertEquals(List.of(file.getName()), List.of(recordDir.list()));
            String recording = Files.readString(file.toPath());
            assertTrue(recording.contains("scene Singing"), recording);
            // The lower third text is singer and title joined by a literal backslash-n in the
            // file.
            assertTrue(recording.contains("Ann\\nRock: 100% Live?"), recording);
        }
    }

    @Test
    public void aWrongPasswordFailsAuthenticationAndRecordsNothing() throws Exception {
        try (ObsStandIn obs = new ObsStandIn(0, "secret", recordDir, List.of(), List.of())) {
            ObsRecordingManager manager = new ObsRecordingManager(config(obs, "wrong"));
            IOException ex = assertThrows(IOException.class, () -> manager.onSongPlaybackStarted("Ann", "Rock"));
            assertTrue(ex.getMessage().contains("4009"), ex.getMessage());
            // A failed start leaves no recording active and no file written.
            assertFalse(manager.isRecordingActive());
            assertEquals(0, recordDir.list().length);
        }
    }
}
