/*
 * Supplies checkLicense by asking the task framework with the key lower-cased. Any exception is
 * printed and counts as denied.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

public class ImagingAccessTask extends ImagingAccess
{

	@Override
	public boolean checkLicense(String licenseCheck)
	{
		boolean outputAllowed = false;
		try
		{
			outputAllowed = TW_TTask.CheckLicense(licenseCheck.toLowerCase());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return outputAllowed;
	}

}
