/*
 * Top-level submit options panel that owns the options model and builds its whole UI lazily on the
 * first update() call. That first call creates a template-name model from the options model, then
 * front, back and substrate tabs sharing both models, plus an extra tab with customer ID, external
 * ID and up to four grouping-key fields. Grouping-key labels come from a configuration-server tree
 * when reachable, else from localized defaults, and are cached after the first lookup. launch()
 * forwards to the front and back tabs and needs update() to have run first, because the tabs exist
 * only after initialization. A button beside the customer field opens a customer chooser and
 * writes the chosen ID into the model.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.ui.customer.CU_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ICUT_TSubmitOptionPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Registers the "icut" localization database at class load, before any instance translates its
	 * icut.* captions.
	 */
	static
	{
		Loc.addDatabase("icut");
	}
	/**
	 * Guards the one-time UI build in update().
	 */
	private boolean iInitialized = false;
	private SN_TModel iSNModel;
	private ICUT_TSubmitOptionsModel iModel;
	private ICUT_TSubmitFrontOptionPanel iFrontPanel;
	private ICUT_TSubmitBackOptionPanel iBackPanel;
	private ICUT_TSheetSelectionPanel iSheetPanel;
	/**
	 * Filled by createExtraPanel; a grouping-key field stays null when its label is null.
	 */
	private TGC_TTemplateTextField iKey1, iKey2, iKey3, iKey4, iCustomerID, iExternalID; 
	/**
	 * Cache of the four grouping-key labels; null until first computed.
	 */
	private String[] iGroupingKeyNames;
	
	public ICUT_TSubmitOptionPanel()
	{
		// The model is created here and handed to the superclass; iModel is its typed view
		// obtained through getModel.
		super(new ICUT_TSubmitOptionsModel());
		iModel = (ICUT_TSubmitOptionsModel)getModel();
	}
	
	@Override
	public boolean isPackable()
	{
		return true;
	}
	
	public void launch()
	{
		try
		{
			this.iFrontPanel.launch();
			this.iBackPanel.launch();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag is set only after initialize returns, so if building throws, the next update tries
	 * again.
	 */
	public void update()
	{
		if (!this.iInitialized)
		{
			this.initialize();
			this.iInitialized = true;
		}
		
		try
		{
			this.iFrontPanel.update();
			this.iBackPanel.update();
			this.iSheetPanel.update();
			this.iCustomerID.update();
			this.iExternalID.update();
			if (iKey1 != null)
				this.iKey1.update();
			if (iKey2 != null)
				this.iKey2.update();
			if (iKey3 != null)
				this.iKey3.update();
			if (iKey4 != null)
				this.iKey4.update();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void initialize()
	{
		// Built before the tabs because each tab constructor takes it.
		this.iSNModel = new SN_TModel(this.iModel.getTemplateNames());
		this.iFrontPanel = new ICUT_TSubmitFrontOptionPanel(this.iModel, this.iSNModel);
		this.iBackPanel = new ICUT_TSubmitBackOptionPanel(this.iModel, this.iSNModel);
		this.iSheetPanel = new ICUT_TSheetSelectionPanel(this.iModel, this.iSNModel);
		
		JPanel extraPanel = this.createExtraPanel();
		
		BG_TTabbedPane tabs = new BG_TTabbedPane();
		tabs.add(Loc.translate("icut.tabname.front"), this.iFrontPanel);
		tabs.add(Loc.translate("icut.tabname.back"), this.iBackPanel);
		tabs.add(Loc.translate("icut.tabname.substrate"), this.iSheetPanel);
		tabs.add(Loc.translate("icut.tabname.extra"), extraPanel);
		
		this.setLayout(new BorderLayout());
		this.add(tabs, BorderLayout.CENTER);
	}
	
	/**
	 * Computed once and cached; with no proxy provider or a failing lookup, every label falls back
	 * to its localized text.
	 */
	private String [] getGroupingKeyNames()
	{
		if (iGroupingKeyNames == null)
		{
	  	BG_TTree gangRunSetup = null;
	  	if (iModel.GetProxyProvider() != null)
			{
				CFS_TProxy configurationProxy = iModel.GetProxyProvider().GetConfigServerProxy();
				try
				{
					// Any exception, including a result that is not a BG_TTree, leaves
					// gangRunSetup null.
					gangRunSetup = (BG_TTree)configurationProxy.Get("Resources/PilotPlus/GangRunSetup");
				}
				catch (Exception e)
				{
					//Do nothing					
				}
			}
			iGroupingKeyNames = new String[4];
			for (int i=0; i<iGroupingKeyNames.length; i++)
			{
				String name = null;
				if (gangRunSetup != null)
					name = (String)gangRunSetup.GetDataOfChild("CustomField" + (i+1), 47); 
				if (name != null)
					iGroupingKeyNames[i] = name;
				else
					iGroupingKeyNames[i] = Loc.translate("icut.nest.customfield" + (i+1));
			}
		}
		return iGroupingKeyNames;
	}
	
	/**
	 * Creates the extra tab's fields and must run after iSNModel exists, since every field takes
	 * it.
	 */
	private JPanel createExtraPanel()
	{
		iCustomerID = new TGC_TTemplateTextField(iModel, "CustomerId", iSNModel);
		iCustomerID.setAllowPublicParameterSupport(true);
		iCustomerID.setDisplayName(Loc.translate("icut.nest.customerID"));

		iExternalID = new TGC_TTemplateTextField(iModel, "ExtId", iSNModel);
		iExternalID.setAllowPublicParameterSupport(true);
		iExternalID.setDisplayName(Loc.translate("icut.nest.externalID"));

		JButton selCustomerButton = new JButton(Loc.translate("icut.nest.customerID.select"));
		selCustomerButton.setUI(new BG_TTextFieldButtonUI());
		selCustomerButton.addActionListener(new SelectCustomerHandler());
		// The chooser button sits inside the customer ID field's scroll pane.
		iCustomerID.getScrollPane().addButton(selCustomerButton);
		
		final String [] keyNames = this.getGroupingKeyNames();
		
		TGC_TParameterGroup keyGroup = new TGC_TParameterGroup(true);
		BG_TPageBox extraPanel1 = new BG_TPageBox();
		extraPanel1.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		extraPanel1.add(new TGC_TParameterContainer(keyGroup, iCustomerID.getScrollPane(),
																							 Loc.translate("icut.nest.customerID") + ":", true));
		extraPanel1.add(new TGC_TParameterContainer(keyGroup, iExternalID.getScrollPane(),
																							 Loc.translate("icut.nest.externalID") + ":", true));
		// Each grouping-key field, bound to "GroupingKey1" through "GroupingKey4", is created and
		// added only when its label is non-null.
		if (keyNames[0] != null)
		{
		  iKey1 = new TGC_TTemplateTextField(iModel, "GroupingKey1", iSNModel);
		  iKey1.setAllowPublicParameterSupport(true);
		  iKey1.setDisplayName(keyNames[0]);
			extraPanel1.add(new TGC_TParameterContainer(keyGroup, iKey1.getScrollPane(),
																					keyNames[0] + ":", true));
		}
		if (keyNames[1] != null)
		{
		  iKey2 = new TGC_TTemplateTextField(iModel, "GroupingKey2", iSNModel);
		  iKey2.setAllowPublicParameterSupport(true);
		  iKey2.setDisplayName(keyNames[1]);
			extraPanel1.add(new TGC_TParameterContainer(keyGroup, iKey2.getScrollPane(),
																					keyNames[1] + ":", true));	
		}
		if (keyNames[2] != null)
		{
		  iKey3 = new TGC_TTemplateTextField(iModel, "GroupingKey3", iSNModel);
		  iKey3.setAllowPublicParameterSupport(true);
		  iKey3.setDisplayName(keyNames[2]);
			extraPanel1.add(new TGC_TParameterContainer(keyGroup, iKey3.getScrollPane(),
																					keyNames[2] + ":", true));		
		}
		if (keyNames[3] != null)
		{
		  iKey4 = new TGC_TTemplateTextField(iModel, "GroupingKey4", iSNModel);
		  iKey4.setAllowPublicParameterSupport(true);
		  iKey4.setDisplayName(keyNames[3]);
			extraPanel1.add(new TGC_TParameterContainer(keyGroup, iKey4.getScrollPane(),
																					keyNames[3] + ":", true));				
		}
		
		return extraPanel1;
	}
	
	private class SelectCustomerHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The dialog is owned by the window holding the button; the global busy state is
			// turned off whether or not a customer was picked.
			final Window w = BGUtilities.WindowForComponent((Component)e.getSource());
			final J_TCustomerWrapper customerInfo = CU_TSelectionDialog.ChooseCustomer(w);
			if (customerInfo != null)
			{
				// Writes the ID under the field's own option name and refreshes the field to show
				// it; a cancelled choice leaves the option untouched.
				iModel.setOption(iCustomerID.getOptionName(), customerInfo.getId());
				iCustomerID.update();
			}
			BGUtilities.setGlobalBusyOff(w);		
		}
		
	}
}
