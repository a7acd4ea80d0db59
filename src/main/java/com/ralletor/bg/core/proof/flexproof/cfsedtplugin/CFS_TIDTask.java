/*
 * Plugs an image-downloader device type into the configuration editor tree. The root node lists
 * and creates device instances, and each non-root node edits one instance stored under
 * Devices/Instances/<name> on the config server. Each node keeps a lazily built default tree and a
 * lazily built proof panel. The settings tree (iTree) is loaded by FetchTree and moved between
 * panel and tree by Tree2GUI and GUI2Tree before Rename writes it back. Consolidate broadcasts a
 * queue-settings change only when the panel's last GUI2Tree passed its checks, and the queue
 * helpers need iTree loaded first.
 */
package com.ralletor.bg.core.proof.flexproof.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFrip;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;

import java.util.Hashtable;

import javax.swing.JPanel;

public class CFS_TIDTask extends CFS_TFrip
{

	private static final long serialVersionUID = 1L;
	/**
	 * Class value that UpdateChildren queries for and CreateChild and Rename pass to the model
	 * when picking names.
	 */
	private final String sIDTaskClass = "Image-DownLoader";

	private final String sIDTaskPlugIn = "IDTaskPlugIn";

	private CFS_TProofPanel sPanel;

	private BG_TTree sDefTree;


	/**
	 * Creates the root node, the only kind that can create children; its caption comes from the
	 * localized resource.
	 */
	public CFS_TIDTask()
	{
		this(Loc.translate("cfsfrip.caption.IDownloader"), true);
		CFS_TDBG.TypeC(2, this, "Constructor () called");
	}

	/**
	 * Creates a non-root instance node labelled with the device name; only these nodes can be
	 * renamed.
	 */
	public CFS_TIDTask(String iName)
	{
		this(iName, false);
		CFS_TDBG.TypeC(2, this, "Constructor (" + iName + ") called");
	}

	CFS_TIDTask(String iName, boolean iRoot)
	{
		super(iName, iRoot);
		iIsRoot = iRoot;
		iTree = null;
		iQinCF = null;
		sPanel = null;
		sDefTree = null;
		iModel = new CFS_TProofModel();
	}

	public String GetLicense()
	{
		return "flriphandler_EOL";
	}
	
	public void BGFree() {
		if( sPanel != null ) {
			sPanel.BGFree();
		}
		if( iModel != null ) {
			((CFS_TProofModel) iModel).BGFree();
		}
	}

	public String GetDeviceClass()
	{
		return sIDTaskClass;
	}

	public String GetConfigPlugIn()
	{
		return sIDTaskPlugIn;
	}

	/**
	 * Builds the default tree once per node and returns the same cached object afterwards, so
	 * changes written into it stay for later calls.
	 */
	public BG_TTree GetDefTree()
	{
		if ( sDefTree == null )
		{
			sDefTree = BuildDefTree();
		}
		return sDefTree;
	}

	public BG_TTree BuildDefTree()
	{
		return iModel.BuildDefTree(GetDeviceClass(), GetConfigPlugIn());
	}

	/**
	 * Creates the panel on first use from a default info panel titled with this node's name and
	 * the shared model, then reuses it.
	 */
	public CFS_TFripPanel GetDefPanel()
	{
		if ( sPanel == null )
		{
			sPanel = new CFS_TProofPanel(CFS_TUtl
					.CreateDefaultInfoPanel((String) getUserObject()),
					(CFS_TProofModel) iModel);
		}
		return sPanel;
	}

	public JPanel GetConfigPanel()
	{
		return GetDefPanel();
	}

	public CFS_IPlugIn CreateChild() throws Exception
	{
		CFS_TDBG.TypeC(2, this, "CreateChild");

		// Only the root adds instances; a non-root node returns null and leaves the tree
		// unchanged.
		if ( iIsRoot == false )
		{
			return null;
		}

		String sBranch = null;
		CFS_IPlugIn iChild = null;
		CFS_TProxy cfs = Finder.getConfigServer();

		// Inserting at the current child count puts the new node last.
		int i = getChildCount();
		String sNewName = iModel.CalcNameForNew(cfs, sIDTaskClass, null);
		CFS_TIDTask iTask = new CFS_TIDTask(sNewName);
		insert(iTask, i);
		String sTaskName = (String) iTask.getUserObject();
		sBranch = "Devices/Instances/" + sTaskName;
		// Stamps the new name into the root's cached default tree before that tree is written to
		// the new branch, so the stored DownLoader/Config link and Queue name refer to the new
		// instance.
		iModel.SetDeviceName(sTaskName, GetConfigPlugIn(), GetDefTree());

		cfs.BranchAt(sBranch);
		cfs.SetAt(sBranch, GetDefTree());
		iChild = iTask;
		((CFS_TProofPanel) GetDefPanel()).setGUI2TreeOK(false);
		return iChild;
	}

	public void UpdateChildren()
	{
		CFS_TDBG.TypeC(2, this, "UpdateChildren");

		// Rebuilds the children from scratch, one non-root node per name that CFS_TUtl.Query1
		// returns for the Class key and the image-downloader class, in the returned order.
		removeAllChildren();
		CFS_TProxy cfs = Finder.getConfigServer();
		String[] sList = CFS_TUtl.Query1(cfs, "Devices/Instances/", "Class", sIDTaskClass);

		for (int i = 0; i < sList.length; i++)
		{
			insert(new CFS_TIDTask(sList[i]), i);
		}
	}

	public boolean Rename(String iName) throws Exception
	{

		CFS_TDBG.TypeC(2, this, "Rename:" + iName);
		// Root nodes and empty names are refused with false; renaming to the current name returns
		// true without touching the server.
		if ( iIsRoot )
		{
			return false;
		}
		if ( iName.length() <= 0 )
		{
			return false;
		}

		String sOldName = (String) getUserObject();

		if ( sOldName.compareTo(iName) == 0 )
		{
			return true;
		}

		CFS_TProxy cfs = Finder.getConfigServer();

		// A null name from the model is treated as a clash and aborts before any state changes.
		if ( iModel.CalcNameForNew(cfs, GetDeviceClass(), iName) == null )
			throw new Exception(Loc.translate("cfsedt.message.NAMEINUSE", iName));

		// The label changes before the tree is loaded, so FetchTree below must be given the old
		// name to find the stored branch.
		setUserObject(iName);

		String sNewBranch = "Devices/Instances/" + iName;
		String sOldBranch = "Devices/Instances/" + sOldName;

		// Without a loaded tree the settings are read from the old branch; otherwise the panel's
		// current edits are copied into the tree so they survive the move.
		if ( iTree == null )
		{
			String sOldQinCF = iQinCF;
			FetchTree(sOldName, cfs);
			CFS_TDBG.TypeC(2, this, "Rename:" + "set iQinCF from " + sOldQinCF + " to " + iQinCF);
		}
		else
		{

			GetDefPanel().GUI2Tree(iTree);
		}

		// Stamps the new name into the tree, deletes the old branch, then creates and fills the
		// new one and refreshes the panel from the tree.
		iModel.SetDeviceName(iName, GetConfigPlugIn(), iTree);
		cfs.Delete(sOldBranch);
		cfs.BranchAt(sNewBranch);
		cfs.SetAt(sNewBranch, iTree);
		GetDefPanel().Tree2GUI(iTree);
		return true;
	}

	/**
	 * Takes iTree and iQinCF from the model's two-element result; when no stored tree exists a
	 * fresh default tree stamped with the device name is used, otherwise the stored tree goes
	 * through BG_TTree.ImposeStructure with the default tree.
	 */
	protected void FetchTree(String iDevName, CFS_TProxy cfs)
	{
		Object obj[] = iModel.FetchTree(iDevName, GetDeviceClass(), GetConfigPlugIn(), cfs);
		iTree = (BG_TTree) obj[0];
		iQinCF = (String) obj[1];

		if ( iTree == null )
		{
			iTree = BuildDefTree();
			iModel.SetDeviceName(iDevName, GetConfigPlugIn(), iTree);

		}
		else
		{
			BG_TTree.ImposeStructure(GetDefTree(), iTree);

		}
	}
	
	@Override
	public String Consolidate() throws Exception
	{
		return Consolidate( false );
	}

	/**
	 * Runs the base consolidation and returns its message; when the panel's last GUI2Tree passed,
	 * it also broadcasts a Dispatcher QueueSettingsChange event for this device through
	 * BG_TEBListener.
	 */
	public String Consolidate(boolean iabort) throws Exception
	{
		String errmsg = super.Consolidate();
		if (((CFS_TProofPanel)this.GetDefPanel()).GUI2TReeOK()) {

			Hashtable<String, Object> htable = new Hashtable<String, Object>();
			htable.put("Type", "Dispatcher");
			htable.put("DeviceName", this.getUserObject());
			htable.put("DispatcherRunning", true);
			htable.put("Action", "QueueSettingsChange");
			htable.put("DigiPortNumber", 3000);
			htable.put("RipNodeName", "");
			
			BG_TEBListener.GetInstance().Broadcast(htable);
		}
		return errmsg;
	}
	
	/**
	 * Reads the queue name and job limit from iTree, which must already be loaded, and joins any
	 * thread the model returns so the check has finished before returning.
	 */
	protected void addQueueToDbs( CFS_TProxy aProxy ) throws Exception
	{
		String queueName = iTree.GetChild("Queue", 47).GetData().toString();
		// The cast holds for trees built by BuildDefTree, which store QueueJobLimit as a
		// BG_TUInt32.
		BG_TUInt32 queueJobLimit = (BG_TUInt32)iTree.GetChild("QueueJobLimit", 47).GetData();
		Thread t =  iModel.CheckQueueForDevice(aProxy, iQinCF, queueName, queueJobLimit);
		if (t != null)
			t.join();
	}

	/**
	 * Blocks until the model's reconfigure thread, if one is returned, has ended.
	 */
	protected void reconfigure() throws Exception
	{
		Thread t1 = iModel.TMReconfigure();
		if (t1 != null)
			t1.join();
	}

	/**
	 * Deletes the entry under Servers/TaskManager/Queues/ named by iTree's Queue value.
	 */
	protected void removeQueueFromTaskManager( CFS_TProxy aProxy ) throws Exception
	{
		String queueName = new String("Servers/TaskManager/Queues/") + iTree.GetChild("Queue", 47).GetData().toString();
		aProxy.Delete( queueName );
	}

	/**
	 * Linear scan comparing each task manager queue's text with iTree's Queue value; any exception
	 * while fetching or scanning yields false.
	 */
	protected boolean existQueue(TM_TProxy tmproxy )
	{

		String queueName = iTree.GetChild("Queue", 47).GetData().toString();
		try
		{
			boolean exist = false;
			BG_TList queues = tmproxy.GetQueues();

			for ( int i=0; i<queues.size(); ++i )
			{

				if ( queues.elementAt(i).toString().equals(queueName) )
				{
					exist = true;
					break;
				}
			}

			return exist;
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
			return false;
		}
	}

	/**
	 * Opens a proxy on the named server and reads this device's DownLoader/Config/Config branch;
	 * any exception, including a failed cast, gives null.
	 */
	protected BG_TTree getCurrentConfigs( String servername )
	{
		try
		{
			CFS_TProxy cfs = new CFS_TProxy(servername);

			return (BG_TTree)cfs.Get("Devices/Instances/" + String.valueOf(this.getUserObject()) + "/DownLoader/Config/Config/");
		}
		catch ( Exception e )
		{
			return null;
		}
	}
}
