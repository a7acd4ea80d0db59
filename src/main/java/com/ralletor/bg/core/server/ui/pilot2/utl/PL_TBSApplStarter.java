/*
 * Starts applications through BGUtilities and wraps any failure in a localized Exception. Starting
 * "cfsedt" needs administrator rights. isEnabled reports every name as enabled except "his", which
 * follows the "fljobhistory" flag.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

public class PL_TBSApplStarter implements PL_IApplStarter
{
	@Override
	public void startApplication(String pAppName) throws Exception
	{
		// A null name throws NullPointerException here, before any start is attempted.
		if (pAppName.equals("cfsedt"))
		{
			if (!BG_TPerm.IsAdministrator())
			{
				throw new Exception(Loc.translate("p.err.ADMIN_CONF"));
			}
		}
		try
		{
			BGUtilities.StartBGAppl(pAppName);
		}
		catch (Throwable thr)
		{
			// Because Throwable is caught, errors as well as exceptions become a checked Exception
			// carrying the name and the original message; the cause is printed but not chained.
			thr.printStackTrace();
			throw new Exception(Loc.translate("pl.err.START_BGAPPL", pAppName, thr.getMessage()));
		}
	}

	public boolean isEnabled(String pAppName)
	{
		boolean enabled = true;
		if (pAppName.equals("his"))
		{
			if (BG_TPerm.FlexInfo("fljobhistory"))
			{
				enabled = true;
			}
			else
			{
				enabled = false;
			}
		}
		return enabled;
	}
}
