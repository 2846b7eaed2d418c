package DrabeRel.Accounting;

import java.io.Serializable;

public class AccountingState implements Serializable{
  
    private static final long serialVersionUID = 1L;
    
    public int totalSongCreditsUsed = 0;
	public int totalSongPurchaseCreditsUsed = 0;
	public int totalBarCreditsAdded = 0;
	public int totalDBVCreditsAdded = 0;
	public int totalSongPurchaseCostSpent = 0;
	public int totalBribeCredits = 0;
	public long sessionStartTime = 0; // millis since epoch — set by loadAccountingState() or reset()
	public long sessionEndTime = 0;   // millis since epoch — 0 means not yet closed
    
    public AccountingState(){}
}
