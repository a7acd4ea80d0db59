/*
 * Tree node for screened file output devices in the configuration editor. The public constructor
 * builds a node holding four folders (DCS, TIFF, PDF, PS). Each folder lists the device instances
 * read from the config server, and each of its children is one instance. A node's device class and
 * config plugin come from substring matches on its own caption or its parent's. The same matching
 * decides which instances a folder loads and which class a new instance gets. The default settings
 * tree and the panel are built on first use and cached per node.
 */
package com.ralletor.bg.core.expose.frip_dcs.cfsedtplugin;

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
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class CFS_TFiledcs_s extends CFS_TFrip
{
	/**
	 * UpdateChildren matches these class names against the Class entry of each instance on the
	 * config server. PDF and PS use the same plugin name.
	 */
	private final String	sFiledcs_sClass		= "DCS-Output-Screened";
	private final String	sFiledcs_sPlugIn	= "FileDCS_FlexRipPlugIn";
	private final String	sFile_sClass			= "ScreenedOutput";
	private final String	sFile_sPlugIn			= "File_sFlexRipPlugIn";
	private final String	sFilepdf_sClass		= "PDF-Output-Screened";
	private final String	sFilepdf_sPlugIn	= "FileP_FlexRipPlugIn";
	private final String	sFileps_sClass		= "PS-Output-Screened";
	private final String	sFileps_sPlugIn		= "FileP_FlexRipPlugIn";

	private CFS_TFripPanel sPanel;								// The panel if created on this instance
	private BG_TTree	 sDefTree;								// The default tree if created for this class.

	public CFS_TFiledcs_s()
	{
		super(Loc.translate("cfsfrip.caption.File_s"), true);

		CFS_TDBG.TypeC(2, this, "Constructor () called");
		iIsRoot = true;
		iTree = null;
		iQinCF = null;

		// 4 folders
		CFS_TFiledcs_s Filedcs_sDir	 = new CFS_TFiledcs_s("DCS",  true);
		// Each folder is constructed while it still has no parent, so isRoot() holds inside its
		// Recall and its instances load at once. The inserts below then append the folders in DCS,
		// TIFF, PDF, PS order.
		CFS_TFiledcs_s Filepdf_sDir = new CFS_TFiledcs_s("TIFF",  true);
		CFS_TFiledcs_s Filepdf_sDir2 = new CFS_TFiledcs_s("PDF",  true);
		CFS_TFiledcs_s Fileps_sDir = new CFS_TFiledcs_s("PS",  true);

		insert(Filedcs_sDir,   getChildCount());
		insert(Filepdf_sDir,  getChildCount());
		insert(Filepdf_sDir2, getChildCount());
		insert(Fileps_sDir, getChildCount());

		sPanel	 = null;
		sDefTree = null;
	}

	CFS_TFiledcs_s(String aCaption, boolean aIsRoot)
	{
		super(aCaption, aIsRoot);

		CFS_TDBG.TypeC(2, this, "Constructor (" + aCaption + ") called");
		iIsRoot = true;
		iTree	= null;
		iQinCF	= null;

		Recall();
	}

	/**
	 * Instance node: iIsRoot is false, so CreateChild adds nothing under it. Its caption is the
	 * instance name on the config server.
	 */
	CFS_TFiledcs_s(String aCaption)
	{
		super(aCaption, false);

		CFS_TDBG.TypeC(2, this, "Constructor (" + aCaption + ") called");
		iIsRoot = false;
		iTree	= null;
		iQinCF	= null;

		Recall();
	}

	public void BGFree()
	{
		super.BGFree();
		if (sPanel != null) sPanel.BGFree();
	}

	public String GetDeviceClass()
	{
		// The panel is created first because every branch below toggles its optimize option.
		if (sPanel == null) GetDefPanel();
		// DCS is tested before PDF, and PDF before PS. A node whose own and parent captions
		// contain none of these, such as the TIFF folder and its instances, gets the screened
		// output class with optimize shown.
		if (
				getUserObject().toString().indexOf("DCS") !=-1 ||
				((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("DCS") !=-1
				) {
			sPanel.showOptimize(false);
			
			return sFiledcs_sClass;}
			else if (
					getUserObject().toString().indexOf("PDF") !=-1 ||
					((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("PDF") !=-1
					) {
				sPanel.showOptimize(false);
				return sFilepdf_sClass;}
			else if (
					getUserObject().toString().indexOf("PS") !=-1 ||
					((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("PS") !=-1
					) {
				sPanel.showOptimize(false);
				return sFileps_sClass; }
			else {
				sPanel.showOptimize(true);
				return sFile_sClass;}
	}

	public String GetConfigPlugIn()
	{
		// This uses the same matching and order as GetDeviceClass, so a node's class and plugin
		// are picked by the same branch.
		if (
				getUserObject().toString().indexOf("DCS") !=-1 ||
				((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("DCS") !=-1
				) {
			return sFiledcs_sPlugIn;}
		else if (
				getUserObject().toString().indexOf("PDF") !=-1 ||
				((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("PDF") !=-1
				){
			return sFilepdf_sPlugIn;}
		else if (
				getUserObject().toString().indexOf("PS") !=-1 ||
				((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("PS") !=-1
				){
			return sFileps_sPlugIn;}
		else {
			return sFile_sPlugIn;}

	}

	public BG_TTree GetDefTree()
	{
		// The cached tree is dropped by CreateChild, which makes the next call rebuild it.
		if (sDefTree == null) sDefTree = BuildDefTree();

		return sDefTree;
	}

	public BG_TTree BuildDefTree()
	{
		BG_TTree R;
		R = iModel.BuildDefTree(GetDeviceClass(), GetConfigPlugIn());

		R.GetChild("MergeParameters/Algorithm", 47).SetData("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
		R.GetChild("MergeParameters/Margin", 47).SetData(new BG_TUInt32(0L));
		R.GetChild("MergeParameters/Gap", 47).SetData(new BG_TUInt32(0L));
		return R;
	}

	public CFS_TFripPanel GetDefPanel()
	{
		// The panel starts with roll-fed off. Recall and CFS_TFile_sPanel.setKernelVersion turn it
		// on for TIFF.
		if (sPanel == null) sPanel = new CFS_TFile_sPanel(CFS_TFripPanel.CreatePanelWithCenteredImage("file_s"), false, iModel);
		return sPanel;
	}

	public JPanel GetConfigPanel()
	{
		if (sPanel == null) return GetDefPanel();
		return sPanel;
	}

	public CFS_IPlugIn CreateChild() throws Exception
	{
		CFS_TDBG.TypeC(2, this, "CreateChild");
		if (!iIsRoot) return null;

		// Clearing the cache makes GetDefTree below rebuild the default tree for this folder's
		// class instead of reusing an older one.
		sDefTree = null;

		CFS_TProxy CS		= Finder.getConfigServer();
		CFS_TFiledcs_s Child;
		String	InstName;
		int		index = getChildCount();

		// Only the node's own caption is tested here, and TIFF maps to the screened output class.
		// A node with none of these captions, such as the top node with its translated caption,
		// creates nothing and returns null.
		if (
				getUserObject().toString().indexOf("DCS") !=-1
				){
			InstName = iModel.CalcNameForNew(CS, sFiledcs_sClass, null);}
		else if (
				getUserObject().toString().indexOf("TIFF") !=-1 
				){
			InstName = iModel.CalcNameForNew(CS, sFile_sClass, null);}
		else if (
				getUserObject().toString().indexOf("PDF") !=-1
				){
			InstName = iModel.CalcNameForNew(CS, sFilepdf_sClass, null);}
		else if (
				getUserObject().toString().indexOf("PS") !=-1){
			InstName = iModel.CalcNameForNew(CS, sFileps_sClass, null);}
		else {
			return null;}

		Child = new CFS_TFiledcs_s(InstName);
		insert(Child, index);

		InstName = (String)Child.getUserObject();
		String S = "Devices/Instances/" + InstName;

		// The GetDefTree call refills sDefTree, which SetAt below reads straight from the field.
		// Moving this call after SetAt would pass the cleared field instead.
		iModel.SetDeviceName(InstName, GetConfigPlugIn(), GetDefTree());

		// This creates the branch Devices/Instances/<name> and stores a copy of the default tree
		// there as the new instance's settings.
		CS.BranchAt(S);
		CS.SetAt(S, UTL_TObjectCopier.Copy(sDefTree));
		return Child;
	}

	
	/**
	 * isRoot() is true only while the node has no parent, so the reload runs in a folder's
	 * constructor before insertion. Any exception is swallowed, so a failing query or tree model
	 * update raises no error to the caller.
	 */
	public void Recall() {
		CFS_TDBG.TypeC(2, this, "Recall");
		try {
			if(
					(getUserObject().toString().equals("DCS")  && isRoot()) ||
					(getUserObject().toString().equals("TIFF")  && isRoot()) ||
					(getUserObject().toString().equals("PDF") && isRoot() ) ||
					(getUserObject().toString().equals("PS") && isRoot() )
					){
				UpdateChildren();
				GetTreeModel().nodeStructureChanged(this);
			}
			// the TIFF folder shows the roll-fed option
			if( getUserObject().toString().equals("TIFF") && isRoot() ) {
				// At construction sPanel is still null, so this takes effect only on later calls,
				// after the panel exists.
				if (sPanel!=null)
					sPanel.showRollFed(true);
			}

		}
		catch (Exception e) { /* ignored */ }
	}

	/**
	 * Children are rebuilt from scratch. The class is chosen by caption substring as in
	 * GetDeviceClass, with TIFF falling through to the screened class.
	 */
	public void UpdateChildren()
	{
		CFS_TDBG.TypeC(2, this, "UpdateChildren");
		removeAllChildren();

		CFS_TProxy	CS = Finder.getConfigServer();
		String[]	Instances;

		if (getUserObject().toString().indexOf("DCS") !=-1)
			Instances = CFS_TUtl.Query1(CS, "Devices/Instances/", "Class", sFiledcs_sClass);
		else if (getUserObject().toString().indexOf("PDF") !=-1)
			Instances = CFS_TUtl.Query1(CS, "Devices/Instances/", "Class", sFilepdf_sClass);
		else if (getUserObject().toString().indexOf("PS") !=-1)
			Instances = CFS_TUtl.Query1(CS, "Devices/Instances/", "Class", sFileps_sClass);
		else
			Instances = CFS_TUtl.Query1(CS, "Devices/Instances/", "Class", sFile_sClass);


		// The TreeSet sorts the names and drops duplicates, so {"b","a","b"} gives a, b. An empty
		// query result leaves the folder empty.
		TreeSet Sorted = new TreeSet();
		int i;

		for (i = 0; i < Instances.length; i++)		Sorted.add(Instances[i]);

		int index = 0;

		Iterator It = Sorted.iterator();
		while (It.hasNext()) {
			// Each new instance node's constructor runs Recall as well.
			insert(new CFS_TFiledcs_s(It.next().toString()), index);
			index ++;
		}
	}
}
