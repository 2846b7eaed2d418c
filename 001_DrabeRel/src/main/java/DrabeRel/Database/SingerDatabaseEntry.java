package DrabeRel.Database;

import DrabeRel.Utils.Hash;

import java.util.Calendar;
import java.util.UUID;

// One row of the singer database (singerdb); credits are in cents.
public class SingerDatabaseEntry {

    public int dbID;
    public String status = "ACTIVE";
    public String karaokeName;
    public String realFirstName;
    public String realLastName;
    public String idCard;
    public String email;
    public String cellNumber;
    public String pincode;
    public String singerHash;
    public int creditBalance;
    public int songCreditsToDate;
    public int bribeCreditsToDate;
    public int bribeCreditsThisSession;
    public int songPurchaseCreditsToDate;
    public Calendar initDate = Calendar.getInstance();
    public Calendar lastCardScanDate = Calendar.getInstance();
    public Calendar lastSongQueuedDate = Calendar.getInstance();
    public Calendar usernameChangedDate = Calendar.getInstance();
    public String lastSong1, lastSong2, lastSong3, lastSong4, lastSong5;
    public String favoriteSong1, favoriteSong2, favoriteSong3, favoriteSong4, favoriteSong5;

    // The hash is the SHA1 of the karaoke name; singers without a name (ID card only) get a unique one
    public SingerDatabaseEntry(String karaokeName) {
        this.karaokeName = karaokeName;
        String seed = karaokeName == null || karaokeName.isEmpty() ? UUID.randomUUID().toString() : karaokeName;
        try {
            singerHash = Hash.SHA1(seed);
        } catch (Exception e) {
            singerHash = seed;
        }
    }
}
