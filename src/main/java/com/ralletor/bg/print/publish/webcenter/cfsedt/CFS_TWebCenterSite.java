/*
 * A configuration tree node for WebCenter sites. The root node lists one child per
 * configuration-server instance of class "WebCenter" and creates new ones, while each child builds
 * on demand the panel that edits its settings. Both kinds of node use a CFS_TWebCenterModel, so
 * default configurations and new names are computed for the WebCenter class. The root cannot be
 * removed, and removing a child asks the user to confirm first.
 */
package com.ralletor.bg.print.publish.webcenter.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.print.publish.cfsedt.CFS_TApprovalPanel;
import com.ralletor.bg.print.publish.cfsedt.CFS_TApprovalSite;
import com.ralletor.bg.print.publish.utils.ConfigInstance;

import javax.swing.Icon;

/**
 * This class implements the CFS Site for the WebCenter configurations
 */
@SuppressWarnings("serial")
public class CFS_TWebCenterSite
	extends CFS_TApprovalSite
{

	private static final String SITE_CLASS_WEB_CENTER = "WebCenter";

	// Parameters of the GUI
	private CFS_TApprovalPanel iPanel;

	/**
	 * Creates the root WebCenter Site
	 */
	public CFS_TWebCenterSite()
	{
		this(Loc.translate("cfsremoteapproval.caption.WebCenterSites"), true, new BG_TImageIcon("Config_WebCenter"));
	}

	/**
	 * @param aName the name of the PlugIn
	 */
	public CFS_TWebCenterSite(String aName)
	{
		this(aName, false, new BG_TImageIcon("Config_WebCenter"));
	}

	/**
	 * Shared by both public constructors: the root passes true and a translated caption, and a
	 * child passes its instance name and false.
	 */
	private CFS_TWebCenterSite(String aName, boolean aIsRoot, Icon aIcon)
	{
		super(aName, aIsRoot, aIcon);
		iIsRoot = aIsRoot;
		iModel = new CFS_TWebCenterModel();
	}

	public CFS_IPlugIn.AccessLevel GetAccessLevel()
	{
		return CFS_IPlugIn.AccessLevel.ADMIN;
	}

	public String GetSiteClass()
	{
		return SITE_CLASS_WEB_CENTER;
	}

	public ConfigInstance getDefaultConfig()
	{
		return buildDefaultConfig();
	}

	public ConfigInstance buildDefaultConfig()
	{
		ConfigInstance lRet;

		lRet = iModel.buildDefaultConfig(this.GetSiteClass());

		return lRet;
	}

	/**
	 * @return the JPanel used to configure the PlugIn
	 */
	public CFS_TApprovalPanel GetDefPanel()
	{
		// The panel is built on first request and reused afterwards.
		if (iPanel == null)
			iPanel = new CFS_TWebCenterPanel(CFS_TUtl.CreateDefaultInfoPanel((String) getUserObject()));

		return iPanel;
	}

	public CFS_IPlugIn CreateChild()
		throws Exception
	{
		// Only the root can create children; any other node returns null.
		if (iIsRoot == false)
			return null;

		CFS_TWebCenterSite lSite;
		int lIndex;
		String lSiteName, lInstanceKey;
		CFS_TProxy lConfigServer;

		lConfigServer = Finder.getConfigServer();

		// The new node is appended after the existing children.
		lIndex = this.getChildCount();
		lSiteName = iModel.CalcNameForNew(lConfigServer, SITE_CLASS_WEB_CENTER, null);
		lSite = new CFS_TWebCenterSite(lSiteName);
		this.insert(lSite, lIndex);
		lInstanceKey = (String) lSite.getUserObject();
		// The instance key is the instances directory key followed by the new node's user object.
		// The branch is created before the default tree is stored under it.
		lInstanceKey = ConfigInstance.sInstancesDirKey + lInstanceKey;
		lConfigServer.BranchAt(lInstanceKey);
		lConfigServer.SetAt(lInstanceKey, this.getDefaultConfig().getTree());

		return lSite;
	}

	public void UpdateChildren()
	{
		// Existing child nodes are discarded and rebuilt from the server query, one per instance
		// whose Class entry is WebCenter, in the order returned.
		this.removeAllChildren();

		String[] lList;
		CFS_TWebCenterSite lChild;

		// Read the WebCenter sites
		lList =
				CFS_TUtl.Query1(Finder.getConfigServer(), ConfigInstance.sInstancesDirKey, "Class",
								SITE_CLASS_WEB_CENTER);
		for (int p = 0; p < lList.length; p++)
		{
			lChild = new CFS_TWebCenterSite(lList[p]);
			this.insert(lChild, p);
		}
	}

	@Override
	public boolean RemoveFromParent()
		throws Exception
	{
		if (iIsRoot)
			return false;

		int lAnswer;
		lAnswer = Msg.yesno(GetDefPanel(), "cfsremoteapproval.msg.DeleteConfiguration");
		// Only an answer of 0 from the yes/no prompt goes on to the inherited removal; the root
		// returns false without asking.
		if (lAnswer != 0)
			return false;
		else
			return super.RemoveFromParent();
	}
}
