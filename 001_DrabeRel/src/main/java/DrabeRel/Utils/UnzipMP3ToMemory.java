package DrabeRel.Utils;

import DrabeRel.Config.KaraokeConfigPane;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Reads the audio entry (.mp3, .wav or .ogg) of a karaoke .zip or .tcx into
 * memory without extracting anything to disk.
 */
public class UnzipMP3ToMemory {

	/** Returns the bytes of the first audio entry, or null when there is none. */
	public byte[] unzipMP3ToMemory(String fileName) {
		try (InputStream file = new BufferedInputStream(new FileInputStream(fileName));
				InputStream in = fileName.toLowerCase().endsWith(".tcx")
						? new ZipCipherExample().decryptStream(KaraokeConfigPane.CIPHERKEY, file) : file;
				ZipArchiveInputStream zis = new ZipArchiveInputStream(in, null, true)) {
			ZipArchiveEntry entry;
			while ((entry = zis.getNextZipEntry()) != null) {
				String name = entry.getName().toLowerCase();
				if (name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".ogg")) {
					return zis.readAllBytes();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
		return null;
	}
}
