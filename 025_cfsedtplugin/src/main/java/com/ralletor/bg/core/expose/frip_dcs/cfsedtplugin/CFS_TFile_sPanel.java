/*
 * Configuration panel for screened file output devices that keeps the base rip panel's behaviour
 * and adds one rule for the roll-fed option. Each time a settings tree is loaded into the GUI, the
 * kernel version is checked again, so the roll-fed control shows only for TIFF entries on a new
 * enough kernel.
 */
package com.ralletor.bg.core.expose.frip_dcs.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripModel;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TUnitsComboBox;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class CFS_TFile_sPanel extends CFS_TFripPanel
{
	private String	 iPerUnitValue				= "mm";

	private double 			iPerValue;
	private double			iPerInMM;
	private TGC_TUnitsComboBox    iPerUnit;
	private BG_TGridPanel CDITab;
	private JLabel			iPeriLab;
	private static final	String	sT4FripInfo			= "com.ralletor.bg.core.expose.fripfile_s.panel.FRPFileS_TFripInfo";
	private static final	String	T4ConfigPlugin		= "File_sFlexRipPlugIn";

	public CFS_TFile_sPanel(String Caption, CFS_TFripModel iModel)
	{super(Caption, iModel);
	}
	public CFS_TFile_sPanel(JPanel Contents, CFS_TFripModel iModel)
	{super(Contents, iModel);
	}

	public CFS_TFile_sPanel(String Caption,boolean iRollFeedd, CFS_TFripModel iModel)
	{super(Caption, iRollFeedd, iModel);
	}

	public CFS_TFile_sPanel(JPanel Contents, boolean iRollFeedd, CFS_TFripModel iModel)
	{super(Contents, iRollFeedd, iModel);
	}


	public void Tree2GUI(BG_TTree Tree)
	{
		super.Tree2GUI(Tree);
		// This runs after super.Tree2GUI so that the roll-fed visibility matches the tree just
		// loaded and the current node.
		setKernelVersion();
	}

	protected void setKernelVersion()
	{
		super.setKernelVersion();
		// The version test is a plain string comparison, so "v060" passes and "v051" fails. The
		// folder is read from the parent node's caption, so only nodes under a folder whose
		// caption contains TIFF get the option.
		if ( iKernelVersion != null && iKernelVersion.compareTo("v052") >= 0 && ((DefaultMutableTreeNode)(iCurrentNode.getParent())) .getUserObject().toString().indexOf("TIFF") != -1 )
			showRollFed(true);
		else
			showRollFed(false);
	}
}
