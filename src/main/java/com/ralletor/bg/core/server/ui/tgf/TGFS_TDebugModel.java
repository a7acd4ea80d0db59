package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

/**
 * This is the model for the tgf supervisor debug panel.
 * It's simply a class wrapper around the ticket debug level and flags.
 */
class TGFS_TDebugModel
{
	/** debug level for the selected ticket */
	private long iLevel;

	/** debug flags for the selected ticket */
	private long iFlags;

	/** the selected ticket */
	private AT_TTicket iCurrTicket;

	/**
	 * The constructor.
	 */
	TGFS_TDebugModel() { Reset(); }

	/**
	 * Normalizes all data.
	 */
	private void Reset()
	{				
		iLevel = 0;
		iFlags = 0;
		iCurrTicket = null;
	}

	/** Access to supervisor info */
	long GetLevel() { return iLevel; }
	/** Access to supervisor info */
	long GetFlags() { return iFlags; }

	/** Access to supervisor info */
	void SetLevel(long val) { iLevel = val; }
	/** Access to supervisor info */
	void SetFlags(long val) { iFlags = val; }

	/** Access to supervisor info */
	void SetCurrentTicket(AT_TTicket val)
	{
		TGFS_TDBG.TypeC(
			2,
			this,
			"Recall started " );		
		// Reset first so that a null ticket leaves level and flags at 0 rather than at the
		// previous ticket's values.
		Reset();
		iCurrTicket = val;
		LoadDebugInfoFromTicket();
		TGFS_TDBG.TypeC(
			2,
			this,
			"Recall done " );		
	}

	/** Access to supervisor info */
	AT_TTicket getCurrentTicket() { return iCurrTicket; }

	/**
	 * explitly gets a normal ticket's debug info.
	 */
	private void LoadDebugInfoFromTicket()
	{
		TGFS_TDBG.TypeC(
			2,
			this,
			"LoadDebugInfoFromTicket started " );		
		// With no ticket, level and flags keep their reset value of 0 and the "done" trace is not
		// written.
		if ( iCurrTicket == null )
			return;
		iLevel = iCurrTicket.DebugLevel();
		iFlags = iCurrTicket.DebugFlags();
		TGFS_TDBG.TypeC(
			2,
			this,
			"LoadDebugInfoFromTicket done " );		
	}

	/** explitly saves a ticket's debug info. */
	void SaveDebugInfo()
	{
		TGFS_TDBG.TypeC(
			2,
			this,
			"SaveDebugInfo started" );		
		// Without a selected ticket the edited level and flags are dropped and nothing is written
		// back.
		if ( iCurrTicket == null )
			return;
		iCurrTicket.SetDebugLevel( iLevel );
		iCurrTicket.SetDebugFlags( iFlags );
		TGFS_TDBG.TypeC(
			2,
			this,
			"SaveDebugInfo done" );		
	}
}
