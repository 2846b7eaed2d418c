package DrabeRel.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns karaoke .zip files into .tcx files and back. A .tcx holds a random
 * 16-byte IV followed by the zip encrypted with AES/CBC, the AES key being the
 * SHA-256 of the cipher key (KaraokeConfigPane.CIPHERKEY).
 */
public class ZipCipherExample {

	private static final int IV_LENGTH = 16;

	/**
	 * Encrypts the zip into a .tcx of the same name beside it.
	 * Returns the .tcx, or the zip itself when it could not be encrypted.
	 */
	public File encryptFile(String key, File zip, boolean deleteZip) {
		String name = zip.getName();
		int dot = name.lastIndexOf('.');
		File tcx = new File(zip.getAbsoluteFile().getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".tcx");
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		try (InputStream in = new FileInputStream(zip);
				OutputStream file = new FileOutputStream(tcx)) {
			file.write(iv);
			OutputStream out = new CipherOutputStream(file, cipher(Cipher.ENCRYPT_MODE, key, iv));
			in.transferTo(out);
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			tcx.delete();
			return zip;
		}
		if (deleteZip) zip.delete();
		return tcx;
	}

	/** Decrypts a .tcx into the given zip file. */
	public void decryptFile(String key, String tcxFile, String zipFile) throws IOException, GeneralSecurityException {
		try (InputStream in = decryptStream(key, new FileInputStream(tcxFile));
				OutputStream out = new FileOutputStream(zipFile)) {
			in.transferTo(out);
		}
	}

	/** Wraps a .tcx stream so that reading it yields the zip. */
	public InputStream decryptStream(String key, InputStream tcx) throws IOException, GeneralSecurityException {
		byte[] iv = tcx.readNBytes(IV_LENGTH);
		if (iv.length < IV_LENGTH) throw new IOException("Not a .tcx file: too short");
		return new CipherInputStream(tcx, cipher(Cipher.DECRYPT_MODE, key, iv));
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
