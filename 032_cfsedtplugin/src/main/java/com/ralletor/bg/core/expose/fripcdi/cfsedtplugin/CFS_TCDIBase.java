/*
 * Manages a configuration-tree node for one CDI device class, where the root node stands for the
 * class and its children stand for device instances stored in the config server under
 * Devices/Instances. BuildDefTree starts from the model's default tree for the class and plug-in,
 * then overrides the merge defaults and adds a CDI subtree. CreateChild, which does nothing on a
 * non-root node, names and inserts a new child, then reserves and fills its config path.
 * UpdateChildren rebuilds the children from the server, while subclasses supply the class name,
 * panel, default tree and child type.
 */
package com.ralletor.bg.core.expose.fripcdi.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFrip;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;

import java.util.Iterator;
import java.util.TreeSet;

public abstract class CFS_TCDIBase extends CFS_TFrip {

	/**
	 * Plug-in name returned by GetConfigPlugIn and passed to BuildDefTree and SetDeviceName.
	 */
	private final String sCDIPlugIn = "CDIFlexRipPlugIn";
	private final String sMergeDefault =
			"com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";

	public CFS_TCDIBase(String theLabel, boolean theIsRoot) {
		super(theLabel, theIsRoot);
		CFS_TDBG.TypeC(2, this, "Constructor () called");
		iIsRoot = theIsRoot;
		iTree = null;
		iQinCF = null;
		Recall();		
	}
	

	public String GetConfigPlugIn() {
		return sCDIPlugIn;
	}
	
	public BG_TTree BuildDefTree() {
		BG_TTree img, def = new BG_TTree(6);
		def = iModel.BuildDefTree(GetDeviceClass(),GetConfigPlugIn());
		// Overrides the model defaults so that each new instance starts with this merge algorithm
		// and with a margin and gap of 0.
		img = def.GetChild("MergeParameters/Algorithm",47);
		img.SetData(sMergeDefault);
		img = def.GetChild("MergeParameters/Margin",47);
		img.SetData(new BG_TUInt32(0));
		img = def.GetChild("MergeParameters/Gap",47);
		img.SetData(new BG_TUInt32(0));
		// Adds the CDI subtree with a perimeter of 0.0 and a pixel clock of 360000; the panel
		// shows a clock of 0 as automatic.
		BG_TTree lCDI = new BG_TTree(2);
		lCDI.Add("Perimeter",new BG_TTree(new Double(0.0)));
		lCDI.Add("PixelClock",new BG_TTree(new Integer(360000)));
		def.Add("CDI",lCDI);
		return def;
	}

	public abstract CFS_TFripPanel GetDefPanel();
	public abstract BG_TTree GetDefTree();
	public abstract String GetDeviceClass();
	
	protected abstract CFS_TCDIBase CreateCDIChild(String name);
	public CFS_IPlugIn CreateChild() throws Exception{
		// Create a child node (device instance) and return the node
		// If it is not the root, don't do anything
		CFS_TDBG.TypeC(2, this, "CreateChild");
		if(!iIsRoot)
			return null;
		CFS_TCDIBase newChild;
		int Index;
		CFS_TProxy cq = Finder.getConfigServer();
		String userObject;
		String deviceClass = GetDeviceClass();
		// Add it right below the root
		Index = getChildCount();
		userObject = iModel.CalcNameForNew(cq,deviceClass,null);
		newChild = CreateCDIChild(userObject);
		insert(newChild, Index);

		userObject = (String) newChild.getUserObject();
		String root = "Devices/Instances/";
		String instancePath = root + userObject;
		iModel.SetDeviceName(userObject,GetConfigPlugIn(),GetDefTree());

		// subbranch the tree at the right position to save (reserve) this config
		cq.BranchAt(instancePath);
	
		cq.SetAt(instancePath, GetDefTree());

		return newChild;
	}
	
	public void UpdateChildren() {
		// Rebuild all children from the device instances in the config server
		CFS_TDBG.TypeC(2, this, "UpdateChildren");
		// Clearing first keeps repeated calls from duplicating children.
		removeAllChildren();
		
		CFS_TProxy cq = Finder.getConfigServer();
		String root = "Devices/Instances/";
		String[] devices = CFS_TUtl.Query1(cq,root,"Class",this.GetDeviceClass());

		// The TreeSet keeps the entries sorted
		TreeSet<String> instances = new TreeSet<String>();
		for (int i = 0; i<devices.length;i++)
			instances.add(devices[i]);
		
		// Insert the children
		Iterator<String> iter = instances.iterator();
		CFS_TCDIBase newChild;
		// The index grows by one per insert, so the nodes keep the sorted order.
		int Index = 0;
		while (iter.hasNext()) {
			newChild = CreateCDIChild(iter.next().toString());
			insert(newChild, Index);
			// Add to the index
			Index = Index + 1;
		}
	}
}
