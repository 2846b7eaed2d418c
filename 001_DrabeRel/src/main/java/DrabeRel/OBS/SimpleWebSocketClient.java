package DrabeRel.OBS;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

public class SimpleWebSocketClient {
    /**
     * Receives whole text messages, the close reason and errors; it is called from the HTTP
     * client's threads.
     */
    public interface Listener {
        void onTextMessage(String message);

        void onClose(String reason);

        void onError(Exception ex);
    }

    private final String host;
    private final int port;
    private final String path;
    private final Listener listener;
    /**
     * Collects the fragments of one message until the last fragment arrives; only the Receiver
     * uses it.
     */
    private final StringBuilder partialText = new StringBuilder();
    private volatile WebSocket webSocket;

    public SimpleWebSocketClient(String host, int port, String path, Listener listener) {
        this.host = host;
        this.port = port;
        this.path = path == null ? "" : path;
        this.listener = listener;
    }

    public void connect(int timeoutMillis) throws IOException {
        URI uri = URI.create("ws://" + host + ":" + port + path);
        try {
            webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .connectTimeout(Duration.ofMillis(timeoutMillis))
                    .buildAsync(uri, new Receiver())
                    .get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch(Exception ex) {
            // Unwraps the future's ExecutionException so the real failure is reported.
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            throw new IOException("Unable to connect to " + uri + ": " + cause, cause);
        }
    }

    public boolean isConnected() {
        WebSocket ws = webSocket;
        // Reads the volatile field once, so a concurrent close cannot null it between the checks.
        return ws != null && !ws.isInputClosed() && !ws.isOutputClosed();
    }

    /**
     * The JDK WebSocket allows only one send in progress at a time; the lock is held until .get()
     * sees this send complete.
     */
    public synchronized void sendText(String text) throws IOException {
        if(!isConnected()) {
            throw new IOException("WebSocket is not connected");
        }
        try {
            webSocket.sendText(text, true).get();
        } catch(Exception ex) {
            throw new IOException("Unable to send WebSocket message", ex);
        }
    }

    public void close() {
        WebSocket ws = webSocket;
        // Cleared first, so isConnected and sendText refuse further use even before the close
        // handshake ends.
        webSocket = null;
        if(ws != null && !ws.isOutputClosed()) {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
        }
    }

    private class Receiver implements WebSocket.Listener {
        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            partialText.append(data);
            // Only the final fragment delivers the message and resets the buffer for the next one.
            if(last) {
                String message = partialText.toString();
                partialText.setLength(0);
                listener.onTextMessage(message);
            }
            // The JDK WebSocket delivers only as many messages as were requested; without this, no
            // further frames would arrive.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            listener.onClose("WebSocket closed: " + statusCode + " " + reason);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // Throwables that are not Exceptions are wrapped in an IOException.
            listener.onError(error instanceof Exception ? (Exception)error : new IOException(error));
        }
    }
}
