/*
 * Serializable snapshot of the rotation list, counters and per-round indexes that RotationEngine
 * writes and reads back through XMLParser.
 */
package DrabeRel.Rotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the serializable state of the RotationEngine.
 */
public class RotationEngineState implements Serializable {

	private static final long serialVersionUID = 1L;
	public List<RotationEntry> rotationEntryList = new ArrayList<RotationEntry>();
	/**
	 * RotationEngine neither writes nor reads this list when saving or loading.
	 */
	public ArrayList<String> names = new ArrayList<String>();
	public int singerIndex = 0;
	public int currentRotationRound = 1;
	public int maxRotationRound = 1;
	public ArrayList<RoundIndex> roundIndexList = new ArrayList<RoundIndex>();


}
