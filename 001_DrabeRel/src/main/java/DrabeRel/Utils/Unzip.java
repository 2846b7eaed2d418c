/*
 * Extracts a zip archive into a destination folder inside the constructor, then scans that
 * folder's top-level names to record one audio file name and one .cdg name in a ZipMessage, which
 * callers read through getZipMessage. The folder is remembered so cleanUp() can delete it and its
 * contents later, while cleanUp(String) deletes any given path.
 */
package DrabeRel.Utils;

import DrabeRel.Main;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class Unzip {

	final static int BUFFER = 2048;
	ZipMessage zm = new ZipMessage();
	File deleteFolder;
	Logger logger = Main.logNoticeToWebserver;

	public Unzip(String fileName, String destFolder, boolean checkZip, boolean unzipMP3Only) {
		// A trailing separator is needed because output paths are built by plain concatenation:
		// "out" plus "a.mp3" would give "outa.mp3", a sibling of the folder rather than a child.
		if (destFolder == null || destFolder.isEmpty()) destFolder = Main.appFile("data/temp").getAbsolutePath() + "/";
		else {
			if (!destFolder.endsWith("/") && !destFolder.endsWith(File.separator)) {
				destFolder += "/";
			}
		}
		zm.setUnzipToFolder(destFolder);

		// With no archive name, only the folder is recorded; nothing is created or extracted, and
		// deleteFolder stays unset.
		if (fileName == null) return;
		File file = new File(destFolder);
		file.mkdirs();

		ZipArchiveInputStream zis = null;
		ZipArchiveEntry entry = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;

		try {
			// The third argument tells Commons Compress to read entry names from Unicode extra
			// fields when an entry has them.
			zis = new ZipArchiveInputStream(new FileInputStream(new File(fileName)), null, true);
			while ((entry = zis.getNextZipEntry()) != null) {
				// in audio-only mode, only .mp3/.wav/.ogg entries are extracted
				if (entry.toString().toLowerCase().endsWith(".mp3")
					|| entry.toString().toLowerCase().endsWith(".wav")
					|| (entry.toString().toLowerCase().endsWith(".ogg") && unzipMP3Only)
					|| !unzipMP3Only) {
					File outFile = new File(destFolder + entry.getName());
					// skip entries that would be written outside the destination folder
					if (!outFile.getCanonicalPath().startsWith(new File(destFolder).getCanonicalPath() + File.separator)) {
						continue;
					}
					if (entry.isDirectory()) {
						outFile.mkdirs();
						continue;
					}
					// Zip archives need not contain directory entries, so parent folders are
					// created for each file before writing it.
					outFile.getParentFile().mkdirs();
					System.out.println("Unzipping: " + entry.getName());
					int size;
					byte[] buffer = new byte[BUFFER];
					fos = new FileOutputStream(outFile);
					bos = new BufferedOutputStream(fos, buffer.length);
					// read returns -1 at the end of the current entry, not at the end of the
					// archive, so this loop copies exactly one entry.
					while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, size);
					}
					bos.flush();
					bos.close();
				}
			}
			zis.close();
		} catch (EOFException ex) {
			// truncated archive: keep whatever was extracted
		} catch (Exception ex) {
			// print out it's stack trace to web server log and console
			logger.log(Level.SEVERE, "An exception was thrown!", ex.getStackTrace());
			ex.printStackTrace(System.err);
		} finally {
			try {
				if (bos != null) {
					bos.flush();
					bos.close();
				}
			} catch (IOException ex) {
				// print out it's stack trace to web server log and console
				logger.log(Level.SEVERE, "An exception was thrown!", ex.getStackTrace());
				ex.printStackTrace(System.err);
			}
			try {
				if (zis != null) {
					zis.close();
				}
			} catch (IOException ex) {
				// print out it's stack trace to web server log and console
				logger.log(Level.SEVERE, "An exception was thrown!", ex.getStackTrace());
				ex.printStackTrace(System.err);
			}
		}
		// Only the top-level names are listed, so audio or .cdg files extracted into subfolders
		// are not found, while files already in the folder from earlier runs are.
		File dir = new File(destFolder);
		String[] children = dir.list();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				// A later .mp3 or .wav overwrites an earlier name, and dir.list() order is
				// unspecified, so with two such files either may be recorded; .ogg and .cdg are
				// taken only while no name has been recorded yet.
				if (children[i].toLowerCase().endsWith(".mp3")
					|| children[i].toLowerCase().endsWith(".wav")
					|| (children[i].toLowerCase().endsWith(".ogg") && zm.getMP3Name().isEmpty())) {
					zm.setMP3Name(children[i]);
				} else if (children[i].toLowerCase().endsWith(".cdg") && zm.getCDGName().isEmpty()) {
					zm.setCDGName(children[i]);
				}
			}
		}
		// Kept for cleanUp(), which deletes this whole folder, including files that were not part
		// of the archive.
		deleteFolder = new File(destFolder);
		if (!unzipMP3Only) {
			if (!zm.getCDGName().isEmpty() && !zm.getMP3Name().isEmpty()) {
				if (zm.getCDGName().substring(0, zm.getCDGName().lastIndexOf(".")).equalsIgnoreCase(zm.getMP3Name().substring(0, zm.getMP3Name().lastIndexOf(".")))) {
					return;
				}
			}
		}
	}

	public ZipMessage getZipMessage() {
		return zm;
	}

	public void cleanUp() {
		deleteDir(deleteFolder);
	}

	public void cleanUp(String dir) {
		deleteDir(new File(dir));
	}

	/**
	 * Deletes depth-first. For example, folder/sub/a.mp3 is removed as a.mp3, then sub, then
	 * folder. The method stops and returns false at the first file or folder that cannot be
	 * deleted, leaving the rest in place.
	 */
	private boolean deleteDir(File dir) {
		System.out.println("DeleteDir dir = " + dir.toString());
		if (dir.isDirectory()) {
			System.out.println("DIR is a directory");
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}
}
