/*
 * Represents approval devices as nodes in the config editor tree. A root node holds one child per
 * stored approval device and can create new devices, while the child nodes hold no children of
 * their own. UpdateChildren rebuilds the children, in sorted order, from a config server query on
 * the Class field. CreateChild names a new device, appends it, and writes the default tree under
 * its instance path. Each node builds its default tree and panel lazily and caches them.
 */
package com.ralletor.bg.core.proof.fripapproval.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFrip;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;

import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;

/**
 * Config editor node for approval devices.
 * 
 */

public class CFS_TApproval extends CFS_TFrip 
{
	/** The device class for the CFS tree driver. */
	private final String sApprovalClass = "Approval";
	/** The config plug-in name for approval devices. */
	private static final String sApprovalPlugIn = "cfs_approval_plugin";
	private CFS_TFripPanel sPanel;
	private BG_TTree sDefTree;
	
	/**
	 * Root constructor; only a node built this way can create children.
	 */
	public CFS_TApproval()
	{
		super(Loc.translate("cfsfrip.caption.Approvals"),true);
		CFS_TDBG.TypeC(2, this, "Constructor () called");			//$NON-NLS-1$
		iIsRoot = true;
		iTree = null;
		iQinCF = null;
		sPanel = null;
		sDefTree = null;
		Recall();
	}
	
	/**
	 * Child node constructor, labelled with the device name.
	 */
	CFS_TApproval(String name)
	{
		super(name,false);
		CFS_TDBG.TypeC(2, this, "Constructor (" + name + ") called");	//$NON-NLS-1$ //$NON-NLS-2$
		iIsRoot = false;
		iTree = null;
		iQinCF = null;
		sPanel = null;
		sDefTree = null;
		Recall();
	}
	
	public void BGFree()
	{
		super.BGFree();
	}
	
	public String GetDeviceClass() { return sApprovalClass; }

	public String GetConfigPlugIn() { return sApprovalPlugIn; }
	
	/**
	 * Built on first call and reused afterwards; calling BuildDefTree directly skips this cache.
	 */
	public BG_TTree GetDefTree()
	{
		if (sDefTree == null)
		{
			sDefTree = BuildDefTree();
		}
		return sDefTree;
	}
	
	public BG_TTree BuildDefTree()
	{
		return iModel.BuildDefTree(GetDeviceClass(),GetConfigPlugIn());
	}

	public CFS_TFripPanel GetDefPanel()
	{
		if (sPanel == null)
		{
			sPanel = new CFS_TFripPanel(CFS_TFripPanel.CreatePanelWithCenteredImage("approval"),false,iModel);
		}
		return sPanel;
	}
	
	/**
	 * Falls back to GetDefPanel, which creates and caches the panel, so later calls return that
	 * same panel.
	 */
	public JPanel GetConfigPanel()
	{
		if (sPanel == null)
		{
			return GetDefPanel();
		}
		return sPanel;
	}
	
	public CFS_IPlugIn CreateChild() throws Exception
	{
		CFS_TDBG.TypeC(2, this, "CreateChild"); //$NON-NLS-1$
		// Child nodes cannot add devices and return null.
		if (iIsRoot == false) return null;
		CFS_TProxy cfsProxy = Finder.getConfigServer();
		// New node is appended, so with three children it goes to index 3.
		int index = this.getChildCount();
		String devName = iModel.CalcNameForNew(cfsProxy,sApprovalClass,null);
		CFS_TApproval dev = new CFS_TApproval(devName);
		this.insert(dev,index);
		String nodeName = (String)dev.getUserObject();
		StringBuilder sb = new StringBuilder();
		sb.append("Devices/Instances/").append(nodeName);
		String aPath = sb.toString();
		iModel.SetDeviceName(nodeName, GetConfigPlugIn(), this.GetDefTree());
		// The branch is created at the path before SetAt stores the default tree there.
		cfsProxy.BranchAt(aPath);
		cfsProxy.SetAt(aPath, GetDefTree());
		return dev;
	}
	
	public void UpdateChildren()
	{
		CFS_TDBG.TypeC(2, this, "UpdateChildren"); //$NON-NLS-1$
		// Clearing first makes repeated calls rebuild the list rather than add duplicates.
		this.removeAllChildren();
		String[] names;
		CFS_TProxy cfsProxy = Finder.getConfigServer();
		names = CFS_TUtl.Query1(cfsProxy,"Devices/Instances/","Class",sApprovalClass); //$NON-NLS-1$
		// Sort the array
		TreeSet set = new TreeSet();
		// The TreeSet drops duplicates and sorts, so names {"b","a","b"} give children a and b at
		// indexes 0 and 1.
		for(int i=0;i<names.length;i++)
		{
			set.add(names[i]);
		}
		Iterator it = set.iterator();
		int index = 0;
		while(it.hasNext())
		{
			String chldName = (String)it.next();
			CFS_TApproval dev = new CFS_TApproval(chldName);
			this.insert(dev, index);
			index++;
		}
	}
}
