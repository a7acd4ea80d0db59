package com.ralletor.bg.pack.mark2k.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;

import java.util.Hashtable;

import javax.swing.JPanel;

public class CFS_TSmartNames extends CFS_TDefaultDummyPlugIn
{
	private SmartNames_TConfigPanel iPanel = null;

	/**
	 * Registers the "smartnames" localization database before the constructor translates its
	 * caption. A failure is only printed, and loading continues.
	 */
	static
	{
		try {Loc.addDatabase("smartnames");}
		catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Constructor
	 */
	public CFS_TSmartNames() {super(Loc.translate("smartnames.caption.names"));}

	/**
	 * Returns the software package that is required to run the plugin
	 *
	 * @return the software package that is required to run the plugin
	 */
	public String GetLicense() {return null;}


	/**
	 * Returns the dialog panel used in the CFS editor.
	 * @return the dialog panel used in the CFS editor.
	 */
	public JPanel GetConfigPanel()
	{
		// The panel is created on first request and reused afterwards. Until then Consolidate has
		// nothing to report.
		if (iPanel == null) iPanel = new SmartNames_TConfigPanel();
		return iPanel;
	}


	/**
	 * Does nothing.
	 *
	 * @param aPanel The data panel for that configuration
	 */
	public void RecallConfigPanel(JPanel aPanel) {}


	/**
	 * Broadcasts a change notification if the smart names were modified.
	 *
	 * @return always null
	 */
	public String Consolidate() throws Exception
	{
		// Broadcasts only when the panel exists and flags a change. The flag is cleared only after
		// Broadcast returns, so if Broadcast throws, the next call tries again.
		if (iPanel != null && iPanel.GetSmartNamesChanged()) {
			Hashtable info = new Hashtable(2);
			info.put("Type", "TemplateNames");
			info.put("Action", "UserTemplateNamesChanged");
			(new EB_TSender()).Broadcast(info);

			iPanel.SetSmartNamesChanged(false);
		}
		return null; // we don't change the cfsedt at all
	}

}
