/*
 * Checks the reprint "Location" option before launch, after the base class checks have run. A
 * missing or empty location is rejected. With more than one input, a String path or URL path that
 * has no templates is rejected. A BG_TURL location is also rejected if the job server reports it
 * inside a job, if the container server returns any containers for it, or if its path is empty.
 * Each rejection is an Exception carrying a translated message; otherwise the method returns true.
 */
package com.ralletor.bg.core.reprint.panel;

import java.util.Vector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class RP_TOptionsModel extends TGF_TDefaultOptionsModel {
	public boolean IsOutputSectionDisabled() {
		return true;
	}
	
	@Override
	public boolean OKToLaunch() throws Exception {
		// The base result is ignored, so only an exception thrown by the base check stops the
		// launch.
		super.OKToLaunch() ;

		// make sure the location has been given
		Object o = getOption("Location");
		// A null option and an empty string both give the same "no location" message.
		if (o == null) throw new Exception(Loc.translate("reprint.error.nolocation")) ;
		if (o.equals("")) throw new Exception(Loc.translate("reprint.error.nolocation")) ;

		// we prohibit the use of multiple inputs in combination with a fixed path
		if (getInputs().length > 1) {
			// Location values that are neither String nor BG_TURL skip this multiple-input check.
			if (o instanceof String) {
				String path = (String)o ;
				if (SmartName.ContainsTemplates(path) == false) {
					throw new Exception(Loc.translate("reprint.err.multipleinputs")) ;
				}
			} else if (o instanceof BG_TURL) {
				BG_TURL url = (BG_TURL)o ;
				if (SmartName.ContainsTemplates(url.GetPath()) == false) {
					throw new Exception(Loc.translate("reprint.err.multipleinputs")) ;
				}
			}
		}
		if (o instanceof BG_TURL) {
			BG_TURL url = (BG_TURL)o ;
			// Element 0 of the returned Vector is read as a Boolean, and true rejects the
			// location.
			Vector correct = Finder.getJobServer().InsideJob(url, false) ;
			if ((Boolean)correct.elementAt(0)) {		
				throw new Exception(Loc.translate("reprint.err.alreadyjoborinjob")) ;
			}
			
			Vector containers = Finder.getContainerServer().IsJobContainer(url) ;
			// Any non-empty result rejects the location, whatever the Vector holds.
			if (containers.isEmpty() == false) {
				throw new Exception(Loc.translate("reprint.error.notincontainer")) ;			
			}

			// This runs after both server calls, so a URL with an empty path still reaches the job
			// and container servers first.
			if (url.GetPath() == null
					|| url.GetPath().equals("")) {
				throw new Exception(Loc.translate("reprint.error.location")) ;
			}
		}
		
		return true ;
	}
}
