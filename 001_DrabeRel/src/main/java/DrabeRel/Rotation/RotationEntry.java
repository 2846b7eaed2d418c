/*
 * Serializable record of one singer's place in a rotation: a karaoke name, a hash, an index, song
 * counters and rotation positions, all held in public fields with matching getters. No method in
 * the class changes its own state, so the counters and positions hold whatever the code holding
 * the entry writes to them.
 */
package DrabeRel.Rotation;

import java.io.Serializable;

public class RotationEntry implements Serializable {

  /**
   * A fixed serialVersionUID keeps saved entries readable as long as later field changes stay
   * serialization-compatible.
   */
  private static final long serialVersionUID = 1L;

  public int rotationEntryIndex;
  public String karaokeName;
  public String realName;
  public int singerUID;
  public int idCardNumber;
  public int numberOfSongsEntered;
  public int numberOfSongsSung;
  public int numberOfSongsInQueue;
  public int rotationCurrentEntered;
  public int rotationCurrentIndex;
  public int rotationLastEntered;

  /**
   * Each entry starts flagged as a new singer, whichever constructor builds it.
   */
  public boolean isNewSinger = true;
  public String singerHash;

  public int bribeCreditsThisSession;

  /**
   * Leaves names and hash null and every number zero.
   */
  public RotationEntry(){}

  /**
   * Sets only name, hash and index; realName, the UID, the card number, the song counters and the
   * rotation fields stay null or zero until written directly.
   */
  public RotationEntry(String karaokeName, String singerHash, int index){
    this.karaokeName = karaokeName;
    this.rotationEntryIndex = index;
    this.singerHash = singerHash;
  }

  public int getRotationEntryIndex(){
    return rotationEntryIndex;
  }
  
  public String getSingerName(){
    return karaokeName;
  }
  
  public String getRealName(){
    return realName;
  }
  
  public int getSingerUID(){
    return singerUID;
  }
  
  public int getIDCardNumber(){
    return idCardNumber;
  }
  
  public boolean isNewSinger(){
    return isNewSinger;
  }
  
  public int numberOfSongsSung(){
    return numberOfSongsSung;
  }
  
  public int numberOfSongsEntered(){
    return numberOfSongsEntered;
  }
  
  public int numberOfSongsInQueue(){
    return numberOfSongsInQueue;
  }
  
  public int getRotationCurrentEntered(){
    return rotationCurrentEntered;
  }
  
  public int getRotationCurrentIndex(){
    return rotationCurrentIndex;
  }
  
  public int getRotationLastEntered(){
    return rotationLastEntered;
  }

}
