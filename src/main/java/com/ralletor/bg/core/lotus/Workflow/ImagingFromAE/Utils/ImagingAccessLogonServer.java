/*
 * Answers license checks by asking the logon server proxy's FlexInfo with the lowercased feature
 * name. Any exception is printed and counted as not licensed.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;

public class ImagingAccessLogonServer extends ImagingAccess
{
	private Logon_TProxy iLogonServer = null;
	
	public ImagingAccessLogonServer(Logon_TProxy proxy)
	{
		iLogonServer = proxy;
	}

	public boolean checkLicense(String name)
	{
		boolean valid = false;
		try
		{
			valid = iLogonServer.FlexInfo(name.toLowerCase());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return valid;
	}
}
