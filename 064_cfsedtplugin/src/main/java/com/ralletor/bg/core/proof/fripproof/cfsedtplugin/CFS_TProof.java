package com.ralletor.bg.core.proof.fripproof.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFrip;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;

/**
 * The root node lists all instances of class "Proofer Output". Each child node stands for one
 * record under "Devices/Instances/<name>".
 */
public class CFS_TProof extends CFS_TFrip implements BG_IFreeable {

	private final String sProofClass = "Proofer Output";
	private final String sProofPlugIn = "FRipProofPlugIn";

	private CFS_TFripProofPanel sPanel;

	private BG_TTree sDefTree;

	// ***********************************************************************************
	/**
	 * Constructor of the root node.   
	 */
	// ***********************************************************************************
	public CFS_TProof() {
		super( Loc.translate("cfsfrip.caption.Proofer_Outputs"), true );
		CFS_TDBG.TypeC( 2, this, "Constructor () called");
		iIsRoot = true;
		iTree = null;
		iQinCF = null; // queue in CF is empty
		sPanel = null;

		sDefTree = null; // Every object (Master and child) has its own defTree.
		iModel = new CFS_TFripProofModel();
		Recall();
	}

	// ***********************************************************************************
	/**
	 * Constructor of a child with a name.   
	 * @param iName 
	 */
	// ***********************************************************************************
	CFS_TProof( String iName ) {
		super( iName, false);
		CFS_TDBG.TypeC( 2, this, "Constructor (" + iName + ") called");
		iIsRoot = false;
		iTree = null;
		iQinCF = null; // queue in CF is empty
		sPanel = null;
		sDefTree = null; 
		iModel = new CFS_TFripProofModel();
		Recall();
	}

	// ***********************************************************************************
	/**
	 * The BGFree method does remove all reference this Proof object has.
	 */
	// ***********************************************************************************
	@Override
	public void BGFree()
	{
		super.BGFree();
	}

	// ***********************************************************************************
	/**
	 * Returns the configuration class of this device. 
	 * @return
	 */
	// ***********************************************************************************
	public String GetDeviceClass() {
		return sProofClass;
	}

	// ***********************************************************************************
	/**
	 * This class remembers which plug-in is used. We have one there called "FRipProofPlugIn".
	 * @return
	 */
	// ***********************************************************************************
	public String GetConfigPlugIn() {
		return sProofPlugIn;
	}

	// ***********************************************************************************
	/**
	 * Returns the default tree where while or incomplete tree are completed with.  
	 * @return
	 */
	// ***********************************************************************************
	public BG_TTree GetDefTree() {
		// The tree is built lazily and once per object, and later calls return the same instance.
		if( sDefTree == null) {
			sDefTree = BuildDefTree();
		}
		return sDefTree;
	}

	// ***********************************************************************************
	/**
	 * Return the configuration panel appropriate for this device. Here: FripProof Panel. 
	 * There is no default panel, we build one if the panel must be shown, and the current
	 * panel is null.
	 * @return
	 */
	// ***********************************************************************************
	public JPanel GetConfigPanel() {
		// The panel is created on first request through GetDefPanel, so one node keeps a single
		// panel.
		if( sPanel == null ) {
			return GetDefPanel();
		} else {
			return sPanel;
		}
	}

	// ***********************************************************************************
	/**
	 * Builds and returns a default tree in which configuration data is added.  
	 * @return
	 */
	// ***********************************************************************************
	public BG_TTree BuildDefTree()
	{
		BG_TTree z_Tree;

		z_Tree = new BG_TTree(5);

		z_Tree = iModel.BuildDefTree( GetDeviceClass(), GetConfigPlugIn() );

		// These settings override the model's defaults for the merge parameters. Margin and gap
		// start at 0.
		z_Tree.GetChild("MergeParameters/Algorithm", 47).SetData( "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
		z_Tree.GetChild("MergeParameters/Margin", 47).SetData( new BG_TUInt32( 0L));
		z_Tree.GetChild("MergeParameters/Gap", 47).SetData( new BG_TUInt32( 0L));


		return z_Tree;
	}

	// ***********************************************************************************
	/**
	 * Returns the default configuration panel of the appropriate type while it can be 
	 * used to display and configure the current device.
	 */
	// ***********************************************************************************
	public CFS_TFripPanel GetDefPanel()
	{
		if( sPanel == null) {

			// Construct a panel with a centered image 
			JPanel z_CenteredImage = CFS_TFripPanel.CreatePanelWithCenteredImage("Proofer_Output");
			// The cast holds because both constructors assign a CFS_TFripProofModel to iModel.
			sPanel = new CFS_TFripProofPanel( z_CenteredImage, (CFS_TFripProofModel) iModel );
		};
		return sPanel;
	}

	// ***********************************************************************************
	/**
	 * Create a new child with an appropriate default tree and a complaint default name defined 
	 * by the CFS_Model. The child is appended after the last one.
	 */
	// ***********************************************************************************
	public CFS_IPlugIn CreateChild() throws Exception {
		CFS_TDBG.TypeC( 2, this, "CreateChild");

		// Only the root may create children, so a child node returns null.
		if ( iIsRoot == false ) {
			return null;
		}

		// We will add Proof child
		CFS_TProxy z_Conf = Finder.getConfigServer();
		// The count is read before the insert, so the new child goes after the last one.
		int z_ChildCount = this.getChildCount();

		// Create new Proof name: WhereFrom is not used
		String z_Name = iModel.CalcNameForNew( z_Conf, sProofClass, null );

		// Create Proof device, add it to the same position of the tree
		CFS_TProof z_ChildProof = new CFS_TProof( z_Name );
		this.insert( z_ChildProof, z_ChildCount );

		// Define the record name 
		String z_InstName = (String)z_ChildProof.getUserObject(); // other or new name
		String z_RecName = "Devices/Instances/" + z_InstName;

		// Set the name in the model and create initial record
		iModel.SetDeviceName( z_InstName, GetConfigPlugIn(), GetDefTree() );
		// The record branch is created first and then filled with the default tree.
		z_Conf.BranchAt( z_RecName );
		z_Conf.SetAt( z_RecName, GetDefTree() );

		return z_ChildProof;
	}

	// ***********************************************************************************
	/**
	 * Method to update the list of child trees while doing a rescan for newly added or deleted 
	 * trees.
	 */
	// ***********************************************************************************
	public void UpdateChildren() {
		CFS_TDBG.TypeC( 2, this, "UpdateChildren");
		// The list is rebuilt from scratch. Existing child nodes, with any fetched tree or panel,
		// are discarded.
		this.removeAllChildren();

		CFS_TProxy z_Conf = Finder.getConfigServer();

		// Get the Proof children in the system
		String z_PathToSearch = "Devices/Instances/";
		String z_Selected[] = CFS_TUtl.Query1(z_Conf, z_PathToSearch, "Class", sProofClass );

		// Sort the resulting children
		TreeSet z_Childs = new TreeSet();
		for ( int i = 0; i < z_Selected.length; i++) {
			z_Childs.add( z_Selected[ i]);

		}

		// Insert all children in the rightly sorted order.
		Iterator z_Iter = z_Childs.iterator();
		int i = 0;
		while ( z_Iter.hasNext()) {
			CFS_TProof z_Child = new CFS_TProof( z_Iter.next().toString());
			this.insert( z_Child, i++);
		}
	}

	// ***********************************************************************************
	/**
	 * Method to consolidate all modifications made on a child tree while checking them 
	 * for consistency. The tree node must be chosen in the treeview already, means this 
	 * node is the currently selected one.
	 * If a non-null string is returned, this string explains the problem.
	 */
	// ***********************************************************************************
	public String Consolidate() throws Exception {
		CFS_TDBG.TypeC( 2, this, "Consolidate");

		// The root has no record of its own, so null is returned, meaning no problem.
		if (iIsRoot == true) {
			return null;
		} else { // for child devices

			try {
				CFS_TProxy z_Conf = Finder.getConfigServer();
				String z_DevName = (String)this.getUserObject();// instance name
				String z_DevRec = "Devices/Instances/" + z_DevName;

				// Check first if a fetch is needed
				if ( iTree == null) {
					String saveQueue = iQinCF; // for debug: see message
					FetchTree( z_DevName, z_Conf ); // Here iTree is filled
					CFS_TDBG.TypeC( 2, this, "Consolidate:set iQinCF from " + saveQueue + " to " + iQinCF );
				}

					// Use the interface of this panel. Return iTree with the data from GUI
					String z_ErrMsg =  ((CFS_TFripProofPanel) GetDefPanel()).GUI2Tree( iTree );

					// Store the created or modified tree
					z_Conf.SetAt( z_DevRec, iTree );

					// Update the queue
					if ( z_ErrMsg == null) {
						// The queue check runs only when the GUI reported no problem, but the tree
						// was stored either way. The check receives the previous queue (iQinCF)
						// and the new one, and only afterwards does iQinCF follow the new value.
						BG_TTree z_ChildTree = iTree.GetChild("Queue", 47);// Create if not exists
						String z_Queue = (String)z_ChildTree.GetData();
						BG_TTree z_ChildJobLimit = iTree.GetChild("QueueJobLimit", 47);// Create if not exists
						// Throws ClassCastException unless the QueueJobLimit data is a BG_TUInt32.
						BG_TUInt32 z_QueueJobLimit = (BG_TUInt32)z_ChildJobLimit.GetData();
						iModel.CheckQueueForDevice( z_Conf, iQinCF, z_Queue,z_QueueJobLimit );
						iQinCF = z_Queue;
					}
				

				return z_ErrMsg;
			} catch ( Exception eHandle) {
				// The exception is printed and rethrown unchanged, so the caller still sees the
				// failure.
				eHandle.printStackTrace();
				throw eHandle;
			}
		}	
	}
}// end CFS_TProof
