/*
 * Shows that the song length read from a zip unpacked into memory is the same 3 s whether the zip
 * is given plain or after encryption to a .tcx. The in-memory unzipper therefore accepts both
 * forms.
 */
package DrabeRel.Utils;

import static org.junit.jupiter.api.Assertions.*;

import DrabeRel.Config.KaraokeConfigPane;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import FensaLix.BassPlayer;
import FensaLix.Sine;

public class UnzipMP3ToMemoryTest {

    @TempDir
    File dir;

    @Test
    public void theSongLengthOfAZipOrTcxComesFromItsAudioEntry() throws Exception {
        File zip = ZipCipherExampleTest.karaokeZip(dir, Sine.wav(440, 3));
        BassPlayer bp = new BassPlayer(null, null);
        assertEquals(3, bp.getSongLengthByteBuffer(new UnzipMP3ToMemory().unzipMP3ToMemory(zip.getPath())));
        File tcx = new ZipCipherExample().encryptFile(KaraokeConfigPane.CIPHERKEY, zip, false);
        assertEquals(3, bp.getSongLengthByteBuffer(new UnzipMP3ToMemory().unzipMP3ToMemory(tcx.getPath())));
    }
}
