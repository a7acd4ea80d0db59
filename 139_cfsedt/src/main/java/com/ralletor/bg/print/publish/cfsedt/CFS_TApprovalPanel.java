/*
 * A Swing panel base class that stacks two cards in a CardLayout: a root panel supplied by the
 * caller and an instance panel that subclasses build through buildInstPanel. Config2GUI forwards
 * to Tree2GUI, and GUI2Tree returns an error message or null; both hooks are empty here and are
 * left to subclasses to override. The web-site helpers move one value between a ConfigInstance and
 * a text field. createWebSite, which createDeliveryDetailsPanel calls, must run before
 * tree2GUIWebsite or GUI2TreeWebsite, because both dereference iWebSite.
 */
package com.ralletor.bg.print.publish.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.print.publish.utils.ConfigInstance;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class CFS_TApprovalPanel extends JPanel 
{
	/**
	 * Card keys for the CardLayout; CFS_TApprovalSite.RecallConfigPanel picks which card to show
	 * by these names.
	 */
	static final String	sRootPanel	= "R";
	static final String	sInstPanel	= "I";
    
    /**
     * Localization key prefixes: the first is for captions and the second for message arguments.
     */
    protected static final String sLocPrefix1 = "cfsremoteapproval.caption.";
    protected static final String sLocPrefix2 = "cfsremoteapproval.msg.";

	protected JLabel iWebSiteLabel;
	protected JTextField iWebSite;

	public CFS_TApprovalPanel(JPanel aRootpanel) 
	{
		super();
		// build is overridable and runs from the constructor, so an override runs before the
		// subclass's own field initializers.
		this.build(aRootpanel);
	}

	void Config2GUI(ConfigInstance aCI) 
	{
		this.Tree2GUI(aCI);
	}

	protected void Tree2GUI(ConfigInstance aCI) 
	{
	}

	protected String GUI2Tree(ConfigInstance aCI) 
	{
		return null;
	}

	protected void build(JPanel aRootpanel) 
	{
		JPanel lInstPanel = this.buildInstPanel();

		JPanel lMainPanel = new JPanel(new BorderLayout());
		lMainPanel.add(BorderLayout.CENTER, lInstPanel);
		// CardLayout shows the first card added, so the root panel is visible until another card
		// is explicitly shown.
		this.setLayout(new CardLayout());
		this.add(sRootPanel, aRootpanel);
		this.add(sInstPanel, lMainPanel);
	}

	protected JPanel buildInstPanel() 
	{
		return new JPanel();
	}
    
    protected String  getDeliveryDetailsCaption()
    {
        return Loc.translate(sLocPrefix1+"Delivery");
    }
    
	protected void tree2GUIWebsite(ConfigInstance aCI) 
	{
		String ltext = aCI.getWebSite();
		// A null web site becomes an empty string, so the field is cleared rather than keeping
		// text from a previously shown instance.
		iWebSite.setText(ltext != null ? ltext : ""); // $NON-NLS-1$
	}

	protected String GUI2TreeWebsite(ConfigInstance aCI) 
	{
		// Returns null on success or a localized missing-info message; the value is trimmed first,
		// so "   " becomes "" and is rejected, leaving aCI unchanged.
		String lErr = null;
		String sval = iWebSite.getText();
		sval=sval.trim();
		if (sval.length() <= 0) 
		{
			lErr = Loc.translate("cfsedt.message.MISSINGINFO", Loc.translate(sLocPrefix2+"WebSite")); // $NON-NLS-1$
		} 
		else 
		{
			aCI.setWebSite(sval);
		}
		return lErr;
	}

	/**
	 * A default GridBagConstraints with zero weights and a CENTER anchor keeps the single label
	 * centered in whatever space the panel gets.
	 */
	public static JPanel CreatePanelWithCenteredImage(String aFilename) 
	{
		GridBagLayout lGbl = new GridBagLayout();
		GridBagConstraints lGbc = new GridBagConstraints();
		JPanel lImgPanel = new JPanel(lGbl);

		BG_TImageIcon lImageIcon 	= new BG_TImageIcon(aFilename);
		JLabel lLabel				= new JLabel();
		lGbl.setConstraints(lLabel, lGbc);
		lImgPanel.add(lLabel);
		lLabel.setIcon(lImageIcon);
		return lImgPanel;
	}

	protected void createWebSite() 
	{
		this.iWebSiteLabel = new JLabel(Loc.translate(sLocPrefix1+"WebSite")); // $NON-NLS-1$
		this.iWebSite = new JTextField();
	}

	protected JPanel createDeliveryDetailsPanel() 
	{
		this.createWebSite();
		GridBagLayout lSDEDtlsGbl = new GridBagLayout();
		JPanel lSDEDetailsPnl = new JPanel(lSDEDtlsGbl);
		lSDEDetailsPnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),getDeliveryDetailsCaption()));

		// Labels go in column 0 at their natural width; values go in column 1 with weightx 1, so
		// the text field takes all the extra horizontal space.
		GridBagConstraints lLblGbc = new GridBagConstraints();
		lLblGbc.fill = GridBagConstraints.NONE;
		lLblGbc.anchor = GridBagConstraints.WEST;
		lLblGbc.weightx = 0.0D;
		lLblGbc.weighty = 0.0D;
		lLblGbc.insets = new Insets(2, 2, 2, 2);
		GridBagConstraints lValGbc = new GridBagConstraints();
		lValGbc.fill = GridBagConstraints.HORIZONTAL;
		lValGbc.weightx = 1.0D;
		lValGbc.weighty = 0.0D;
		lValGbc.insets = new Insets(2, 2, 2, 2);

		lLblGbc.gridx = 0;
		lLblGbc.gridy = 0;
		lSDEDtlsGbl.setConstraints(this.iWebSiteLabel, lLblGbc);
		lSDEDetailsPnl.add(this.iWebSiteLabel);
		lValGbc.gridx = 1;
		lValGbc.gridy = 0;
		lSDEDtlsGbl.setConstraints(this.iWebSite, lValGbc);
		lSDEDetailsPnl.add(this.iWebSite);

		return lSDEDetailsPnl;
	}
}
