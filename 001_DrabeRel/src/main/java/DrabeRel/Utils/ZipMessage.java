package DrabeRel.Utils;

/**
 * Result of unzipping a karaoke .zip: the folder it went to and the names of
 * the audio and .cdg entries found there ("" when none).
 */
public class ZipMessage {

	private String unzipToFolder = "";
	private String mp3Name = "";
	private String cdgName = "";

	public String getUnzipToFolder() {
		return unzipToFolder;
	}

	public void setUnzipToFolder(String unzipToFolder) {
		this.unzipToFolder = unzipToFolder;
	}

	public String getMP3Name() {
		return mp3Name;
	}

	public void setMP3Name(String mp3Name) {
		this.mp3Name = mp3Name;
	}

	public String getCDGName() {
		return cdgName;
	}

	public void setCDGName(String cdgName) {
		this.cdgName = cdgName;
	}
}
