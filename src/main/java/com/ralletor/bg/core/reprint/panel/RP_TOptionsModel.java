/*
 * Checks the launch settings of a reprint component before it runs, and reports its output section
 * as disabled. OKToLaunch runs the parent's check first and then validates the "Location" option.
 * The option can be a plain String or a BG_TURL. A URL location is also checked against the job
 * server and the container server. Each failed check throws an Exception carrying a translated
 * message, so any return is true.
 */
package com.ralletor.bg.core.reprint.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

class RP_TOptionsModel extends TGF_TDefaultOptionsModel
{ 

	public boolean IsOutputSectionDisabled()
	{
		// Always returns true; no setting changes this answer.
		return true;
	}
	
	@Override
	public boolean OKToLaunch() throws Exception
	{
		// throw an exception if there is something wrong with the settings of this component
		// return true if everything launches succesfully
		super.OKToLaunch();
		// A null, "" or missing location is rejected before any type-specific check, so the later
		// casts never see null.
		Object option = getOption("Location");
		if (option == null || option.equals(""))
		{
			throw new Exception(Loc.translate("reprint.error.nolocation"));
		}
		// With multiple inputs the location must contain a SmartName
		if (getInputs().length > 1)
		{
			// The template rule is applied per type: a String is tested directly, a BG_TURL
			// through its path. A value of any other type skips this check.
			if (option instanceof String && !SmartName.ContainsTemplates((String)option))
			{
				throw new Exception(Loc.translate("reprint.err.multipleinputs"));
			}
			else if (option instanceof BG_TURL && !SmartName.ContainsTemplates(((BG_TURL)option).GetPath()))
			{
				throw new Exception(Loc.translate("reprint.err.multipleinputs"));
			}
		}
		if (option instanceof BG_TURL)
		{
			BG_TURL test = (BG_TURL) option;
			// Only the first element of the returned Vector is read, and it must be a Boolean.
			Vector inside = Finder.getJobServer().InsideJob(test, false);
			if (((Boolean) inside.elementAt(0)).booleanValue())
				throw new Exception(Loc.translate("reprint.err.alreadyjoborinjob"));
			Hashtable isContainer = Finder.getContainerServer().IsJobContainer(test);
			// Any non-empty result from IsJobContainer rejects the location.
			if (!isContainer.isEmpty())
				throw new Exception(Loc.translate("reprint.error.notincontainer"));
			if (test.GetPath() == null || test.GetPath().equals(""))
				throw new Exception(Loc.translate("reprint.error.location"));
		}
		return true;
	}

}
