package DrabeRel.Cloud;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * The venue's Ed25519 keypair (PEM files in the config folder). The public key
 * goes to the cloud at registration; venue requests are signed with the
 * private key.
 */
public final class VenueKeypair
{
    private VenueKeypair() {}

    public static File privateKeyFile() { return ConfigPaths.configFile("venue_private.pem"); }
    public static File publicKeyFile() { return ConfigPaths.configFile("venue_public.pem"); }

    /** Makes the keypair unless both files are already there. */
    public static synchronized void generateAndStore()
    {
        if (privateKeyFile().isFile() && publicKeyFile().isFile()) return;
        try
        {
            KeyPair kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            writePem(privateKeyFile(), "PRIVATE KEY", kp.getPrivate().getEncoded());
            writePem(publicKeyFile(), "PUBLIC KEY", kp.getPublic().getEncoded());
            privateKeyFile().setReadable(false, false);
            privateKeyFile().setReadable(true, true);
        }
        catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** The public key PEM, or "" when there is none. */
    public static String publicKeyPem()
    {
        try { return Files.readString(publicKeyFile().toPath()); }
        catch (IOException e) { return ""; }
    }

    /** Base64 Ed25519 signature of {@code data}, or null without a private key. */
    static String sign(byte[] data)
    {
        try
        {
            String pem = Files.readString(privateKeyFile().toPath());
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            Signature s = Signature.getInstance("Ed25519");
            s.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(der)));
            s.update(data);
            return Base64.getEncoder().encodeToString(s.sign());
        }
        catch (IOException | GeneralSecurityException | IllegalArgumentException e)
        {
            return null;
        }
    }

    private static void writePem(File f, String type, byte[] der) throws IOException
    {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        Files.writeString(f.toPath(), "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n");
    }
}
