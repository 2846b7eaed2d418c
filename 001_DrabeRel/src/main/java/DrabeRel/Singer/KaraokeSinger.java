/*
 * Holds one singer's details and running counters in a serializable object. The constructor stamps
 * the creation time and zeroes every count, and the getters read the fields back. After
 * construction only the singer name, real name, ID card, songs-entered count and last date can
 * change.
 */
package DrabeRel.Singer;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Class for inserting data into variables.
 */
public class KaraokeSinger implements Serializable {

    private static final long serialVersionUID = 1;
    private String singerName;

    private String realName = null;

    private String idcard;

    private int songsEntered;

    private int creditbalance;

    private int totalcredit;

    private Timestamp initdate;

    private Timestamp lastdate;

    private int bcredittodate;

    private int bcreditthis;

    /**
     * KaraokeSinger constructor that initializes the values
     */
    public KaraokeSinger() {
        singerName = null;
        idcard = null;
        songsEntered = 0;
        creditbalance = 0;
        totalcredit = 0;
        // initdate comes from the current clock time, and lastdate starts as that same Timestamp
        // object, so both report the creation instant until setLastDate runs.
        initdate = new java.sql.Timestamp(new java.util.Date().getTime());
        lastdate = initdate;
        bcredittodate = 0;
        bcreditthis = 0;
    }

    public String getSingerName() {
        return singerName;
    }

    public void setSingerName(String singerName) {
        this.singerName = singerName;
    }

    public String getRealName() {
        return this.realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIDCard() {
        return idcard;
    }

    public void setIDCard(String idcard) {
        this.idcard = idcard;
    }

    public int getSongsEntered() {
        return songsEntered;
    }

    /**
     * Adds the amount with no bound check: a negative amount lowers the count, calling with 1
     * twice from 0 gives 2, and a sum past the int range wraps around.
     */
    public void incSongsEntered(int incSongsEnteredAmount) {
        this.songsEntered = this.songsEntered + incSongsEnteredAmount;
    }

    public int getCreditBalance() {
        return creditbalance;
    }

    public int getTotalCredit() {
        return totalcredit;
    }

    public Timestamp getInitDate() {
        return initdate;
    }

    public Timestamp getLastDate() {
        return this.lastdate;
    }

    /**
     * Assigns a new Timestamp instead of changing the shared one, so initdate keeps the creation
     * time after this call.
     */
    public void setLastDate() {
        java.util.Date today = new java.util.Date();
        lastdate = new java.sql.Timestamp(today.getTime());
    }

    public int getBCreditToDate() {
        return bcredittodate;
    }

    public int getBCreditThis() {
        return bcreditthis;
    }
}
