/*
 * Serves the server log in blocks to a log list model over RPC to port 8088. The client there
 * retries without limit, one attempt every 5 seconds. SetSource chooses frozen or live mode. When
 * frozen, reads return -1 or null. When live, GetSize fetches the size and caches the last offset.
 * GetBlock fetches the size first if it is unknown and rejects any bound outside 0..iMaxOff.
 */
package com.ralletor.bg.core.server.bgmware.diag;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.ui.general.BG_ILogReader;

class BGM_TLogReader implements BG_ILogReader
{
	/**
	 * Compared with equals, so any Integer holding -10 freezes the reader.
	 */
	static Integer sFreeze = -10;

	private BGM_TClient iClient;

	/**
	 * Last valid offset, size minus one; -1 means the size is unknown.
	 */
	private int iMaxOff;

	private boolean iFrozen;

	BGM_TLogReader(String pHost)
	{
		iClient = new BGM_TClient();
		iClient.SetConnectAttempts(Integer.MAX_VALUE);
		iClient.SetConnectInterval(5000); // msecs
		iClient.SetHostPort(pHost, 8088);

		// Size unknown, frozen until a source is set:
		iMaxOff = -1;
		iFrozen = true;
	}

	public void SetSource(Object pSource)
	{
		// The reset makes the next live GetBlock fetch the size again.
		iMaxOff = -1;
		if (sFreeze.equals(pSource))
		{
			iFrozen = true;
		}
		else
		{
			iFrozen = false;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ralletor.bg.core.server.ui.general.BG_ILogReader#GetSize()
	 */
	public Integer GetSize() throws Exception
	{
		if (iFrozen)
		{
			// Always -1 here, because every way into the frozen state resets iMaxOff.
			return iMaxOff;
		}
		else
		{
			Integer sLength = (Integer) iClient.RPC(30000, "LogSize"); // 30secs
			// Example: a size of 100 gives iMaxOff 99, so a block from 90 to 99 is fetched but 90
			// to 100 returns null.
			iMaxOff = sLength.intValue() - 1;
			return sLength;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ralletor.bg.core.server.ui.general.BG_ILogReader#GetBlock(int, int)
	 */
	public BG_TDataBlock GetBlock(int pFirst, int pLast) throws Exception
	{
		if (iFrozen)
		{
			return null;
		}
		else
		{

			if (iMaxOff < 0)
			{
				GetSize();
			}

			if (pFirst < 0)
				return null;

			if (pLast < 0)
				return null;

			if (pFirst > iMaxOff)
				return null;

			if (pLast > iMaxOff)
				return null;

			BG_TDataBlock sBlock = (BG_TDataBlock) iClient.RPC(40000, "LogBlock", new Object[] { "unused",
					Integer.valueOf(pFirst), Integer.valueOf(pLast) }); // 40secs
			return sBlock;
		}
	}

	public void close()
	{
		if (iClient != null)
		{
			iClient.CancelConnection();
			iClient = null;
		}
	}
}
