/*
 * Options model behind the SQL execution panel. It disallows public parameters, launches input
 * files grouped, and turns each setOption into a property change event that the panel listens to.
 * FetchExternalDBs returns the child names of the external databases node in the configuration
 * server.
 */
package com.ralletor.bg.core.server.workflowtasks.sqlexec.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class WF_TSQLExecOptionsModel extends TGF_TDefaultOptionsModel
{
	WF_TSQLExecOptionsModel() { setAllowPublicParameters(false); }

	public boolean	IsOutputSectionDisabled() { return false; }
	
	public AT_TTicket[]
	TicketsToLaunch(BG_TFileInfo[] aInputFiles, AT_TTicket aOutputTicket, TGFS_ITaskLaunchOptionsModel aTemplates)
		{ return GroupedLaunching(aInputFiles, aOutputTicket, aTemplates); }

	String[]
	FetchExternalDBs()
	{
		String[]	zExtDBs = null;
		try { zExtDBs = ((BG_TTree) GetProxyProvider().GetConfigServerProxy().Get("/Resources/DatabasesExternal")).GetChildrenList(); }
		catch (Throwable zE) { zE.printStackTrace(); }
		finally { if (zExtDBs == null) zExtDBs = new String[0]; }
		return zExtDBs;
	}
	
	public Object
	setOption(String aName, Object aValue)
		{
			Object	zOld = super.setOption(aName, aValue);
			// The event carries the old and new value under the option name; the panel reacts to
			// "stm".
			firePropertyChange(aName, zOld, aValue);
			return zOld;
			}
}
