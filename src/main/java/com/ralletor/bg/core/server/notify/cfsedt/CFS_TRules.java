package com.ralletor.bg.core.server.notify.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.notify.rules.NE_TFullPanel;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import javax.swing.JPanel;

/**
* Plug-in for Notification Engine Rules.
*/
public class CFS_TRules extends CFS_TDefaultDummyPlugIn
{
	/**
	 * Loads the rules texts. The caption below uses a "cfstxtntf" key, which this class does not
	 * register itself; CFS_TNotification loads it before creating this plug-in.
	 */
	static
	{
		try
		{
			Loc.addDatabase("ntrulesed");
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}

	/**
	 * License of the plug-in.
	 */
	public String GetLicense()
	{
		return "flnotif";
	}

	private NE_TFullPanel iPanel;

	public CFS_TRules()
	{
		super(Loc.translate("cfstxtntf.cap.rules"), new BG_TImageIcon("Config_Notifications"));
	}

	/**
	* JPanel for data entry.
	*/
	public JPanel GetConfigPanel()
	{
		if (iPanel == null)
		{
			iPanel = new NE_TFullPanel();
		}
		return iPanel;
	}

	/**
	* Called each time the config panel is displayed. The implementation should
	* ask the config server for the current config and feed the panel
	* accordingly.
	*/
	public void RecallConfigPanel(JPanel pPanel)
	{
		// Until GetConfigPanel has built the panel there is nothing to refresh.
		if (iPanel != null)
		{
			iPanel.Recall();
		}
	}

	/**
	* Called each time the config panel is left. Returns an error message to
	* display to the user, or null if everything ran fine.
	*/
	public String Consolidate() throws Exception
	{
		// Nothing is saved from this page, so leaving it never reports an error.
		return null;
	}
}
