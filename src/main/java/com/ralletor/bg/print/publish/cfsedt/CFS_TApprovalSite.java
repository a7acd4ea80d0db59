/*
 * Tree node for approval sites in the config editor. A root node lists site instances as children,
 * and each non-root node stands for one instance: its name is its user object, and its settings
 * live under ConfigInstance.sInstancesDirKey plus that name. Subclasses supply the panel, the
 * default configs, the site class and the child loading. A non-root node caches its ConfigInstance
 * in iConfig, loaded through the private readConfig, and Consolidate, Rename and RemoveFromParent
 * each broadcast a Type/Operation message on the event bus after writing to the config server. The
 * root refuses copy, paste, rename, consolidate and removal.
 */
package com.ralletor.bg.print.publish.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TTreeModel;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.print.publish.utils.ConfigInstance;

import java.awt.CardLayout;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class CFS_TApprovalSite extends DefaultMutableTreeNode implements CFS_IPlugIn, BG_IFreeable
{
	protected boolean	iIsRoot;
	
	protected ConfigInstance iConfig;             		// set upon selection of site node
	/**
	 * This class does not assign iModel, yet readConfig and Rename call it, so a subclass must set
	 * it before those run.
	 */
	protected CFS_TApprovalModel iModel;
	
	private Icon iIcon;
	private boolean iInitialized = false;

	// Event Bus message stuff
	private static String sType = "Type";
	private static String sRemoteApprovalInstance = "RemoteApprovalInstance";
	
	private static String sOperation = "Operation";
	private static String sDelete = "Delete";
	private static String sChange = "Change";
	private static String sRename = "Rename";
	
	private static String sID = "ID";
	private static String sName = "Name";
	private static String sOldName = "OldName";
	
	static {
    	try {
    		// Runs once when the class loads. A failure to add the database is printed and does
    		// not stop the class from loading.
    		Loc.addDatabase("cfsremoteapproval");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}	
	//======================================================================
	public CFS_TApprovalSite(Object name,boolean isLeaf){
		this(name,isLeaf,null);
	}
	//======================================================================
	public CFS_TApprovalSite(Object name,boolean isLeaf,Icon pIcon){
		super(name,isLeaf);
		iIcon = pIcon;
	}
	public String GetLicense()
	{
		return "fljdfpublish,aeintwebcenter,ae_createwcrproject,aedownloadwcrdoc,flfasttrackpub";
	}
	//======================================================================
	public JPanel GetConfigPanel()
	{
		return GetDefPanel();
	}
	
	//======================================================================
	public Icon GetIcon()
	{
		return iIcon;
	}
	//======================================================================
	public int getChildCount(){
		// The root loads its children lazily on the first getChildCount call. iInitialized limits
		// UpdateChildren to that one call here, while Recall reloads regardless.
		if(iIsRoot && ! iInitialized){
			iInitialized = true;
			UpdateChildren();
		}
		return super.getChildCount();
	}
	
	//======================================================================
	public abstract String GetSiteClass();
	public abstract ConfigInstance getDefaultConfig();
	public abstract ConfigInstance buildDefaultConfig();
	
	public abstract void UpdateChildren();	
	//======================================================================
	public abstract CFS_TApprovalPanel GetDefPanel();

	//======================================================================
	public void RecallConfigPanel(JPanel card)
	{
		// card must use a CardLayout and, for instance nodes, be a CFS_TApprovalPanel, or the
		// casts throw.
		CardLayout layout = (CardLayout)card.getLayout();
		if (iIsRoot)
		{
			layout.show(card,CFS_TApprovalPanel.sRootPanel);
		}
		else
		{
			try
			{
				// The config is reread from the server on every selection, replacing any cached
				// copy. The finally block shows the instance card even if loading or filling the
				// fields fails.
				readConfig((String)getUserObject(),Finder.getConfigServer());
				((CFS_TApprovalPanel)card).Config2GUI(iConfig);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				layout.show(card,CFS_TApprovalPanel.sInstPanel);
			}
		}
	}

	//======================================================================
	public Object CopyTo() throws Exception
	{
		Object retObj = null;
		if (iIsRoot)
		{
			return null;
		}
		else
		{
			retObj = this;
		}
		return retObj;
	}

	//======================================================================
	public boolean PasteFrom(Object pasted) throws Exception
	{
		boolean retVal = true;
		if (iIsRoot)
			return false;
		else if (pasted == null)
			return false;
		else if (!(pasted.getClass().equals(getClass())))
		{
			retVal = false;
		}

		return retVal;
	}
	
	//======================================================================
	public String Consolidate() throws Exception
	{
		String retVal = null;
		if (iIsRoot)
			return retVal;
		try
		{
			boolean doIt = false;
			CFS_TProxy configServer = Finder.getConfigServer();
			String name = (String)getUserObject();
			if (iConfig == null)
			{
				readConfig(name,configServer);
			}
			CFS_TApprovalPanel panel = GetDefPanel();
			// A non-null message from the panel means invalid input. It is returned, and nothing
			// is saved.
			retVal = panel.GUI2Tree(iConfig);
			if (retVal == null)
			{
				doIt = true;
				Object curTreeObj = configServer.Get(ConfigInstance.sInstancesDirKey + name);
				BG_TTree itsTree = iConfig.getTree();
				// When both trees exist, the save is skipped if their string forms are equal. If
				// either is missing, the save goes on to the confirmation prompt.
				if (curTreeObj != null && itsTree != null)
				{
					String curTreeStr = curTreeObj.toString();
					String itsTreeStr = itsTree.toString();
					if (curTreeStr != null && itsTreeStr != null)
					{
						doIt = ! curTreeStr.equals(itsTreeStr);
					}
				}				
				if (doIt)
				{
					int option = Msg.yesno(
							panel,
							Loc.translate("cfsedt.msg.Confirm_save"),
							new Object[]{});
					// only a "yes" answer (0) keeps the save
					switch (option)
					{
							case 0:
								break;
							case 1:
								doIt = false;
								break;
							default:
								doIt = false;
								break;

					}
				}
			}
			if (doIt)
			{
				configServer.SetAt(ConfigInstance.sInstancesDirKey + name,iConfig.getTree());
				// The message always carries Type and Operation, but ID and Name only when they
				// are non-null, since a Hashtable rejects null values.
				Hashtable busMessage = new Hashtable(5);
				busMessage.put(sType,sRemoteApprovalInstance);
				busMessage.put(sOperation,sChange);
				String id = iConfig.getID();
				if (id != null)
					busMessage.put(sID,id);
				if (name != null)
					busMessage.put(sName,name);
				BG_TEBListener.GetInstance().Broadcast(busMessage);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The exception is printed and then rethrown, so the caller still sees the failure.
			throw e;
		}
		return retVal;
	}
	//======================================================================
	public boolean Rename(String newName) throws Exception
	{
		boolean retVal = false;
		if (iIsRoot)
			return retVal;
		// An empty name returns false, and the current name returns true; neither case writes to
		// the server.
		if (newName.length() > 0)
		{
			String oldName = (String) getUserObject();
			if (oldName.compareTo(newName) == 0)
			{
				retVal = true;
			}
			else
			{
				CFS_TProxy configServer = Finder.getConfigServer();
				// Given a non-null name, CalcNameForNew returns null only when that name is
				// already stored, and the prefix argument is ignored.
				if (iModel.CalcNameForNew(configServer,GetSiteClass(),newName) == null)
				{
					throw  new Exception
						(Loc.translate("cfsedt.message.NAMEINUSE",newName));
				}
				setUserObject(newName);

				String newKey = ConfigInstance.sInstancesDirKey + newName;
				String oldKey = ConfigInstance.sInstancesDirKey + oldName;
				// A cached config first takes the panel's current edits, so they move with the
				// rename. The validation message from GUI2Tree is not checked here.
				if (iConfig == null)
				{
					readConfig(oldName,configServer);	
				}
				else
				{
					GetDefPanel().GUI2Tree(iConfig);	
				}				
				// The stored tree moves from the old key to the new one: the old entry is deleted,
				// a branch is created at the new key, and the tree is written there.
				configServer.Delete(oldKey);
				configServer.BranchAt(newKey);
				configServer.SetAt(newKey,iConfig.getTree());

				GetDefPanel().Config2GUI(iConfig);
								
				Hashtable busMessage = new Hashtable(5);
				busMessage.put(sType,sRemoteApprovalInstance);
				busMessage.put(sOperation,sRename);
				String id = iConfig.getID(); 
				if (id != null)
					busMessage.put(sID,id);
				busMessage.put(sName,newName);
				// Unlike the Change message, the Rename message always includes both Name and
				// OldName.
				busMessage.put(sOldName,oldName);
				BG_TEBListener.GetInstance().Broadcast(busMessage);
				retVal = true;
			}
		}
		return retVal;
	}


	//======================================================================
	public boolean RemoveFromParent() throws Exception
	{
		boolean retVal = false;
		if (iIsRoot)
			return retVal;

		String name = (String)getUserObject();

		Hashtable busMessage = new Hashtable(5);
		busMessage.put(sType, sRemoteApprovalInstance);
		busMessage.put(sOperation, sDelete);
		if (iConfig == null)
		{
			// The publish task's manager ignores a delete without the config's ID.
			readConfig(name,Finder.getConfigServer());
		}
		// The message is filled before iConfig is cleared, since the ID comes from the config.
		String id = iConfig.getID(); 
		if (id != null)
		{
			busMessage.put(sID,id);
		}
		if (name != null)
		{
			busMessage.put(sName,name);
		}
		
		iConfig = null;
		// The node leaves the tree before its server entry is deleted, and the broadcast goes out
		// last.
		removeFromParent();
		Finder.getConfigServer().Delete(ConfigInstance.sInstancesDirKey + name);
		BG_TEBListener.GetInstance().Broadcast(busMessage);
		retVal = true;

		return retVal;
	}
	
	//======================================================================
	public CFS_TTreeModel GetTreeModel()
	{
		return CFS_TTreeModel.GetCFS_TTreeModel();	
	}
	//======================================================================
	public void Recall()
	{
		if(iIsRoot){
			// Unlike getChildCount, Recall reloads the root's children every time and then tells
			// the tree model that the structure changed.
			iInitialized = true;
			UpdateChildren();
			GetTreeModel().nodeStructureChanged(this);
		}
	}
	//======================================================================
	public void BGFree()
	{
	}
	
	//========================================================================
	private void readConfig(String name,CFS_TProxy configServer)
	{
		// The model returns null when reading fails. A default config is then built and given the
		// name through SetSiteName, which does nothing in the base model.
		iConfig = iModel.readConfig(name,configServer);
		if (iConfig == null)
		{
			iConfig = buildDefaultConfig();
			iModel.SetSiteName(name,iConfig.getTree());
		}
		else
		{
			// A loaded tree is passed, together with the subclass's default tree, to
			// BG_TTree.ImposeStructure.
			BG_TTree.ImposeStructure(getDefaultConfig().getTree(),iConfig.getTree());
		}
	}
}
