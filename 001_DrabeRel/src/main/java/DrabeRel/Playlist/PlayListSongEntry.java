/*
 * Serializable record of a requested song with its singer, target rotation, entry time, length and
 * pitch, tempo and speed tweaks; its package-private fields are reachable only within
 * DrabeRel.Playlist.
 */
package DrabeRel.Playlist;

import DrabeRel.Rotation.RotationEntry;

import java.io.Serializable;

public class PlayListSongEntry implements Serializable {
	private static final long serialVersionUID = 1;
	String songName, artistName;
	long songUID1, songUID2;
	String fileName;
	boolean standby;
	boolean played;
	boolean kdjOverride;

	int singerRepeatValue;

	RotationEntry singer;

	int targetRotation;
	int ticketBumpValue;
	long timeEntered;
	long lengthInSeconds;

	int pitchTweak;
	int tempoTweak;
	int speedTweak;

}
