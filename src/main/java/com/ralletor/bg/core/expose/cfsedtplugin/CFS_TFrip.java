/*
 * Tree node for a configuration-editor plugin that is either a device-class root or a single
 * device instance, and turns editing actions into config-server writes under the device's instance
 * path. Root nodes fill in their children lazily through UpdateChildren; instance nodes load their
 * config tree with CFS_TFripModel.FetchTree, show it in a CFS_TFripPanel, and write panel edits
 * back in Consolidate. The cached tree iTree and the queue name iQinCF are shared by Rename,
 * RecallConfigPanel, Consolidate and RemoveFromParent. Merge algorithms are read once by the root,
 * and children reach them by walking up the parent chain.
 */
package com.ralletor.bg.core.expose.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TTreeModel;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.CardLayout;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class CFS_TFrip extends DefaultMutableTreeNode implements CFS_IPlugIn, BG_IFreeable
{
	/**
	 * When true, the node refuses remove, rename, copy and paste, and RecallConfigPanel shows card
	 * "R" instead of loading a device tree.
	 */
	protected boolean iIsRoot;

	/**
	 * Makes sure the first getChildCount calls UpdateChildren only once; Recall also sets it so
	 * that a later getChildCount does not fill the children again.
	 */
	private boolean iInitialized = false;
	/**
	 * Device config tree, null until FetchTree runs; RemoveFromParent clears it, and Rename and
	 * Consolidate fetch it again when it is null.
	 */
	protected BG_TTree iTree;
	// NOTE: if iQinCF is null then it means that the Queue does not exist in the
	// config file.
	protected String iQinCF;
	/**
	 * Filled only on the root: it maps each algorithm's data value (a merger class name) to its
	 * child key under MergeParameters/Algorithms.
	 */
	private Hashtable iMrgAlgos;
	protected CFS_TFripModel iModel;
	
	

	public int getChildCount()
	{
		// Defer loading of children until necessary.
		if (iIsRoot)
		{
			if (!iInitialized)
			{
				iInitialized = true;
				this.UpdateChildren();
			}
		}
		// On a root that has just been initialized, this counts the nodes UpdateChildren added.
		return super.getChildCount();
	}

	public abstract void UpdateChildren();
	public abstract String GetDeviceClass();
	public abstract String GetConfigPlugIn();
	public abstract BG_TTree GetDefTree();
	public abstract BG_TTree BuildDefTree();
	public abstract CFS_TFripPanel GetDefPanel();

	public boolean isRoot()
	{
		return iIsRoot;
	}

	/**
	 * Registers the localization database when the class loads; a failure is only printed and
	 * class loading goes on.
	 */
	static
	{
		try	
		{
			Loc.addDatabase("cfsfrip");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public String GetLicense()
	{
		return "flriphandler_EOL";
	}

	public CFS_TFrip(String aNodeName, boolean aAllowsChildren, CFS_TFripModel inModel)
	{
		super(aNodeName, aAllowsChildren);
		this.iModel = inModel;
	}

	public CFS_TFrip(String aNodeName, boolean aAllowsChildren)
	{
		super(aNodeName, aAllowsChildren);
		iModel = new CFS_TFripModel();
	}
	/**
	 * This constructor creates no model, so iModel stays null unless a subclass assigns it.
	 */
	public CFS_TFrip(Object unused, boolean unused1)
	{
		super(unused, unused1);
	}

	public JPanel GetConfigPanel()
	{
		return GetDefPanel();
	}

	public CFS_TTreeModel GetTreeModel()
	{
		return CFS_TTreeModel.GetCFS_TTreeModel();
	}
	/**
	 * Rebuilds the children whatever iInitialized holds, then tells the shared tree model so the
	 * view redraws this subtree.
	 */
	public void Recall()
	{
		if (iIsRoot)
		{
			iInitialized = true;
			this.UpdateChildren();
			this.GetTreeModel().nodeStructureChanged(this);
		}
	}
	public void BGFree()
	{
		iModel.BGFree();
	}

	public boolean CanRemoveFromParent()
	{
		if(iIsRoot)
		{
			return(false);
		}
		else
		{
			return(true);
		}
	}

	public boolean RemoveFromParent() throws Exception
	{
		if(iIsRoot)
		{
			return(false);
		}

		iTree = null;

		
		String name = (String)this.getUserObject();
		// Detaches the node from the UI tree before any server call, so it leaves the view even if
		// a later step throws.
		this.removeFromParent();
		String devPath = iModel.sDevInstKey + name;
		CFS_TProxy cfsServer = Finder.getConfigServer();

		//	remove old queue, send reconfigure to tm
		try
		{
			// Passing null as the new queue makes CheckQueueForDevice delete the old Task Manager
			// queue and start a reconfigure; queue errors are only printed, and the device entry
			// is deleted either way.
			if(iQinCF!=null)
			{
				iModel.CheckQueueForDevice(cfsServer,iQinCF,null,null);
			}
			iQinCF = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		cfsServer.Delete(devPath);
		return(true);
	}

	public boolean CanRename()
	{
		if(iIsRoot)
		{
			return(false);
		}
		else
		{
			return(true);
		}
	}

	public boolean Rename(String inTo) throws Exception
	{
		if(iIsRoot)
		{
			return(false);
		}
		// An empty name is refused, and renaming to the current name succeeds with no server
		// writes.
		if(inTo.length()<=0) return(false);

		String oldName = (String)this.getUserObject();
		if(oldName.compareTo(inTo)==0)
		{
			return(true);
		}

		CFS_TProxy cfsServer = Finder.getConfigServer();

		// With a requested name, CalcNameForNew returns that name, or null if any existing
		// instance key equals it exactly.
		String name = iModel.CalcNameForNew(cfsServer,this.GetDeviceClass(),inTo);
		if(name==null)
		{
			throw new Exception(Loc.translate("cfsedt.message.NAMEINUSE",inTo));
		}
		this.setUserObject(inTo);
		String newDevPath = iModel.sDevInstKey + inTo;
		String oldDevPath = iModel.sDevInstKey + oldName;
		if (iTree == null)
		{
			String oldQinCF = iQinCF;
			// Loads from the old name, because the stored data is still under the old path at this
			// point.
			FetchTree(oldName, cfsServer);
		}
		else
		{
			// With a cached tree, the current panel edits are pulled into it first so that they
			// carry over to the new path.
			GetDefPanel().GUI2Tree(iTree);
		}
		iModel.SetDeviceName(inTo,this.GetConfigPlugIn(),iTree);
		// The old entry is deleted before the new branch is created and written; the panel is then
		// refreshed so it shows the renamed Rip/Config link and the "<name>Queue" value.
		cfsServer.Delete(oldDevPath);
		cfsServer.BranchAt(newDevPath);
		cfsServer.SetAt(newDevPath,iTree);
		GetDefPanel().Tree2GUI(iTree);

		return(true);
	}

	public Object CopyTo() throws Exception
	{
		if(iIsRoot)
		{
			return(null);
		}
		else
		{
			// Returns the node itself, not a copy, as clipboard data.
			return(this);
		}
	}

	public boolean PasteFrom(Object inData) throws Exception
	{
		if(iIsRoot)
		{
			return(false);
		}
		if(inData==null)
		{
			return(false);
		}
		if(!inData.getClass().equals(this.getClass()))
		{
			return(false);
		}

		// Accepts only data of exactly the same concrete class, and returns true without changing
		// any stored data.
		return(true);
	}

	public void RecallConfigPanel(JPanel inPanel)
	{
		CardLayout l = (CardLayout)inPanel.getLayout();
		if (iIsRoot)
		{
			l.show(inPanel,"R");
			return;
		}
		try
		{
			String devName = (String)this.getUserObject();
			String oldQinCF = iQinCF;
			// Always fetches again from the server, so the panel shows the stored config rather
			// than earlier unsaved edits.
			FetchTree(devName,Finder.getConfigServer());
			((CFS_TFripPanel)inPanel).getCurrentNode(this);
			((CFS_TFripPanel)inPanel).RecallMergeAlgos(GetMergeAlgos());
			((CFS_TFripPanel)inPanel).Tree2GUI(iTree);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Card "I" is shown even if loading failed, leaving whatever the panel held before.
			l.show(inPanel,"I");
		}
		return;
	}

	public String Consolidate() throws Exception
	{
		String toRet = null;
		if (iIsRoot)
		{
			return toRet;
		}
		CFS_TProxy cfsServer = Finder.getConfigServer();
		String devName = (String)this.getUserObject();
		String devPath = iModel.sDevInstKey + devName;
		if (iTree == null)
		{
			String oldQinCF = iQinCF;
			FetchTree(devName,cfsServer);
		}
		// GUI2Tree returns null when the tree changed and "tree.is.same" when it did not; any
		// other string goes back to the caller and nothing is written.
		toRet = GetDefPanel().GUI2Tree(iTree);
		if ((toRet == null) || toRet.equals("tree.is.same"))
		{
			if(toRet==null)
			{
				cfsServer.SetAt(devPath,this.iTree);
			}
			BG_TTree qTree = iTree.GetChild("Queue",'/');
			String username = (String)qTree.GetData();
			qTree = iTree.GetChild("QueueJobLimit",'/');
			BG_TUInt32 uQLimit = (BG_TUInt32)qTree.GetData();
			try
			{
				// Queue sync is skipped while the Dispatcher Type still holds the placeholder that
				// BuildDefTree sets; errors here are swallowed.
				String id = (String)cfsServer.Get("Devices/Instances/" + devName + "/Rip/Dispatcher/Type");
				if(!id.equals(Loc.translate("cfsfrip.message.unknownplsyn")))
				{
					iModel.CheckQueueForDevice(cfsServer,iQinCF,username,uQLimit);
				}
			}
			catch (Exception e)
			{
			}
			// Remembers the queue now in use so the next Consolidate or RemoveFromParent compares
			// against it.
			iQinCF = username;
			toRet = null;
		}

		return toRet;
	}

	protected void FetchTree(String inDevName,CFS_TProxy inCFSServer)
	{
		// tmp[0] is the stored tree or null; tmp[1] is the queue name, kept only if its Task
		// Manager entry could be read.
		Object[] tmp = iModel.FetchTree(inDevName,this.GetDeviceClass(),this.GetConfigPlugIn(),inCFSServer);
		iTree = (BG_TTree) tmp[0];
		iQinCF = (String) tmp[1];

		if(iTree==null)
		{
			// When no config is stored yet, a default tree is built and its name-based fields are
			// filled; otherwise the stored tree is made to match the template's structure.
			iTree = this.BuildDefTree();
			iModel.SetDeviceName(inDevName,this.GetConfigPlugIn(),iTree);
		}
		else
		{
			BG_TTree.ImposeStructure(this.GetDefTree(),this.iTree);
		}

	}

	public Hashtable GetMergeAlgos()
	{
		Hashtable result = null;
		try
		{
			if (!iIsRoot)
			{
				// Non-root nodes expect their parent to be a CFS_TFrip and use its table.
				CFS_TFrip plugin = (CFS_TFrip) this.getParent();
				if (plugin != null)
				{
					result = plugin.GetMergeAlgos();
				}
			}
			else
			{
				if (iMrgAlgos == null)
				{
					CFS_TProxy cfsServer = Finder.getConfigServer();
					BG_TTree tree;
					StringBuffer key = new StringBuffer(80);
					key.append("Devices/Classes/").append(this.GetDeviceClass()).append("/MergeParameters/Algorithms");
					tree = (BG_TTree) cfsServer.Get(key.toString());
					// If the server returns no tree, the cache stays null and the next call tries
					// the server again.
					if (tree != null)
					{
						String[] algos = tree.GetChildrenList();
						iMrgAlgos = new Hashtable(1 + algos.length);
						for(int idx = 0; idx < algos.length; idx++)
						{
							iMrgAlgos.put(tree.GetDataOfChild(algos[idx], '/'), algos[idx]);
						}
					}
				}
				result = iMrgAlgos;

			}
		}
		catch (Exception e)
		{
			// Any exception gives a one-entry fallback table for the default MDB algorithm; the
			// fallback is not cached.
			result = new Hashtable(1);
			result.put("com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme", "MDB");
		}
		return result;
	}
}
