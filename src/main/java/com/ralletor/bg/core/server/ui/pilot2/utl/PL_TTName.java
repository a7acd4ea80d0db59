package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;

/**
 * Core for the pilot 2<br>
 * Here are some utilities for the UI
 */
public class PL_TTName
{
	/**
	 * This method creates a filled template name for the job server
	 * 
	 * @param aJob the job to create filled template name we need because
	 * specific print system information are needed.
	 * @return the template name
	 */
	public static T_TName GetFilledJobWebSpaceTName(J_TJobWrapper aJob)
	{
		// The job fills the template only after the names from the config server are in place.
		T_TName erg;

		/////////////////////////////////////////////
		// Get the web space TName
		/////////////////////////////////////////////
		erg = CreateJobWebSpaceTName();
		/////////////////////////////////////////////
		// feed the template with the job template data
		/////////////////////////////////////////////
		aJob.FillTemplate(erg);

		return erg;
	}

	/**
	 * This method creates a template names for the web space offered from the
	 * job Server
	 * 
	 * @return template names
	 * 
	 */
	public static T_TName CreateJobWebSpaceTName()
	{
		///////////////////////////////////////////
		// Create a T_TName Object filled from the
		// Server Tree
		///////////////////////////////////////////
		T_TName erg = new T_TName();

		// This call is outside the try, so a failure to get the config server reaches the caller.
		CFS_TProxy cfs = Finder.getConfigServer();

		try
		{
			///////////////////////////////////////////
			// Standard Names for standard usages
			// based on the actual system config
			///////////////////////////////////////////
			String systemName = cfs.GetServerTreeName().toLowerCase();
			// Global job names are filled first, then user names. Any failure is printed, and the
			// template is returned as far as it got filled.
			T_TCFS.FillTempl(erg, cfs, systemName, "TemplateNames", "global", null, "job");
			T_TCFS.FillTempl(erg, cfs, systemName, "TemplateNames", "user", null, null);
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}

		return erg;
	}
}
