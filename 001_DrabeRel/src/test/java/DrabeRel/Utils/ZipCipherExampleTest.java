/*
 * Follows a karaoke zip from import to queue. It is encrypted to a .tcx, decrypted back to a zip
 * and unpacked into a queue folder, and the audio bytes are then compared with what went in.
 */
package DrabeRel.Utils;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Config.KaraokeConfigPane;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import FensaLix.Sine;

public class ZipCipherExampleTest {

    @TempDir
    File dir;

    /**
     * Builds a zip holding a .cdg of 300 zeroed 24-byte packets and the given WAV, both under the
     * same base name. It is package-private so the in-memory unzip test can reuse it.
     */
    static File karaokeZip(File dir, byte[] wav) throws Exception {
        File zip = new File(dir, "Artist - Title.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("Artist - Title.cdg"));
            z.write(new byte[24 * 300]);
            z.putNextEntry(new ZipEntry("Artist - Title.wav"));
            z.write(wav);
        }
        return zip;
    }

    @Test
    public void aTcxWrittenOnImportUnzipsAgainWhenQueued() throws Exception {
        byte[] wav = Sine.wav(440, 1);
        File zip = karaokeZip(dir, wav);
        // FileImportHandler: the bought .zip becomes a .tcx
        File tcx = new ZipCipherExample().encryptFile(KaraokeConfigPane.CIPHERKEY, zip, true);
        // With true, the .tcx takes the zip's base name and the source zip no longer exists
        // afterwards.
        assertEquals("Artist - Title.tcx", tcx.getName());
        assertFalse(zip.exists());
        // PlaylistEngine: decrypt to a .zip and unzip it for playback
        File out = new File(dir, "out.zip");
        new ZipCipherExample().decryptFile(KaraokeConfigPane.CIPHERKEY, tcx.getPath(), out.getPath());
        ZipMessage zm = new Unzip(out.getPath(), new File(dir, "queue").getPath(), false, false).getZipMessage();
        // The audio entry is reported through getMP3Name even though it is a .wav file.
        assertEquals("Artist - Title.wav", zm.getMP3Name());
        assertEquals("Artist - Title.cdg", zm.getCDGName());
        assertArrayEquals(wav, Files.readAllBytes(new File(zm.getUnzipToFolder(), zm.getMP3Name()).toPath()));
    }
}
