// Stand-in for OBS Studio with its obs-websocket v5 server, the host program DrabeRel.OBS records with.
// It speaks the v5 handshake (Hello with an authentication challenge and salt, Identify, Identified; a wrong
// password closes with 4009 as OBS does) and answers the requests ObsWebSocketClient sends from real state:
// profile parameters, scenes, text inputs and a recording that is a real file in the record directory,
// named from FilenameFormatting and holding a log of what was on air.
// Run: java com.cyvatix.stubs.obs.ObsStandIn <port> <password, "" for none> <record dir> [scene,...] [text input,...]
package com.cyvatix.stubs.obs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ObsStandIn implements Closeable {
    private static final int EVENT_SUBSCRIPTION_OUTPUTS = 1 << 6;
    private static final Pattern FORMAT_SPECIFIER = Pattern.compile("%(CCYY|YY|MM|DD|hh|mm|ss|%)");
    private static final Map<String, String> DATE_PATTERNS = Map.of(
            "CCYY", "yyyy", "YY", "yy", "MM", "MM", "DD", "dd", "hh", "HH", "mm", "mm", "ss", "ss");

    private final ServerSocket server;
    private final String password;
    private final File recordDirectory;
    private final List<String> scenes;
    private final Map<String, JSONObject> inputs = new LinkedHashMap<>();
    private final Map<String, String> profile = new HashMap<>();
    private final List<Client> identifiedClients = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private String programScene;
    private File recordFile;
    private long recordStart;

    public ObsStandIn(int port, String password, File recordDirectory, List<String> scenes, List<String> textInputs)
            throws IOException {
        this.password = password == null || password.isEmpty() ? null : password;
        this.recordDirectory = recordDirectory.getAbsoluteFile();
        Files.createDirectories(this.recordDirectory.toPath());
        this.scenes = scenes.isEmpty() ? List.of("Scene") : scenes;
        programScene = this.scenes.get(0);
        for(String input : textInputs) {
            inputs.put(input, new JSONObject().put("text", ""));
        }
        profile.put("Output/FilenameFormatting", "%CCYY-%MM-%DD %hh-%mm-%ss");
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "obs-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        ObsStandIn obs = new ObsStandIn(Integer.parseInt(args[0]), args[1], new File(args[2]),
                names(args, 3), names(args, 4));
        log("listening on ws://localhost:" + obs.getPort() + ", recording to " + obs.recordDirectory);
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while(!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "obs-stand-in-client").start();
            } catch(IOException ex) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        Client client = null;
        try(WebSocketConnection ws = new WebSocketConnection(socket)) {
            client = new Client(ws);
            String challenge = randomBase64();
            String salt = randomBase64();
            JSONObject hello = new JSONObject().put("obsStudioVersion", "30.2.0")
                    .put("obsWebSocketVersion", "5.5.0").put("rpcVersion", 1);
            if(password != null) {
                hello.put("authentication", new JSONObject().put("challenge", challenge).put("salt", salt));
            }
            client.send(0, hello);
            for(String text = ws.readText(); text != null; text = ws.readText()) {
                JSONObject message = new JSONObject(text);
                int op = message.optInt("op", -1);
                JSONObject d = message.optJSONObject("d", new JSONObject());
                if(op == 1 && !client.identified) {
                    if(d.optInt("rpcVersion") != 1) {
                        ws.close(4010, "Requested RPC version is not supported.");
                    } else if(password != null && !authentication(salt, challenge).equals(d.optString("authentication"))) {
                        log("identify refused: authentication failed");
                        ws.close(4009, "Authentication failed.");
                    } else {
                        client.eventSubscriptions = d.optInt("eventSubscriptions", 0x7FF);
                        client.identified = true;
                        identifiedClients.add(client);
                        client.send(2, new JSONObject().put("negotiatedRpcVersion", 1));
                    }
                } else if(!client.identified) {
                    ws.close(4007, "The session is not identified.");
                } else if(op == 1) {
                    ws.close(4008, "The session is already identified.");
                } else if(op == 6) {
                    client.send(7, handleRequest(d));
                } else {
                    // Any op other than Identify and Request closes the session here, including
                    // Reidentify (3) and RequestBatch (8). Real OBS handles both of those.
                    ws.close(4006, "Unknown op code: " + op);
                }
            }
        } catch(IOException | JSONException ex) {
            log("connection ended: " + ex.getMessage());
        } finally {
            identifiedClients.remove(client);
        }
    }

    private synchronized JSONObject handleRequest(JSONObject d) {
        String type = d.optString("requestType");
        JSONObject data = d.optJSONObject("requestData", new JSONObject());
        JSONObject responseData = new JSONObject();
        int code = 100;
        String comment = null;
        try {
            switch(type) {
                case "GetRecordDirectory":
                    responseData.put("recordDirectory", recordDirectory.getPath());
                    break;
                case "GetProfileParameter":
                    // Only parameterValue is returned, and it is left out entirely for an unknown
                    // key. Real OBS also returns defaultParameterValue.
                    responseData.put("parameterValue", profile.get(profileKey(data)));
                    break;
                case "SetProfileParameter":
                    profile.put(profileKey(data), data.getString("parameterValue"));
                    break;
                case "StartRecord":
                    if(recordFile != null) {
                        code = 500;
                        comment = "Output is already running.";
                    } else {
                        startRecord();
                    }
                    break;
                case "StopRecord":
                    if(recordFile == null) {
                        code = 501;
                        comment = "Output is not running.";
                    } else {
                        responseData.put("outputPath", stopRecord());
                    }
                    break;
                case "SetCurrentProgramScene":
                    String scene = data.getString("sceneName");
                    if(!scenes.contains(scene)) {
                        code = 600;
                        comment = "No scene was found by the name of `" + scene + "`.";
                    } else {
                        // A scene change only updates the field and the log. Real OBS also sends a
                        // CurrentProgramSceneChanged event to subscribed clients, which this stub
                        // never does.
                        programScene = scene;
                        record("scene " + scene);
                    }
                    break;
                case "SetInputSettings":
                    String inputName = data.getString("inputName");
                    JSONObject settings = inputs.get(inputName);
                    if(settings == null) {
                        code = 600;
                        comment = "No source was found by the name of `" + inputName + "`.";
                    } else {
                        JSONObject update = data.getJSONObject("inputSettings");
                        if(!data.optBoolean("overlay", true)) {
                            settings.clear();
                        }
                        for(String key : update.keySet()) {
                            settings.put(key, update.get(key));
                        }
                        record("input " + inputName + " " + settings);
                    }
                    break;
                default:
                    code = 204;
                    comment = "Your request type is not valid.";
            }
        } catch(JSONException ex) {
            // Every JSON error, whether a missing field or one of the wrong type, maps to 300
            // here. Real OBS answers a wrong field type with 400.
            code = 300;
            comment = ex.getMessage();
        } catch(IOException ex) {
            code = 702;
            comment = ex.getMessage();
        }
        log(type + " " + data + " -> " + code + (comment == null ? "" : " " + comment));
        JSONObject status = new JSONObject().put("result", code == 100).put("code", code).put("comment", comment);
        JSONObject response = new JSONObject().put("requestType", type).put("requestId", d.opt("requestId"))
                .put("requestStatus", status);
        return responseData.isEmpty() ? response : response.put("responseData", responseData);
    }

    private void startRecord() throws IOException {
        Date now = new Date();
        Matcher m = FORMAT_SPECIFIER.matcher(profile.get("Output/FilenameFormatting"));
        // Only these date specifiers and %% are replaced. Real OBS also expands others such as
        // %FPS or %CRES, which stay literal in the name here.
        String base = m.replaceAll(r -> Matcher.quoteReplacement(r.group(1).equals("%") ? "%"
                : new SimpleDateFormat(DATE_PATTERNS.get(r.group(1))).format(now)));
        // The file always ends in .mkv and holds no media, whatever recording format the profile
        // names. Real OBS writes the configured container.
        File file = new File(recordDirectory, base + ".mkv");
        for(int i = 2; file.exists(); i++) {
            file = new File(recordDirectory, base + " (" + i + ").mkv");
        }
        Files.write(file.toPath(), new byte[0]);
        recordFile = file;
        recordStart = now.getTime();
        record("start " + now + " scene " + programScene);
        // Only the STARTED state is announced, and stopRecord likewise sends only STOPPED. Real
        // OBS sends STARTING before STARTED and STOPPING before STOPPED.
        recordStateChanged("OBS_WEBSOCKET_OUTPUT_STARTED", true);
    }

    private String stopRecord() throws IOException {
        record("stop after " + (System.currentTimeMillis() - recordStart) + " ms");
        String outputPath = recordFile.getPath();
        recordStateChanged("OBS_WEBSOCKET_OUTPUT_STOPPED", false);
        recordFile = null;
        return outputPath;
    }

    private void record(String line) throws IOException {
        if(recordFile != null) {
            Files.write(recordFile.toPath(), (line + "\n").getBytes(UTF_8), StandardOpenOption.APPEND);
        }
    }

    private void recordStateChanged(String state, boolean active) {
        JSONObject eventData = new JSONObject().put("outputActive", active).put("outputState", state)
                .put("outputPath", recordFile.getPath());
        JSONObject event = new JSONObject().put("eventType", "RecordStateChanged")
                .put("eventIntent", EVENT_SUBSCRIPTION_OUTPUTS).put("eventData", eventData);
        for(Client client : identifiedClients) {
            if((client.eventSubscriptions & EVENT_SUBSCRIPTION_OUTPUTS) != 0) {
                try {
                    client.send(5, event);
                } catch(IOException ex) {
                    log("event not delivered: " + ex.getMessage());
                }
            }
        }
    }

    private String authentication(String salt, String challenge) throws IOException {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            Base64.Encoder base64 = Base64.getEncoder();
            String secret = base64.encodeToString(sha256.digest((password + salt).getBytes(UTF_8)));
            return base64.encodeToString(sha256.digest((secret + challenge).getBytes(UTF_8)));
        } catch(Exception ex) {
            throw new IOException(ex);
        }
    }

    private String randomBase64() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String profileKey(JSONObject data) {
        return data.getString("parameterCategory") + "/" + data.getString("parameterName");
    }

    private static List<String> names(String[] args, int index) {
        return args.length > index ? Arrays.asList(args[index].split(",")) : Collections.emptyList();
    }

    private static void log(String message) {
        System.out.println("[OBS stand-in] " + message);
    }

    private static class Client {
        final WebSocketConnection ws;
        boolean identified;
        int eventSubscriptions;

        Client(WebSocketConnection ws) {
            this.ws = ws;
        }

        void send(int op, JSONObject d) throws IOException {
            ws.sendText(new JSONObject().put("op", op).put("d", d).toString());
        }
    }
}
