/*
 * Keeps running cent totals of credits used, added and spent, plus session start and end
 * timestamps, and persists them as one snapshot through XMLParser. The constructor restores the
 * stored snapshot, or starts a fresh session if none exists. Each add method and the session calls
 * then update one field and write the full snapshot again. Getters format the totals as dollar
 * strings, and reset zeroes everything and opens a new session.
 */
package DrabeRel.Accounting;

import DrabeRel.XML.XMLParser;

import java.util.Date;

/**
 * Utility class for accounting of credits used.
 * All sums are stored in cents.
 * 
 *
 */
public class Accounting 
{
	/**
	 * Running totals in cents; each changes only through its add method, reset, or loading.
	 */
	int totalSongCreditsUsed = 0;
	int totalSongPurchaseCreditsUsed = 0;
	int totalBarCreditsAdded = 0;
	int totalDBVCreditsAdded = 0;
	int totalSongPurchaseCostSpent = 0;
	int totalBribeCredits = 0;
	long sessionStartTime = 0; // millis since epoch — set by loadAccountingState() or reset()
	long sessionEndTime = 0;   // millis since epoch — 0 means not yet closed

	public Accounting()
	{
		// Loading here gives the fields their persisted values before any add call can accumulate
		// onto them.
		loadAccountingState();
	}
	
	
	public void addTotalSongCreditsUsed(int totalSongCreditsUsed) {
		this.totalSongCreditsUsed += totalSongCreditsUsed;
		// Saving after every addition writes all totals, not just this one, so the stored snapshot
		// always matches memory after the call.
		saveAccountingState();
	}

	public void addTotalSongPurchaseCreditsUsed(int totalSongPurchaseCreditsUsed) {
		this.totalSongPurchaseCreditsUsed += totalSongPurchaseCreditsUsed;
		saveAccountingState();
	}

	public void addTotalBarCreditsAdded(int totalBarCreditsAdded) {
		this.totalBarCreditsAdded += totalBarCreditsAdded;
		saveAccountingState();
	}
	
	public void addTotalDBVCreditsAdded(int totalDBVCreditsAdded) {
		this.totalDBVCreditsAdded += totalDBVCreditsAdded;
		saveAccountingState();
	}

	public void addTotalSongPurchaseCostSpent(int totalPaidCost) {
		this.totalSongPurchaseCostSpent += totalPaidCost;
		saveAccountingState();
	}
	
	public void addTotalBribeCredits(int totalBribeCredits) {
		this.totalBribeCredits += totalBribeCredits;
		saveAccountingState();
	}

	/** Markiert das Ende der aktuellen Session.
	 *  Nur beim ersten Aufruf wirksam — wiederholte Aufrufe
	 *  überschreiben den Endzeitpunkt nicht. */
	public void setSessionEnd() {
		// Zero serves as the "not closed" marker, so only the first call after a start or
		// clearSessionEnd records a time.
		if (sessionEndTime == 0) {
			sessionEndTime = new Date().getTime();
			saveAccountingState();
		}
	}

	/** Löscht den gesetzten Endzeitpunkt. */
	public void clearSessionEnd() {
		if (sessionEndTime != 0) {
			sessionEndTime = 0;
			// wird nicht sofort gespeichert
		}
	}
	
	public String getTotalSongCreditsUsed()
	{
		return getDollarsCents(totalSongCreditsUsed);
	}
	
	public String getTotalSongPurchaseCreditsUsed() {
		return getDollarsCents(totalSongPurchaseCreditsUsed);
	}

	public String getTotalBarCreditsAdded() {
		return getDollarsCents(totalBarCreditsAdded);
	}
	
	public String getTotalDBVCreditsAdded() {
		return getDollarsCents(totalDBVCreditsAdded);
	}

	public String getTotalSongPurchaseCostSpent() {
		return getDollarsCents(totalSongPurchaseCostSpent);
	}

	public String getTotalBribeCredits() {
		return getDollarsCents(totalBribeCredits);
	}

	public String getSongPurchaseProfit() {
		// Derived on each call rather than stored, e.g. 500 cents used minus 350 cost gives 150,
		// shown as "1.50"; it is negative when cost exceeds credits used.
		return getDollarsCents(totalSongPurchaseCreditsUsed - totalSongPurchaseCostSpent);
	}

	public String getSessionStartTime() {
		// Raw milliseconds as a decimal string, not a formatted date.
		return "" + sessionStartTime;
	}

	public long getSessionStartTimeLong() {
		return sessionStartTime;
	}

	public String getSessionEndTime() {
		return "" + sessionEndTime;
	}

	public long getSessionEndTimeLong() {
		return sessionEndTime;
	}

	public void reset() 
	{
		totalSongCreditsUsed = 0;
		totalSongPurchaseCreditsUsed = 0;
		totalBarCreditsAdded = 0;
		totalDBVCreditsAdded = 0;
		totalSongPurchaseCostSpent = 0;
		totalBribeCredits = 0;
		// A reset opens a new session at the current time with no end recorded.
		sessionStartTime = new Date().getTime();
		sessionEndTime = 0;
		saveAccountingState();
	}
	
	public void saveAccountingState()
	{
		// Copies all eight fields, so adding a field here also needs it in loadAccountingState and
		// in AccountingState.
		AccountingState accountingState = new AccountingState();
		accountingState.totalSongCreditsUsed = this.totalSongCreditsUsed;
		accountingState.totalSongPurchaseCreditsUsed = this.totalSongPurchaseCreditsUsed;
		accountingState.totalBarCreditsAdded = this.totalBarCreditsAdded;
		accountingState.totalDBVCreditsAdded = this.totalDBVCreditsAdded;
		accountingState.totalSongPurchaseCostSpent = this.totalSongPurchaseCostSpent;
		accountingState.totalBribeCredits = this.totalBribeCredits;
		accountingState.sessionEndTime = this.sessionEndTime;
		accountingState.sessionStartTime = this.sessionStartTime;
		XMLParser.writeAccountingState(accountingState);
	}
	
	private void loadAccountingState()
	{
		// A null result means there is no usable stored state.
		AccountingState accountingState = XMLParser.loadAccountingState();
		if(accountingState == null) {
			// No saved state: session starts now, no end yet
			sessionEndTime = 0;
			sessionStartTime = new Date().getTime();
			return;
		}
		this.totalSongCreditsUsed = accountingState.totalSongCreditsUsed;
		this.totalSongPurchaseCreditsUsed = accountingState.totalSongPurchaseCreditsUsed;
		this.totalBarCreditsAdded = accountingState.totalBarCreditsAdded;
		this.totalDBVCreditsAdded = accountingState.totalDBVCreditsAdded;
		this.totalSongPurchaseCostSpent = accountingState.totalSongPurchaseCostSpent;
		this.totalBribeCredits = accountingState.totalBribeCredits;
		this.sessionStartTime = accountingState.sessionStartTime;
		this.sessionEndTime = accountingState.sessionEndTime;
		// Rewrites the store with the values just read.
		saveAccountingState();
	}
	
	/**
	 * Converts an integer as cents to a string in form [-][dollars].[cents]
	 * @param cents The amount of cents.
	 * @return The formated string.
	 */
	private String getDollarsCents(int cents) 
	{
		String dollarsCents = "";
		String sign = (cents < 0) ? "-" : "";
		int absCents = Math.abs(cents);
	
			// The sign is taken apart from the magnitude so both parts print unsigned. For
			// example, -705 gives "-", then 7, then ".", then "0" padding, then 5, producing
			// "-7.05". 1230 gives "12.30" with no padding.
			dollarsCents = sign + (absCents / 100) +
					"." + ( (absCents % 100 < 10) ? "0" : "" ) + absCents % 100;
		
		return dollarsCents;
	}
}
