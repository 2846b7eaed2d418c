/*
 * Speaks OBS's websocket JSON protocol over a SimpleWebSocketClient. connect opens the socket,
 * waits for the server's hello, and sends an identify message, with a hashed password when the
 * hello asks for authentication. It then waits for the identified reply before reading version
 * info and the record directory. Each request carries a random id, and the calling thread blocks
 * on a latch that onTextMessage, called by the transport, releases when the matching response
 * arrives. Events update a remembered output path and drop the cached record directory.
 */
package DrabeRel.OBS;

import biz.source_code.base64Coder.Base64Coder;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ObsWebSocketClient implements SimpleWebSocketClient.Listener {
    /**
     * These bit flags are OR'd in sendIdentify: 1 | 2 | 4 | 64 gives the mask 71.
     */
    public static final int EVENT_SUBSCRIPTION_GENERAL = 1;
    public static final int EVENT_SUBSCRIPTION_CONFIG = 1 << 1;
    public static final int EVENT_SUBSCRIPTION_SCENES = 1 << 2;
    public static final int EVENT_SUBSCRIPTION_OUTPUTS = 1 << 6;

    private final ObsRecordingConfig config;
    /**
     * Maps each outstanding request id to its PendingRequest. An entry is removed by the response
     * handler or by request on timeout, so a late reply for a timed-out id finds nothing and is
     * dropped.
     */
    private final Map pendingRequests = new ConcurrentHashMap();
    /**
     * Written by onTextMessage and polled by the connecting thread, hence volatile. It is cleared
     * at each connect so stale handshake messages cannot satisfy a new wait.
     */
    private volatile Map helloMessage;
    private volatile Map identifiedMessage;
    /**
     * Updated from StopRecord responses and recording events, and returned by stopRecord when a
     * response carries no path.
     */
    private volatile String lastRecordOutputPath;
    /**
     * Cache for GetRecordDirectory, cleared on profile or scene collection change events so the
     * next call asks OBS again.
     */
    private volatile String currentRecordDirectory;
    private volatile String obsVersion;
    private volatile String obsWebSocketVersion;
    private volatile SimpleWebSocketClient transport;
    private volatile String lastError;

    public ObsWebSocketClient(ObsRecordingConfig config) {
        this.config = config;
    }

    /**
     * Returns at once if already connected. Otherwise it runs open, hello, identify and identified
     * strictly in that order. Each wait gives up after 5000 ms with an IOException carrying the
     * last close or error reason.
     */
    public synchronized void connect() throws IOException {
        if(transport != null && transport.isConnected()) {
            return;
        }
        helloMessage = null;
        identifiedMessage = null;
        lastError = null;
        // The transport passes incoming text to onTextMessage on this object, which is how the
        // handshake fields get set.
        transport = new SimpleWebSocketClient(config.host, config.port, config.websocketPath, this);
        transport.connect(5000);
        Map hello = waitForHello();
        sendIdentify(hello);
        waitForIdentified();
        initializeServerInfo();
    }

    public synchronized void disconnect() {
        if(transport != null) {
            transport.close();
        }
        transport = null;
    }

    /**
     * The check is not synchronized. connect repeats it under the lock, so two threads racing here
     * open only one transport.
     */
    public void ensureConnected() throws IOException {
        if(transport == null || !transport.isConnected()) {
            connect();
        }
    }

    public void startRecord() throws IOException {
        request("StartRecord", null, 10000L);
    }

    public String stopRecord() throws IOException {
        // The 20 s wait is twice that of the other requests. A non-empty outputPath in the
        // response replaces the remembered path. Otherwise the path last seen in an event is
        // returned, or null if none was seen.
        Map response = request("StopRecord", null, 20000L);
        Map responseData = asMap(response.get("responseData"));
        String outputPath = extractString(responseData, "outputPath");
        if(outputPath != null && outputPath.length() > 0) {
            lastRecordOutputPath = outputPath;
            return outputPath;
        }
        return lastRecordOutputPath;
    }

    public String getRecordDirectory() throws IOException {
        ensureConnected();
        if(currentRecordDirectory != null && currentRecordDirectory.length() > 0) {
            return currentRecordDirectory;
        }
        Map response = request("GetRecordDirectory", null, 10000L);
        Map data = asMap(response.get("responseData"));
        currentRecordDirectory = extractString(data, "recordDirectory");
        return currentRecordDirectory;
    }

    public String getFilenameFormatting() throws IOException {
        ensureConnected();
        Map data = new LinkedHashMap();
        data.put("parameterCategory", "Output");
        data.put("parameterName", "FilenameFormatting");
        Map response = request("GetProfileParameter", data, 10000L);
        Map responseData = asMap(response.get("responseData"));
        String value = extractString(responseData, "parameterValue");
        // Returns an empty string when OBS sends no parameterValue, so callers never get null.
        return value == null ? "" : value;
    }

    public void setFilenameFormatting(String filenameFormatting) throws IOException {
        ensureConnected();
        Map data = new LinkedHashMap();
        data.put("parameterCategory", "Output");
        data.put("parameterName", "FilenameFormatting");
        data.put("parameterValue", filenameFormatting == null ? "" : filenameFormatting);
        request("SetProfileParameter", data, 10000L);
    }

    public void setCurrentProgramScene(String sceneName) throws IOException {
        // A blank name returns without sending a request.
        if(sceneName == null || sceneName.trim().length() == 0) {
            return;
        }
        Map data = new LinkedHashMap();
        data.put("sceneName", sceneName.trim());
        request("SetCurrentProgramScene", data, 10000L);
    }

    public void setInputText(String inputName, String textValue) throws IOException {
        if(inputName == null || inputName.trim().length() == 0) {
            return;
        }
        Map settings = new LinkedHashMap();
        settings.put("text", textValue == null ? "" : textValue);
        Map data = new LinkedHashMap();
        data.put("inputName", inputName.trim());
        data.put("inputSettings", settings);
        // With overlay true, OBS merges these settings into the source's existing ones, so only
        // the text field changes.
        data.put("overlay", Boolean.TRUE);
        request("SetInputSettings", data, 10000L);
    }

    public boolean isConnected() {
        return transport != null && transport.isConnected();
    }

    public String getObsVersion() {
        return obsVersion;
    }

    public String getObsWebSocketVersion() {
        return obsWebSocketVersion;
    }

    @Override
    public void onTextMessage(String message) {
        // Runs on the transport's callback. Non-object JSON and messages without an op are
        // dropped. Op 0 and op 2 are stored for the handshake waits, op 5 goes to handleEvent, op
        // 7 to handleRequestResponse, and any other op is ignored.
        Object parsed = JsonUtil.parse(message);
        if(!(parsed instanceof Map)) {
            return;
        }
        Map root = (Map)parsed;
        Number op = (Number)root.get("op");
        Map data = asMap(root.get("d"));
        if(op == null) {
            return;
        }
        switch(op.intValue()) {
            case 0:
                helloMessage = root;
                break;
            case 2:
                identifiedMessage = root;
                break;
            case 5:
                handleEvent(data);
                break;
            case 7:
                handleRequestResponse(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClose(String reason) {
        lastError = reason;
    }

    @Override
    public void onError(Exception ex) {
        lastError = ex == null ? null : ex.getMessage();
    }

    private void handleEvent(Map data) {
        String eventType = extractString(data, "eventType");
        if("RecordStateChanged".equals(eventType)) {
            Map eventData = asMap(data.get("eventData"));
            String outputPath = extractString(eventData, "outputPath");
            if(outputPath != null && outputPath.length() > 0) {
                lastRecordOutputPath = outputPath;
            }
        } else if("RecordFileChanged".equals(eventType)) {
            Map eventData = asMap(data.get("eventData"));
            String outputPath = extractString(eventData, "newOutputPath");
            if(outputPath != null && outputPath.length() > 0) {
                lastRecordOutputPath = outputPath;
            }
        } else if("CurrentProfileChanged".equals(eventType) || "CurrentSceneCollectionChanged".equals(eventType)) {
            // A profile or scene collection change can alter the record directory, so the cache is
            // dropped.
            currentRecordDirectory = null;
        }
    }

    private void handleRequestResponse(Map data) {
        String requestId = extractString(data, "requestId");
        if(requestId == null) {
            return;
        }
        // Removing the entry before releasing the latch means each id is answered at most once.
        // The response is stored before countDown, so the waiting thread sees it once await
        // returns.
        PendingRequest pending = (PendingRequest)pendingRequests.remove(requestId);
        if(pending != null) {
            pending.response = data;
            pending.latch.countDown();
        }
    }

    /**
     * Both steps are best-effort: failures print a warning and connect still succeeds.
     * getRecordDirectory fills the directory cache, and its ensureConnected call finds the
     * transport already connected.
     */
    private void initializeServerInfo() {
        try {
            Map helloData = asMap(helloMessage == null ? null : helloMessage.get("d"));
            if(helloData != null) {
                obsVersion = extractString(helloData, "obsStudioVersion");
                obsWebSocketVersion = extractString(helloData, "obsWebSocketVersion");
            }
        } catch(Exception ex) {
            System.err.println("[WARN] Caught " + ex.getMessage());
        }
        try {
            getRecordDirectory();
        } catch(Exception ex) {
            System.err.println("[WARN] Caught " + ex.getMessage());
        }
    }

    /**
     * Polls every 20 ms against a 5000 ms deadline.
     */
    private Map waitForHello() throws IOException {
        long deadline = System.currentTimeMillis() + 5000L;
        while(System.currentTimeMillis() < deadline) {
            if(helloMessage != null) {
                return helloMessage;
            }
            sleep(20L);
        }
        throw new IOException("Timed out waiting for OBS hello. " + safeError());
    }

    private void waitForIdentified() throws IOException {
        long deadline = System.currentTimeMillis() + 5000L;
        while(System.currentTimeMillis() < deadline) {
            if(identifiedMessage != null) {
                return;
            }
            sleep(20L);
        }
        throw new IOException("Timed out waiting for OBS identify response. " + safeError());
    }

    private void sendIdentify(Map helloRoot) throws IOException {
        Map helloData = asMap(helloRoot.get("d"));
        Map identifyData = new LinkedHashMap();
        // rpcVersion echoes the hello's value, or 1 when absent.
        Number rpcVersion = helloData == null ? null : (Number)helloData.get("rpcVersion");
        identifyData.put("rpcVersion", rpcVersion == null ? 1 : rpcVersion.intValue());
        identifyData.put("eventSubscriptions", Integer.valueOf(
                EVENT_SUBSCRIPTION_GENERAL |
                        EVENT_SUBSCRIPTION_CONFIG |
                        EVENT_SUBSCRIPTION_SCENES |
                        EVENT_SUBSCRIPTION_OUTPUTS));
        Map auth = asMap(helloData == null ? null : helloData.get("authentication"));
        // An authentication object in the hello means a password is required. With none
        // configured, connect fails before anything is sent.
        if(auth != null) {
            if(config.password == null || config.password.length() == 0) {
                throw new IOException("OBS websocket authentication is enabled, but no password was configured.");
            }
            String challenge = extractString(auth, "challenge");
            String salt = extractString(auth, "salt");
            identifyData.put("authentication", buildAuthentication(config.password, challenge, salt));
        }
        Map message = new LinkedHashMap();
        message.put("op", Integer.valueOf(1));
        message.put("d", identifyData);
        transport.sendText(JsonUtil.stringify(message));
    }

    /**
     * Two SHA-256 rounds, each Base64-encoded: first over password + salt to get a secret, then
     * over secret + challenge. MessageDigest.digest resets the instance after each call, so one
     * object serves both rounds.
     */
    private static String buildAuthentication(String password, String challenge, String salt) throws IOException {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] secretBytes = sha256.digest((password + salt).getBytes("UTF-8"));
            String secret = new String(Base64Coder.encode(secretBytes));
            byte[] authBytes = sha256.digest((secret + challenge).getBytes("UTF-8"));
            return new String(Base64Coder.encode(authBytes));
        } catch(Exception ex) {
            throw new IOException("Unable to compute OBS authentication", ex);
        }
    }

    public Map request(String requestType, Map requestData, long timeoutMillis) throws IOException {
        ensureConnected();
        String requestId = UUID.randomUUID().toString();
        PendingRequest pending = new PendingRequest();
        // The entry is registered before sending, so a fast reply cannot arrive before its id is
        // known.
        pendingRequests.put(requestId, pending);
        Map d = new LinkedHashMap();
        d.put("requestType", requestType);
        d.put("requestId", requestId);
        // requestData is omitted when null or empty, so parameterless requests send only the type
        // and id.
        if(requestData != null && !requestData.isEmpty()) {
            d.put("requestData", requestData);
        }
        Map root = new HashMap();
        root.put("op", Integer.valueOf(6));
        root.put("d", d);
        transport.sendText(JsonUtil.stringify(root));
        try {
            // On timeout the entry is removed, so a later reply is dropped. An interrupt restores
            // the flag and surfaces as an IOException.
            if(!pending.latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                pendingRequests.remove(requestId);
                throw new IOException("Timed out waiting for OBS response to " + requestType);
            }
        } catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for OBS response", ex);
        }
        Map response = pending.response;
        Map status = asMap(response.get("requestStatus"));
        Boolean result = status == null ? null : (Boolean)status.get("result");
        // A missing requestStatus, or a result other than true, becomes an IOException carrying
        // OBS's code and comment; with no status at all the comment reads "Unknown OBS error".
        if(result == null || !result.booleanValue()) {
            String comment = status == null ? "Unknown OBS error" : extractString(status, "comment");
            Number code = status == null ? null : (Number)status.get("code");
            throw new IOException("OBS request failed: " + requestType + " code=" + code + " comment=" + comment);
        }
        return response;
    }

    private Map asMap(Object value) {
        return value instanceof Map ? (Map)value : null;
    }

    private String extractString(Map map, String key) {
        // Non-string values become text via String.valueOf. A null map or an absent key gives
        // null.
        return map == null || map.get(key) == null ? null : String.valueOf(map.get(key));
    }

    private void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for OBS", ex);
        }
    }

    /**
     * Gives an empty string when no close or error reason was recorded, so timeout messages never
     * end in "null".
     */
    private String safeError() {
        return lastError == null ? "" : lastError;
    }

    private static class PendingRequest {
        CountDownLatch latch = new CountDownLatch(1);
        Map response;
    }
}
