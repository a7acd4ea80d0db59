/*
 * A tree node for the remote-approval site editor; iIsRoot separates the root node from instance
 * nodes, and most operations do nothing on the root. Instance nodes load their ConfigInstance
 * lazily through iModel from the config server branch ConfigInstance.sInstancesDirKey plus the
 * site name. RecallConfigPanel pushes that config into the panel, while Consolidate and Rename
 * pull panel edits back and write the branch. Changes and deletes are announced as Hashtable
 * messages through one event-broker sender shared by all nodes. Subclasses supply the site class,
 * default configs, child updates and the panel.
 */
package com.ralletor.bg.print.publish.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TTreeModel;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.print.publish.utils.ConfigInstance;

import java.awt.CardLayout;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class CFS_TApprovalSite extends DefaultMutableTreeNode
		implements CFS_IPlugIn, BG_IFreeable {
	protected boolean iIsRoot;
	protected ConfigInstance iConfig;
	protected CFS_TApprovalModel iModel;

	/**
	 * Created on first use by getEBSender and then reused by every node.
	 */
	private static EB_TSender sEBSender;
	private static String sType = "Type";
	private static String sRemoteApprovalInstance = "RemoteApprovalInstance";
	private static String sOperation = "Operation";
	private static String sDelete = "Delete";
	private static String sChange = "Change";
	private static String sID = "ID";
	private static String sName = "Name";

	static {
		// Registers the localization database when the class loads; a failure is only printed, and
		// the class still loads.
		try {
			Loc.addDatabase("cfsremoteapproval");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static EB_TSender getEBSender() throws Exception {
		if (sEBSender == null)
			sEBSender = new EB_TSender(Finder.getHost());

		return sEBSender;
	}

	public CFS_TApprovalSite(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}

	// BG_IFreeable
	public void BGFree() {
	};

	public abstract String GetSiteClass();

	public abstract ConfigInstance getDefaultConfig();

	public abstract ConfigInstance buildDefaultConfig();

	public abstract void UpdateChildren();

	public String GetLicense() {
		return null;
	}

	public abstract CFS_TApprovalPanel GetDefPanel();

	public JPanel GetConfigPanel() {
		return GetDefPanel();
	}

	/**
	 * The root shows the root card. Any other node rereads its config on every recall, replacing
	 * iConfig, and fills the panel. The finally block shows the instance card even if loading
	 * fails. aPanel must be a CFS_TApprovalPanel with a CardLayout.
	 */
	public void RecallConfigPanel(JPanel aPanel) {
		CFS_TDBG.TypeC(2, this, "RecallConfigPanel:" + getUserObject());
		CardLayout cl = (CardLayout) (aPanel.getLayout());
		if (iIsRoot)
			cl.show(aPanel, CFS_TApprovalPanel.sRootPanel);
		else {
			try {
				readConfig((String) getUserObject(), Finder.getConfigServer());

				((CFS_TApprovalPanel) aPanel).Config2GUI(iConfig);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				cl.show(aPanel, CFS_TApprovalPanel.sInstPanel);
			}
		}
	}

	// Site
	public Object CopyTo() throws Exception {
		CFS_TDBG.TypeC(2, this, "CopyTo");
		if (iIsRoot)
			return null;
		else
			return this;
	}

	/**
	 * Only a non-root node accepts a paste, and only from an object of exactly the same runtime
	 * class; nothing is copied here.
	 */
	public boolean PasteFrom(Object aObject) throws Exception {
		if (iIsRoot)
			return false;
		if (aObject == null)
			return false;

		CFS_TDBG.TypeC(2, this, "PasteFrom:" + aObject);

		if (!aObject.getClass().equals(getClass()))
			return false;

		return true;
	}

	/**
	 * Returns the panel's validation error, or null. When validation passes, the stored branch and
	 * the new tree are compared by their toString forms, and the branch is written and a Change
	 * message broadcast only when they differ. For example, identical strings mean no write and no
	 * message.
	 */
	public String Consolidate() throws Exception {
		CFS_TDBG.TypeC(2, this, "Consolidate");
		String lErr = null;

		if (iIsRoot)
			return lErr;

		try {
			CFS_TProxy configServer = Finder.getConfigServer();
			String siteName = (String) getUserObject();
			if (iConfig == null)
				readConfig(siteName, configServer);

			lErr = GetDefPanel().GUI2Tree(iConfig);
			if (lErr == null) {
				// Starts as true, so a missing stored branch or a missing new tree counts as a
				// change and gets written.
				boolean approvalIsChanged = true;
				Object oldApprovalInstance = configServer
						.Get(ConfigInstance.sInstancesDirKey + siteName);
				BG_TTree snmpTrapInstanceTree = iConfig.getTree();
				if (oldApprovalInstance != null && snmpTrapInstanceTree != null) {
					String oldapproval = oldApprovalInstance.toString();
					String newapproval = snmpTrapInstanceTree.toString();
					if (oldapproval != null && newapproval != null)
						approvalIsChanged = !oldapproval.equals(newapproval);
				}

				if (approvalIsChanged) {
					// set the config server
					configServer.SetAt(ConfigInstance.sInstancesDirKey + siteName,
							iConfig.getTree());

					// EB Message
					Hashtable ebMessage = new Hashtable(5);
					ebMessage.put(sType, sRemoteApprovalInstance);
					ebMessage.put(sOperation, sChange);
					String id = iConfig.getID();
					if (id != null)
						ebMessage.put(sID, id);
					if (siteName != null)
						ebMessage.put(sName, siteName);

					// send EB Message
					getEBSender().Broadcast(ebMessage);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// The exception is printed and then rethrown to the caller.
			throw ex;
		}
		return lErr;
	}

	/**
	 * An empty name returns false, and the unchanged name returns true with no work.
	 * CalcNameForNew returning null means the name is taken, which is raised as an exception
	 * before anything is modified.
	 */
	public boolean Rename(String aName) throws Exception {
		CFS_TDBG.TypeC(2, this, "Rename:" + aName);
		boolean lOk = false;
		if (iIsRoot)
			return lOk;

		if (aName.length() <= 0)
			return lOk;

		String oldNmeme = (String) getUserObject();

		if (oldNmeme.compareTo(aName) == 0)
			return true;

		CFS_TProxy configServer = Finder.getConfigServer();
		String newNname = iModel.CalcNameForNew(configServer, GetSiteClass(), aName);
		if (newNname == null)
			throw new Exception(Loc.translate("cfsedt.message.NAMEINUSE", aName));

		setUserObject(aName);

		// temporaryPath to config branch
		String newBranch = ConfigInstance.sInstancesDirKey + aName;
		String oldBranch = ConfigInstance.sInstancesDirKey + oldNmeme;

		// If the config is not loaded yet, it is read from the old branch by explicit name,
		// because the user object already holds the new name. Otherwise the panel's edits are
		// pulled into iConfig.
		if (iConfig == null)
			readConfig(oldNmeme, configServer);
		else
			GetDefPanel().GUI2Tree(iConfig);

		// The old branch is deleted and the tree is rewritten under the new name. Unlike
		// Consolidate, no event-broker message is sent here.
		configServer.Delete(oldBranch);
		configServer.BranchAt(newBranch);
		configServer.SetAt(newBranch, iConfig.getTree());
		GetDefPanel().Config2GUI(iConfig);

		return true;
	}

	public boolean RemoveFromParent() throws Exception {
		CFS_TDBG.TypeC(2, this, "RemoveFromParent");
		if (iIsRoot)
			return false;
		String siteName = (String) getUserObject();
		// EB Message
		Hashtable ebMessage = new Hashtable(5);
		ebMessage.put(sType, sRemoteApprovalInstance);
		ebMessage.put(sOperation, sDelete);
		if (iConfig == null)
			readConfig(siteName, Finder.getConfigServer());
		String id = iConfig.getID();
		if (id != null)
			ebMessage.put(sID, id);
		if (siteName != null)
			ebMessage.put(sName, siteName);

		this.iConfig = null;
		removeFromParent();
		Finder.getConfigServer().Delete(ConfigInstance.sInstancesDirKey+ siteName);
		// send EB Message
		getEBSender().Broadcast(ebMessage);

		return true;
	}

	public CFS_TTreeModel GetTreeModel() {
		return CFS_TTreeModel.GetCFS_TTreeModel();
	}

	/**
	 * Only the root reacts: it rebuilds its children and tells the tree model that its structure
	 * changed.
	 */
	public void Recall() {
		CFS_TDBG.TypeC(2, this, "Recall");
		if (iIsRoot) {
			UpdateChildren();
			GetTreeModel().nodeStructureChanged(this);
		}
	}

	/**
	 * If the model finds no stored config, a default is built and stamped with the site name.
	 * Otherwise the loaded tree is passed with the default tree to BG_TTree.ImposeStructure.
	 */
	private void readConfig(String siteName, CFS_TProxy configServer) {
		this.iConfig = iModel.readConfig(siteName, configServer);
		if (iConfig == null) {
			this.iConfig = buildDefaultConfig();
			iModel.SetSiteName(siteName, iConfig.getTree());
		} 
		else {
			BG_TTree defCfg = getDefaultConfig().getTree();
			BG_TTree loadedCfg = this.iConfig.getTree();
			BG_TTree.ImposeStructure(defCfg, loadedCfg);
		}
	}
}
