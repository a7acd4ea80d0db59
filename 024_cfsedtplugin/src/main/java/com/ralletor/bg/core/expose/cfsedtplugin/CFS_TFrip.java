package com.ralletor.bg.core.expose.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TTreeModel;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.CardLayout;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <p>Description:
 * Base class for rip nodes in the ConfigServerEditor</p>
 */
public abstract class CFS_TFrip extends DefaultMutableTreeNode implements CFS_IPlugIn, BG_IFreeable
{
	/**
	 * Registers the "cfsfrip" localisation database once, when the class loads. A failure is only
	 * printed, so the class still loads.
	 */
	static
	{
		try
		{
			Loc.addDatabase("cfsfrip");
			}
		catch(Exception e)
		{e.printStackTrace();}
	}
	/**
	 * Root nodes hold the device list. Child nodes are single rip devices. The CHILD-only methods
	 * return false or null on a root.
	 */
	protected boolean iIsRoot;
	/**
	 * Config tree of this device as last fetched or edited. Null means not loaded yet; Rename and
	 * Consolidate fetch it first.
	 */
	protected BG_TTree iTree;
	/**
	 * Queue name as last seen in the config server. The next queue check compares against it to
	 * detect a queue rename and drop the old queue.
	 */
	protected String iQinCF;
	// cached mergealgo's (ROOT ONLY)
	private Hashtable iMrgAlgos;
	/**
	 * Set by the first two constructors. The Object constructor leaves it null.
	 */
	protected CFS_TFripModel iModel;

	/**
	 * uses the given frip model
	 */
	public CFS_TFrip(String aStr, boolean aCanHaveChildren, CFS_TFripModel aModel)
	{
		super(aStr, aCanHaveChildren);
		iModel = aModel;
		}

	/**
	 * makes its own frip model
	 */
	public CFS_TFrip(String aStr, boolean aCanHaveChildren)
	{
		super(aStr, aCanHaveChildren);
		iModel = new CFS_TFripModel();
		}

	/**
	 * returns a string describing the device class
	 */
	public abstract String GetDeviceClass();

	/**
	 * returns the plugin
	 */
	public abstract String GetConfigPlugIn();

	/**
	 * returns the default tree describing the static branch
	 */
	public abstract BG_TTree GetDefTree();

	/**
	 * returns the tree as it looks when a rip is added for the first time
	 */
	public abstract BG_TTree BuildDefTree();

	/**
	 * returns the panel to show the default rip config
	 */
	public abstract CFS_TFripPanel GetDefPanel();

		// Methods from CFS_IPlugIn /////////////////////////////////////////////

	/** return true <-> this object is a root object, can be called on every CFS_IPlugIn */
	public boolean isRoot()
	{return iIsRoot;}

	/** refreshes the child nodes of this object */
	public abstract void UpdateChildren();

	/**
	 * retrieve a description of the required license
	 */
	public String GetLicense()
	{return null;}

	/**
	 * constructs a frip without a model
	 */
	public CFS_TFrip(Object aStr, boolean aCanHaveChildren)
	{super(aStr, aCanHaveChildren);}

	/**
	 * returns the panel to show the default rip config
	 */
	public JPanel GetConfigPanel()
	{return GetDefPanel();}

	/**
	 * can be called on ROOT objects only, returns the Config Server Edit Tree model
	 */
	public CFS_TTreeModel GetTreeModel()
	{return CFS_TTreeModel.GetCFS_TTreeModel();}

	/**
	 * Reset the object
	 *
	 */
	public void Recall()
	{
		CFS_TDBG.TypeC(2, this, "Recall");
		// Only a root rebuilds its children and tells the tree model, so the JTree redraws the
		// whole subtree.
		if(iIsRoot)
		{
			UpdateChildren();
			// notify gui
			GetTreeModel().nodeStructureChanged(this);
			}
		}

	/** free all stuff */
	public void BGFree()
	{iModel.BGFree();}

	/**
	 * can be called on ROOT objects only, Creates a new frip device
	 */
	public abstract CFS_IPlugIn CreateChild()throws Exception;

	/**
	 * can be called on CHILD objects only, cleanly removes the frip device from the tree
	 */
	public boolean RemoveFromParent()throws Exception
	{
		CFS_TDBG.TypeC(2, this, "RemoveFromParent");
		if(iIsRoot)
		{return false;}
		// Drops the cached tree before the node is detached.
		iTree = null;
		removeFromParent();
		// cleanup config server
		String aTmp = (String) this.getUserObject();
		String aDevInstKey = iModel.sDevInstKey + aTmp;
		CFS_TProxy aConfigServer = Finder.getConfigServer();
		try
		{
			CFS_TDBG.TypeC(2, this, "RemoveFromParent:iQinCF " + iQinCF);
			// A null new queue makes CheckQueueForDevice delete the old queue and start a task
			// manager reconfigure. Failures are ignored so the device key below is still deleted.
			if(iQinCF != null)
			{iModel.CheckQueueForDevice(aConfigServer, iQinCF, null, null);}
			iQinCF = null;
			}
		catch(Exception ex2)
		{}
		// Removes the whole instance branch, for example "Devices/Instances/" + "Rip1".
		aConfigServer.Delete(aDevInstKey);
		return true;
		}

	/**
	 * can be called on CHILD objects only, renames the frip device and moves its
	 * configuration to the key of the new name
	 */
	public boolean Rename(String aName)throws Exception
	{
		CFS_TDBG.TypeC(2, this, "Rename:" + aName);
		// Roots and empty names are refused. A null name throws NullPointerException.
		if(iIsRoot || aName.length() <= 0)
		{return false;}

		String aOldName = (String) getUserObject();
		// Same name: there is nothing to move.
		if(aOldName.compareTo(aName) == 0)
		{return true;}

		CFS_TProxy aConfigServer = Finder.getConfigServer();
		// check if 'aName' is ... unique
		if(iModel.CalcNameForNew(aConfigServer, GetDeviceClass(), aName) == null)
		{throw new Exception(Loc.translate("cfsedt.message.NAMEINUSE", aName));}
		// copy old tree to new branch and remove old
		this.setUserObject(aName);
		String aNewDevKey = iModel.sDevInstKey + aName;
		String aOldDevKey = iModel.sDevInstKey + aOldName;
		// The user object already holds the new name, so the old name is passed explicitly to load
		// the stored tree. If edits are pending, the panel values go into the tree first so they
		// move with it.
		if(iTree == null)
		{
			// nothing modified , rename only
			String aSave = iQinCF;
			FetchTree(aOldName, aConfigServer);
			CFS_TDBG.TypeC(2, this, "Rename:set iQinCF from " + aSave + " to " + iQinCF);
			}
		else
		{GetDefPanel().GUI2Tree(iTree);}
		// change name in config server
		iModel.SetDeviceName(aName, GetConfigPlugIn(), iTree);
		// Order matters. SetDeviceName has already pointed Rip/Config and Queue ("<name>Queue") at
		// the new name. The old key is deleted, the new branch created, then the tree written.
		aConfigServer.Delete(aOldDevKey);
		aConfigServer.BranchAt(aNewDevKey);
		aConfigServer.SetAt(aNewDevKey, iTree);
		// Refreshes the panel, because the link and queue values in the tree changed.
		GetDefPanel().Tree2GUI(iTree);
		return true;
		}

	/**
	 * can be called on CHILD objects only, returns this object to paste
	 */
	public Object CopyTo()throws Exception
	{
		CFS_TDBG.TypeC(2, this, "CopyTo");
		if(iIsRoot)
		{return null;}
		// The node itself is the clipboard object; nothing is copied.
		return this;
		}

	/**
	 * can be called on CHILD objects only, accepts aObj only if it is of the same class
	 */
	public boolean PasteFrom(Object aObj)throws Exception
	{
		if(iIsRoot)
		{return false;}
		if(aObj == null)
		{return false;}
		CFS_TDBG.TypeC(2, this, "PasteFrom:" + aObj);
		// Needs the exact same class; subclasses are rejected. Accepting changes no data.
		if(!aObj.getClass().equals(this.getClass()))
		{return false;}
		return true;
		}

	/**
	 * Load frip specific panel
	 *
	 * @param aPanel JPanel
	 */
	public void RecallConfigPanel(JPanel aPanel)
	{
		CFS_TDBG.TypeC(2, this, "RecallConfigPanel:" + this.getUserObject());
		// The panel must use a CardLayout with cards "R" and "I". For a child node it must also be
		// a CFS_TFripPanel.
		CardLayout aLayout = (CardLayout) aPanel.getLayout();
		if(iIsRoot)
		{aLayout.show(aPanel, "R");} // show toplevel data panel
		
		else
		{
			try
			{
				String aTmp = (String) this.getUserObject();
				String aSave = iQinCF;
				// Always re-reads from the config server, replacing any cached iTree, so the panel
				// shows the stored state.
				FetchTree(aTmp, Finder.getConfigServer());
				CFS_TDBG.TypeC(2, this, "RecallConfigPanel:set iQinCF from " + aSave + " to " + iQinCF);
				((CFS_TFripPanel) aPanel).getCurrentNode(this);
				((CFS_TFripPanel) aPanel).RecallMergeAlgos(GetMergeAlgos());
				((CFS_TFripPanel) aPanel).Tree2GUI(iTree);
				}
			catch(Exception ex)
			{ex.printStackTrace();}
			finally
			{aLayout.show(aPanel, "I");} // show instance data panel
			}
		}

	/**
	 * writes the panel data into the config server and updates the queue of the device
	 */
	public String Consolidate()throws Exception
	{
		CFS_TDBG.TypeC(2, this, "Consolidate");
		String result = null;
		if(iIsRoot)
		{return result;}
		try
		{
			CFS_TProxy aConfigServer = Finder.getConfigServer();
			String aTmp = (String) this.getUserObject();
			String aDevInstKey = iModel.sDevInstKey + aTmp;
			// retrieve the data
			if(iTree == null)
			{
				String aSave = iQinCF;
				FetchTree(aTmp, aConfigServer);
				CFS_TDBG.TypeC(2, this, "Consolidate:set iQinCF from " + aSave + " to " + iQinCF);
				}
			// fill the data into the structure, if changed
			result = GetDefPanel().GUI2Tree(iTree);
			if(result == null || result.equals("tree.is.same"))
			{
				// set data into config server
				if(result == null)
				{aConfigServer.SetAt(aDevInstKey, iTree);}
				// Read even when nothing changed, so the task manager queue is checked on every
				// consolidate.
				String aQin = (String) iTree.GetChild("Queue", 47).GetData();
				BG_TUInt32 aQinLimit = (BG_TUInt32) iTree.GetChild("QueueJobLimit", 47).GetData();
				try
				{
					// No queue work while the dispatcher type still equals the default placeholder
					// from BuildDefTree. A failed lookup also skips it.
					String aAlgo = (String) aConfigServer.Get(iModel.sDevInstKey + aTmp + "/Rip/Dispatcher/Type");
					if(!aAlgo.equals(Loc.translate("cfsfrip.message.unknownplsyn")))
					{iModel.CheckQueueForDevice(aConfigServer, iQinCF, aQin, aQinLimit);}
					}
				catch(Exception ex1)
				{}
				// Stored even when the check was skipped, so the next consolidate compares against
				// this name.
				iQinCF = aQin;
				}
			else
			{return result;}
			}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
			}
		return null;
		}

			// End of methods from CFS_IPlugIn //////////////////////////////////////

	/**
	 * Fetches the (static) part of the configuration tree of the rip
	 */
	protected void FetchTree(String aRipName, CFS_TProxy aConfigServer)
	{
		// fetch a tree belonging to the device instance
		Object[] aTmp = iModel.FetchTree(aRipName, GetDeviceClass(), GetConfigPlugIn(), aConfigServer);
		// Element 0 is the stored tree, element 1 the queue name. The queue name is null when that
		// queue key cannot be read.
		iTree = (BG_TTree) aTmp[0];
		iQinCF = (String) aTmp[1];
		// No stored tree: build the default and name it, without writing anything to the server
		// here. Otherwise the stored tree is aligned with GetDefTree through ImposeStructure.
		if(iTree == null)
		{
			iTree = BuildDefTree();
			// add the name for readabillity and such
			iModel.SetDeviceName(aRipName, GetConfigPlugIn(), iTree);
			}
		else
		{BG_TTree.ImposeStructure(GetDefTree(), iTree);}
		}

	/**
	 * Returns a hashtable with mappings classname -> name of all mergealgos known
	 */
	public Hashtable GetMergeAlgos()
	{
		// algorithms are cached in the root
		// it is not guaranteed that this will be the lowest level resembling a rip
		// childs stores their algos in parents
		Hashtable result = null;
		try
		{
			// A child asks its parent, so the cache lives in the root. A parent that is not a
			// CFS_TFrip lands in the fallback below; no parent gives null.
			if(!iIsRoot)
			{
				CFS_TFrip aFrip = (CFS_TFrip) this.getParent();
				if(aFrip != null)
				{result = aFrip.GetMergeAlgos();}
				}
			else
			{
				// Filled once. If the algorithms key holds no tree, the cache stays null and the
				// next call asks again.
				if(iMrgAlgos == null)
				{
					CFS_TProxy aCommSv = Finder.getConfigServer();
					StringBuffer aSb = new StringBuffer(80);
					aSb.append("Devices/Classes/");
					aSb.append(this.GetDeviceClass());
					aSb.append("/MergeParameters/Algorithms");
					BG_TTree aTree = (BG_TTree) aCommSv.Get(aSb.toString());
					if(aTree != null)
					{
						String[] aBranch = aTree.GetChildrenList();
						// save in cache
						iMrgAlgos = new Hashtable(1 + aBranch.length);
						for(int i = 0; i < aBranch.length; i++)
						{iMrgAlgos.put(aTree.GetDataOfChild(aBranch[i], 47),
							aBranch[i]);}
						}
					}
				result = iMrgAlgos;
				}
			}
		catch(Throwable ex)
		{
			// Any failure gives a one-entry table with the MDB algorithm. It is not cached.
			result = new Hashtable(1);
			result.put("com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme", "MDB");
			}
		return result;
		}
	}
