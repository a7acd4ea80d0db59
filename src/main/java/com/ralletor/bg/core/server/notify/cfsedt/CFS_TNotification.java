package com.ralletor.bg.core.server.notify.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultGroupPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import javax.swing.JPanel;

/**
* Plug-in for Notification Engine.
*/
public class CFS_TNotification extends CFS_TDefaultGroupPlugIn
{
	/**
	 * Registers the "cfstxtntf" texts before the constructor translates its caption. A failure is
	 * only printed, so the class still loads.
	 */
	static
	{
		try
		{
			Loc.addDatabase("cfstxtntf");
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}

	private JPanel iPanel;

	/**
	 * Children are inserted in this order: the rules page at position 0, then the text/XML output
	 * page at 1.
	 */
	public CFS_TNotification()
	{
		super(Loc.translate("cfstxtntf.cap.notif"), new BG_TImageIcon("Config_Notifications"));
		insert(new CFS_TRules(), 0);
		insert(new CFS_TTextNotif(), 1);
	}

	/**
	 * License of the plug-in.
	 */
	public String GetLicense()
	{
		return "flnotif";
	}

	/**
	 * AccessLevel of the plug-in.
	 */
	public CFS_IPlugIn.AccessLevel GetAccessLevel()
	{
		return CFS_IPlugIn.AccessLevel.ADMIN;
	}

	/**
	 * JPanel for data entry.
	 */
	public JPanel GetConfigPanel()
	{
		// The panel is built on first request only. BGFree drops it, so a later call builds a new
		// one.
		if (iPanel == null)
		{
			iPanel = new BG_TPageBox();
		}
		return iPanel;
	}

	/**
	 * Called when the object is freed. Could be usefull to free some resources.
	 */
	public void BGFree()
	{
		iPanel = null;
	}
}
