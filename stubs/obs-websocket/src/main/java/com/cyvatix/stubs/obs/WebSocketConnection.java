// Stand-in for OBS Studio's obs-websocket server, transport part: one server-side RFC 6455 connection on a
// plain socket (upgrade handshake, masked client frames, text, ping/pong, close with a status code).
package com.cyvatix.stubs.obs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

class WebSocketConnection implements Closeable {
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private boolean closeSent;

    WebSocketConnection(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        String key = null;
        for(String line = readLine(); line.length() > 0; line = readLine()) {
            // Any request carrying a Sec-WebSocket-Key header is upgraded, and no
            // Sec-WebSocket-Protocol header is sent back. The real obs-websocket server negotiates
            // the obswebsocket.json or obswebsocket.msgpack subprotocol during the handshake.
            if(line.toLowerCase().startsWith("sec-websocket-key:")) {
                key = line.substring(18).trim();
            }
        }
        if(key == null) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(ISO_8859_1));
            out.flush();
            throw new IOException("Not a WebSocket upgrade request");
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(ISO_8859_1)));
        } catch(NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(ISO_8859_1));
        out.flush();
    }

    // The next whole text message, or null once the connection is closed.
    String readText() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while(true) {
            int head = in.read();
            if(head < 0) {
                return null;
            }
            int second = in.readUnsignedByte();
            long length = second & 0x7F;
            if(length == 126) {
                length = in.readUnsignedShort();
            } else if(length == 127) {
                length = in.readLong();
            }
            if((second & 0x80) == 0 || length > 16 << 20) {
                close(1002, "Protocol error");
                return null;
            }
            byte[] mask = new byte[4];
            in.readFully(mask);
            byte[] payload = new byte[(int)length];
            in.readFully(payload);
            for(int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i & 3];
            }
            int opcode = head & 0x0F;
            if(opcode == 8) {
                if(!closeSent) {
                    closeSent = true;
                    sendFrame(8, payload.length >= 2 ? new byte[] {payload[0], payload[1]} : payload);
                }
                socket.close();
                return null;
            } else if(opcode == 9) {
                sendFrame(10, payload);
            } else if(opcode == 0 || opcode == 1) {
                message.write(payload);
                if((head & 0x80) != 0) {
                    return message.toString(UTF_8);
                }
            }
        }
    }

    void sendText(String text) throws IOException {
        sendFrame(1, text.getBytes(UTF_8));
    }

    // Starts the closing handshake; readText() returns null when the client has answered it.
    synchronized void close(int code, String reason) throws IOException {
        if(closeSent) {
            return;
        }
        closeSent = true;
        byte[] text = reason.getBytes(UTF_8);
        sendFrame(8, ByteBuffer.allocate(2 + text.length).putShort((short)code).put(text).array());
        socket.setSoTimeout(5000);
    }

    private synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        out.writeByte(0x80 | opcode);
        if(payload.length < 126) {
            out.writeByte(payload.length);
        } else if(payload.length < 65536) {
            out.writeByte(126);
            out.writeShort(payload.length);
        } else {
            out.writeByte(127);
            out.writeLong(payload.length);
        }
        out.write(payload);
        out.flush();
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        for(int c = in.read(); c != '\n'; c = in.read()) {
            if(c < 0) {
                throw new IOException("Connection closed during the upgrade request");
            }
            if(c != '\r') {
                line.append((char)c);
            }
        }
        return line.toString();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
