/*
 * Mutable settings for the OBS WebSocket connection, scene switching, the lower-third source, and
 * how long to wait for a finished file.
 */
package DrabeRel.OBS;

public class ObsRecordingConfig {
    public boolean enabled = true;
    public String host = "localhost";
    public int port = 4455;
    public String websocketPath = "/";
    public String password = "";

    public boolean sceneControlEnabled;
    public String introSceneName;
    public long introSceneDurationMs;
    public String singingSceneName;
    public String applauseSceneName;
    public String idleSceneName;

    public boolean lowerThirdEnabled;
    public String lowerThirdSourceName;
    public boolean clearLowerThirdOnStop = true;

    /**
     * Thirty seconds; RecordingFileFinalizer stops waiting after this.
     */
    public long fileReadyTimeoutMs = 30000L;
}
