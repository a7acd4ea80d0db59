/*
 * Base Swing panel for editing an approval-site configuration, stacked as two cards in a
 * CardLayout: the caller-supplied root panel under "R" and an instance panel under "I". Config2GUI
 * fills the fields from a ConfigInstance through Tree2GUI, and GUI2Tree writes them back,
 * returning an error message or null. Both do nothing here and are meant to be overridden. The
 * website helpers rely on createWebSite, normally reached through createDeliveryDetailsPanel,
 * having created the label and text field first.
 */
package com.ralletor.bg.print.publish.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.print.publish.utils.ConfigInstance;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class CFS_TApprovalPanel extends JPanel 
{

    static final String sRootPanel = "R";
    static final String sInstPanel = "I";
    
    protected static final String sLocPrefix1 = "cfsremoteapproval.caption.";
    protected static final String sLocPrefix2 = "cfsremoteapproval.msg.";   
    
    // fields
    protected JLabel iWebSiteLabel;
    protected BG_TTextField iWebSite;   
    
	public CFS_TApprovalPanel(JPanel root){
		super();
		setOpaque(false);
		// build runs inside the constructor, so an override of build or buildInstPanel executes
		// before a subclass's own field initializers.
		build(root);
	}

	//===================================================================================
	void Config2GUI(ConfigInstance configInst)	{			
		Tree2GUI(configInst);
	}

	//===================================================================================
	protected void Tree2GUI(ConfigInstance configInst)	{}
	
	//===================================================================================
	protected String GUI2Tree(ConfigInstance configInst) { return null; }

	//===================================================================================
	protected void build(JPanel root){
		JPanel iPanel = buildInstPanel();
		
		setLayout(new CardLayout());
		
		// The card names are sRootPanel and sInstPanel, which the site node passes to
		// CardLayout.show to switch cards.
		add(sRootPanel,root);
		add(sInstPanel,iPanel);
	}
	//===================================================================================
	protected JPanel buildInstPanel(){
		return new JPanel();
	}
	
	//===================================================================================
	protected String getDeliveryDetailsCaption(){
		return Loc.translate(sLocPrefix1 + "Delivery");
	}
	
	//==========================================================
	// tree to gui
	//==========================================================
	protected void tree2GUIWebsite(ConfigInstance iConfigInst){
		// set value on text field
		String varStr = iConfigInst.getWebSite();
		// iWebSite must already exist, so createWebSite has to run before this. A missing website
		// shows as an empty field.
		iWebSite.setText(varStr != null ? varStr : "");
	}
	//==========================================================
	protected String GUI2TreeWebsite(ConfigInstance iConfigInst){
		String retStr = null;
		
		// set value in iConfigInst
		String varStr = iWebSite.getText().trim();
		// The input is trimmed first, so a value of only spaces counts as missing and yields the
		// translated MISSINGINFO message instead of being stored.
		if (varStr.length() <= 0)
		{
			retStr = Loc.translate(
				"cfsedt.message.MISSINGINFO",
				Loc.translate(
					sLocPrefix2 + "WebSite"));
		}
		else
		{
			iConfigInst.setWebSite(varStr);	
		}
				
		// Returns null on success, the same convention GUI2Tree uses.
		return retStr;
	}
	//==========================================================
	// creates the web site label and text field
	//==========================================================
	protected void createWebSite(){
		// fields
		iWebSiteLabel = new JLabel(
				Loc.translate(sLocPrefix1 + "WebSite"));
		iWebSite = new BG_TTextField();				
	}		
	

	
	//==========================================================================
	protected JPanel createDeliveryDetailsPanel()
	{
		// create required fields.
		createWebSite();
		
		GridBagLayout gridbagLayout = new GridBagLayout();
		JPanel returnPanel = new JPanel(gridbagLayout);
		
		returnPanel.setBorder( BorderFactory.createTitledBorder(
		BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), getDeliveryDetailsCaption()));
		
		GridBagConstraints labelConstraints = new GridBagConstraints();
		// Labels keep their natural size at the left of column 0. The field in column 1 gets
		// weightx 1.0 and fills horizontally, so any extra width goes to the text field.
		labelConstraints.fill = GridBagConstraints.NONE;
		labelConstraints.anchor = GridBagConstraints.WEST;
		labelConstraints.weightx = 0.0;
		labelConstraints.weighty = 0.0;
		labelConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
						
		GridBagConstraints fieldConstraints = new GridBagConstraints();
		fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		fieldConstraints.weightx = 1.0;
		fieldConstraints.weighty = 0.0;
		fieldConstraints.insets = new java.awt.Insets(2, 2, 2, 2);		
		
		int row = 0;
		
		labelConstraints.gridx = 0;
		labelConstraints.gridy = row;
		gridbagLayout.setConstraints(iWebSiteLabel, labelConstraints);
		returnPanel.add(iWebSiteLabel);
		
		fieldConstraints.gridx = 1;				
		fieldConstraints.gridy = row;
		gridbagLayout.setConstraints(iWebSite, fieldConstraints);				
		returnPanel.add(iWebSite);				
		
		return returnPanel;		
	}	
}
