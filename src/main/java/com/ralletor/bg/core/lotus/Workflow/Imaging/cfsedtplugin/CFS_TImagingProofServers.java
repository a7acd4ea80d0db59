package com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;

import javax.swing.JPanel;

/**
 * Class implementing an editor plug in for the CFS editor, used to configure the Imaging Proof servers.
 */
public class CFS_TImagingProofServers extends CFS_TDefaultDummyPlugIn
{
	/** String representing the licenses required */
	private final static String sRequiredLicensePackageList  = "iepmEFIoutput,iepmcontentproofoutput,iepmctppsaas" ;
	
	/**
	 * Implement a panel for configuration of the Proof servers.
	 */
	private CFS_TProofServersPanel iPanel;
	
	/**
	 * The Imaging JAR is given a DB of texts. 
	 */
	static
	{
		// Registers the "cfsimaging" texts when the class loads, before the constructor translates
		// its caption. A failure is only printed, and the class still loads.
		try
		{
			Loc.addDatabase("cfsimaging");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Initialize the Imaging Proof Servers editor. 
	 */
	public CFS_TImagingProofServers()
	{
		super(Loc.translate("cfsimaging.caption.ImagingProofServers"));
	}
	
	
	/** (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn#GetConfigPanel()
	 */
	public JPanel GetConfigPanel()
	{
		// Created on the first call and reused afterwards.
		if(iPanel == null) {
			iPanel = new CFS_TProofServersPanel();
		}
		
		return iPanel;
	}
	
	/** (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn#RecallConfigPanel(javax.swing.JPanel)
	 */
	public void RecallConfigPanel(JPanel aPanel)
	{
		// aPanel must be a CFS_TProofServersPanel, or the cast throws ClassCastException.
		CFS_TProofServersPanel lPanel = (CFS_TProofServersPanel) aPanel;
		lPanel.updateStatus();
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn#GetLicense()
	 */
	public String GetLicense() {
		return sRequiredLicensePackageList;	
	}
	
	/** 
	 * This plug in requires ADMIN access. 
	 * 
	 * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn#GetAccessLevel()
	 */
	public CFS_IPlugIn.AccessLevel GetAccessLevel()
	{
		return CFS_IPlugIn.AccessLevel.ADMIN;
	}
}
