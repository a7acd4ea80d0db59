/*
 * Tree node for image-downloader device instances in the config editor: the root node lists the
 * instances stored under Devices/Instances whose Class equals sIDTaskClass, and each child node
 * stands for one instance. Creating and renaming children write whole config trees back to the
 * config server through the node's model. The panel and the default tree are built on first
 * request and then cached, so the root and its callers share one panel. Consolidate broadcasts a
 * dispatcher event only when that panel's last GUI2Tree succeeded. The queue helpers read the
 * Queue and QueueJobLimit nodes of iTree, so iTree must be loaded before they are called.
 */
package com.ralletor.bg.core.proof.flexproof.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFrip;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;

public class CFS_TIDTask extends CFS_TFrip {
	/**
	 * Used as the Class property value when querying instances and passed to the model for default
	 * trees and new names.
	 */
	private final String sIDTaskClass   = "Image-DownLoader";
	private final String sIDTaskPlugIn  = "IDTaskPlugIn";
	private CFS_TProofPanel sPanel;
	private BG_TTree sDefTree;
	
	public String GetLicense() {
		return "flriphandler";
	}

	// Partially Abstract ---------------------------------------------------------------[]
	public CFS_TIDTask() {
		// Only the root passes true as the second argument; the child constructor passes its
		// instance name as caption and false.
		super( Loc.translate( "cfsfrip.caption.IDownloader" ), true );
		CFS_TDBG.TypeC( 2, this, "Constructor () called" );
		iIsRoot = true;
		iTree   = null;
		iQinCF  = null;
		sPanel  = null;
		sDefTree = null;
		iModel = new CFS_TProofModel();
		Recall();
	}

	
	// Partially Abstract ---------------------------------------------------------------[]
	CFS_TIDTask( String pClass ) {
		super( pClass, false );
		CFS_TDBG.TypeC( 2, this, "Constructor (" + pClass + ") called" );
		iIsRoot = false;
		iTree   = null;
		iQinCF  = null;
		sPanel  = null;
		sDefTree = null;
		iModel = new CFS_TProofModel();
		Recall();
	}

	
	// ----------------------------------------------------------------------------------
	public void BGFree() {
		// Both the panel and the model are released only if they exist; the panel exists only
		// after GetDefPanel ran.
		if ( sPanel != null ) {
			sPanel.BGFree();
		}
		if (iModel != null) {
			((CFS_TProofModel) iModel).BGFree();
		}
	}
	

	public String GetDeviceClass() {
		return sIDTaskClass;
	}

	// Abstract -------------------------------------------------------------------------[]
	public String GetConfigPlugIn() {
		return sIDTaskPlugIn;
	}

	// Partially Abstract ---------------------------------------------------------------[]
	public BG_TTree GetDefTree() {
		// Built once per node and cached, so every caller gets the same tree object and changes
		// made to it carry into later uses.
		if ( sDefTree == null ) {
			sDefTree = BuildDefTree();
		}
		return sDefTree;
	}

	// Partially Abstract ---------------------------------------------------------------[]
	public BG_TTree BuildDefTree() {
		return iModel.BuildDefTree(GetDeviceClass(),GetConfigPlugIn());
	}
	
	// Implementing selection sensitive ( and the other default ) panel -----------------[]
	public CFS_TFripPanel GetDefPanel() {

		// Created on first request; GetConfigPanel, CreateChild, Rename and Consolidate all use
		// this one instance.
		if ( sPanel == null ) {
			sPanel = new CFS_TProofPanel(
				CFS_TFripPanel.CreatePanelWithCenteredImage( "image_downloader" ),
				(CFS_TProofModel)iModel );
		}
		return sPanel;
	}

	// Abstract -------------------------------------------------------------------------[]
	public JPanel GetConfigPanel() {
		if ( sPanel == null ) {
			return GetDefPanel();
		}
		return sPanel;
	}

	// Abstract -------------------------------------------------------------------------[]
	public CFS_IPlugIn CreateChild() throws Exception {
		CFS_TDBG.TypeC( 2, this, "CreateChild" );
		// Only the root can create children; a child node returns null and touches nothing.
		if ( !iIsRoot ) return null;

		CFS_TProxy vConfigServer = Finder.getConfigServer();
		// The new child is inserted at the current child count, so it is appended after existing
		// instances.
		int idx = getChildCount();
		// A null name hint asks the model for a fresh name; Rename passes the requested name
		// instead.
		String vName = iModel.CalcNameForNew( vConfigServer, sIDTaskClass, null );
		CFS_TIDTask vChild = new CFS_TIDTask( vName );

		insert( vChild, idx );
		vName = (String)vChild.getUserObject();
		String key = "Devices/Instances/" + vName;
		// The model stamps the new name into the root's cached default tree, which then becomes
		// the stored config of the new instance.
		iModel.SetDeviceName(vName, GetConfigPlugIn(), GetDefTree() );
		// BranchAt is called on the key before SetAt stores the default tree there; afterwards the
		// shared panel's GUI2Tree flag is cleared, so Consolidate will not broadcast until the
		// panel is written back successfully.
		vConfigServer.BranchAt( key );
		// Store back in DataBase
		vConfigServer.SetAt( key, GetDefTree() );
		
		((CFS_TProofPanel)GetDefPanel()).setGUI2TreeOK(false);
		
		return vChild;
	}


	// Abstract -------------------------------------------------------------------------[]
	public void UpdateChildren() {
		CFS_TDBG.TypeC( 2, this, "UpdateChildren" );
		// Children are rebuilt from the config server each time; any earlier child nodes are
		// discarded.
		removeAllChildren();

		CFS_TProxy vConfigServer = Finder.getConfigServer();
		String vPropertyName = "Class";
		String vPropertyValue = sIDTaskClass;
		String vPath = "Devices/Instances/";

		// Names of the instances under the path whose Class property equals sIDTaskClass.
		String[] vNames = CFS_TUtl.Query1( vConfigServer, vPath, vPropertyName, vPropertyValue);
		
		// Sort the instance names
		TreeSet vSorted = new TreeSet();

		for ( int i = 0; i < vNames.length; i++ ) {
			vSorted.add( vNames[i] );				
		}
		
		int idx = 0;
		for ( Iterator iter = vSorted.iterator(); iter.hasNext(); ) {
			CFS_TIDTask vChild = new CFS_TIDTask( iter.next().toString() );
			insert(vChild,idx++);
		}			
	}

	// Abstract -------------------------------------------------------------------------[]
	public boolean Rename( String pNewName ) throws Exception {
		CFS_TDBG.TypeC( 2, this, "Rename:" + pNewName );
		// The root and an empty name are rejected with false; renaming to the current name returns
		// true without any server call.
		if ( iIsRoot ) return false;
		if ( pNewName.length() <= 0 ) return false;

		String vName = (String)getUserObject();
		if ( vName.compareTo(pNewName) == 0 ) return true;

		// Check availability of new name
		CFS_TProxy vConfigServer = Finder.getConfigServer();
		String vNewName = iModel.CalcNameForNew( vConfigServer, GetDeviceClass(), pNewName );
		// A null from the model means the requested name is already taken.
		if ( vNewName == null ) 
			throw new Exception( Loc.translate( "cfsedt.message.NAMEINUSE", pNewName ) );

		setUserObject( pNewName );

		String vNewBQKey = "Devices/Instances/" + pNewName;
		String vOldBQKey = "Devices/Instances/" + vName;
		// A node never loaded fetches its stored tree under the old name; a loaded one first
		// copies the panel's fields into iTree so unsaved edits move with the rename.
		if ( iTree == null ) {
			String vQinCF = iQinCF;
			FetchTree(vName, vConfigServer);
			CFS_TDBG.TypeC( 2, this, "Rename:set iQinCF from " + vQinCF + " to " + iQinCF );
		} else { // Override stored tree with data from GUI
			GetDefPanel().GUI2Tree( iTree );
		}

		iModel.SetDeviceName(pNewName, GetConfigPlugIn(), iTree );

				// The old key is deleted, the tree stored under the new key, and the panel
				// refreshed from the renamed tree.
				vConfigServer.Delete( vOldBQKey );
				vConfigServer.BranchAt( vNewBQKey );
				vConfigServer.SetAt( vNewBQKey, iTree );
				// Tree was modified, overwriting propagated tree with stored one
				GetDefPanel().Tree2GUI(iTree);

		return true;
	}

	
	// ----------------------------------------------------------------------------------
	protected void FetchTree( String pName, CFS_TProxy pConfigServer ) {
		// The model returns a pair: element 0 the stored tree, element 1 the value kept in iQinCF.
		Object[] vResult = iModel.FetchTree( pName, GetDeviceClass(), GetConfigPlugIn(), pConfigServer );
		iTree = (BG_TTree)vResult[0];
		iQinCF = (String)vResult[1];
		// With no stored tree a default one is built and named; a loaded tree has the default
		// structure imposed on it.
		if ( iTree == null ) {
			iTree = BuildDefTree();
			iModel.SetDeviceName( pName, GetConfigPlugIn(), iTree );
		} else {// Assure loaded tree has right definition ( option nodes, calling script ... )
			BG_TTree.ImposeStructure( GetDefTree(), iTree );
		}
	}

	// ----------------------------------------------------------------------------------
	@Override
	public String Consolidate() throws Exception {
		return Consolidate( false );
	}

	// ----------------------------------------------------------------------------------
	public String Consolidate( boolean fast ) throws Exception {
		// The superclass result is returned unchanged; the event below is only an extra step.
		String ret = super.Consolidate();
		CFS_TProofPanel panel = (CFS_TProofPanel)GetDefPanel();
		Hashtable properties=new Hashtable();
		EB_TSender eventSender = new EB_TSender();
		// A queue-settings change for this device, with a fixed port of 3000 and an empty
		// RipNodeName.
		properties.put("Type", "Dispatcher");
		properties.put("DeviceName", this.getUserObject());
		properties.put("DispatcherRunning", new Boolean(true));
    	properties.put("Action","QueueSettingsChange");
    	properties.put("DigiPortNumber", new Integer(3000));
		properties.put("RipNodeName", "");
		if (panel.GUI2TReeOK()) {
			eventSender.Broadcast(properties);
		  }
		return ret;
	}
	
	protected void addQueueToDbs(CFS_TProxy server) throws Exception {
		// Requires iTree to be loaded and to contain both Queue and QueueJobLimit; the caller
		// blocks until the model's returned thread ends.
		String queue = iTree.GetChild("Queue", '/').GetData().toString();
		BG_TUInt32 limit= (BG_TUInt32)iTree.GetChild("QueueJobLimit",'/').GetData();
		
		Thread thread = iModel.CheckQueueForDevice(server, iQinCF, queue, limit);
		if( thread != null ) thread.join();
	}
	
	protected void reconfigure() throws Exception {
		// Blocks until the reconfigure thread, if any, has finished.
		Thread thread = iModel.TMReconfigure();
		if( thread != null ) thread.join();
	}
	protected void removeQueueFromTaskManager(CFS_TProxy server) throws Exception {
		String queuePath = new String("Servers/TaskManager/Queues/");
		String queueName = iTree.GetChild("Queue", '/').GetData().toString();
		// Removes Servers/TaskManager/Queues/<queue name> from the given config server.
		server.Delete( queuePath + queueName );
	}

	protected boolean existQueue(TM_TProxy server) {
		String queueName = iTree.GetChild("Queue", '/').GetData().toString();
		try {
			BG_TList queues = server.GetQueues();
			// Compares each queue's string form with the name; any failure while listing is
			// printed and reported as absent.
			for(int i = 0; i < queues.size(); i++ ) {
				if( queues.elementAt(i).toString().equals(queueName) ) {
					return true;
				}
			}
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	protected BG_TTree getCurrentConfigs(String remoteServer){
		// Opens a separate proxy to the given server and reads this instance's Config subtree; any
		// exception yields null.
		String url = "Devices/Instances/" + this.getUserObject() + "/DownLoader/Config/Config/";
		CFS_TProxy server = null;
		try {
			server = new CFS_TProxy(remoteServer);
			return (BG_TTree) server.Get( url );
		} catch (Exception e){return null;}
	}
	
}
