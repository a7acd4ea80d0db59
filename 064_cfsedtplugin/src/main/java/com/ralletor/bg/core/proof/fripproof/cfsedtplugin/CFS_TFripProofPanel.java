package com.ralletor.bg.core.proof.fripproof.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Replaces the superclass tab at index 2 with a "Proof" tab that holds the device panel. Both
 * constructors do the same replacement.
 */
public class CFS_TFripProofPanel extends CFS_TFripPanel implements BG_IFreeable  {


	private CFS_TFripProofDevicePanel iDevicePanel; 

	// ***********************************************************************************
	/**
	 * Constructor: builds the panel with the given name and model.
	 *   
	 * @param iName
	 * @param iModel
	 */
	// ***********************************************************************************
	public CFS_TFripProofPanel( String iName, CFS_TFripProofModel iModel) {
		super( iName, false, iModel );
		iDevicePanel = new CFS_TFripProofDevicePanel();

		// Add the devicePanel in a tab named "Proof".
		// Starts from tab 0. We put the panel at tab 2 which is the proofer panel.
		
		iTabPane.removeTabAt(2);
		
		// BorderLayout "North" keeps the device panel at its preferred height instead of
		// stretching it over the whole tab.
		JPanel iDevicesPanel = new JPanel();
		iDevicesPanel.setLayout(new BorderLayout());
		iDevicesPanel.add("North",this.iDevicePanel);
		// Inserting at the index just removed leaves the other tabs' positions unchanged. The
		// superclass must already have at least three tabs, or removeTabAt throws
		// IndexOutOfBoundsException.
		iTabPane.insertTab("Proof", null,iDevicesPanel,"", 2);
		
	}

	public CFS_TFripProofPanel( JPanel iOffSpring, CFS_TFripProofModel iModel) {
		super( iOffSpring, false, iModel );
		iDevicePanel = new CFS_TFripProofDevicePanel();

		// Add the devicePanel in a tab named "Proof".
		// Starts from tab 0. We put the panel at tab 2 which is the proofer panel.
		
		iTabPane.removeTabAt(2);
		
		JPanel iDevicesPanel = new JPanel();
		iDevicesPanel.setLayout(new BorderLayout());
		iDevicesPanel.add("North",this.iDevicePanel);
		iTabPane.insertTab("Proof", null,iDevicesPanel,"", 2);
	}
	
	public void BGFree()
	{
	}
	

	// ***********************************************************************************
	/**
	 * Enter the data from the GUI or other appropriate place into the tree.  
	 * @return
	 */
	// ***********************************************************************************
	public String GUI2Tree( BG_TTree iTree) {
		// Only the message from GUI2TreeGeneral is returned. The queue and device steps still run
		// when that message is non-null.
		String rtn = null;
		rtn = GUI2TreeGeneral( iTree );
		GUI2TreeQueue( iTree );
		iDevicePanel.GUI2Tree( iTree );
		return rtn;
	}

	// ***********************************************************************************
	/**
	 * Show the tree in appropriate form in the GUI.
	 * @param iTree
	 */
	// ***********************************************************************************
	public void Tree2GUI( BG_TTree iTree) {
		// iCurrentNode must be set. Its user object string becomes the device panel's instance
		// name before that panel reads the tree.
		Tree2GUIGeneral( iTree );
		Tree2GUIQueue( iTree );

		// Set the instance name in the Panel. 
		iDevicePanel.setInstName( iCurrentNode.getUserObject().toString());
		iDevicePanel.Tree2GUI(iTree);		
	}

	// ***********************************************************************************
	/**
	 * Update all embedded objects. 
	 */
	// ***********************************************************************************
	public void update(String iVersion) {
		iDevicePanel.update(iVersion);
	}
}
