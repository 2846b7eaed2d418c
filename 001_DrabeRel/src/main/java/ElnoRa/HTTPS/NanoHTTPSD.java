package ElnoRa.HTTPS;

import DrabeRel.Main;

import ElnoRa.HTTP.NanoHTTPD;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * NanoHTTPD over TLS, with the keystore the program ships (extracted to lib/qupkaraokeks).
 */
public class NanoHTTPSD extends NanoHTTPD {

    static final char[] KEYSTORE_PASSWORD = "qupkaraoke".toCharArray();

    /**
     * Binds the port and starts serving; throws IOException when the port is taken.
     */
    public NanoHTTPSD(int port) throws IOException
    {
        super(tlsServerSocket(port));
    }

    private static ServerSocket tlsServerSocket(int port) throws IOException
    {
        SSLContext ctx;
        try {
            KeyStore ks = KeyStore.getInstance(Main.appFile("lib/qupkaraokeks"), KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD);
            ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
        } catch (IOException | GeneralSecurityException e) {
            // not an IOException: Main would take it for a busy port and try the next one
            throw new IllegalStateException("HTTPS keystore lib/qupkaraokeks cannot be used", e);
        }
        return ctx.getServerSocketFactory().createServerSocket(port);
    }
}
