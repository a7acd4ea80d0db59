/*
 * Builds a three-tab options panel for product setup, part setup and updating rules, and every
 * widget in it reads and writes named options on one shared A2P_TOptionsModel. The constructor
 * loads the "a2p_panel" localization database and builds one template name from the config server
 * before it creates the three sub-panels. The sub-panels depend on both of those. update() pushes
 * model values into the widgets of all three tabs, and launch() forwards to each sub-panel's
 * launch, which launches only some of its widgets. CategoryEditor wraps a category picker that
 * writes its choice back as a string option. Its nested Publishable and Editor let it be published
 * as a public parameter, which is edited through a copy bound to its own options model.
 */
package com.ralletor.bg.core.server.products.bs.task.a2p.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.bs.task.a2p.A2P_TOptionNames;
import com.ralletor.bg.core.server.products.bs.ui.ProductCategoryPane;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.customer.CU_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class A2P_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Template name filled from the configuration server. Every template-aware text field,
	 * destination selector and category editor in all three tabs shares it.
	 */
	private T_TName				iTName;
	/**
	 * The same object getModel() returns, kept with its concrete type so the inner panels can call
	 * addItem and bind widgets to it.
	 */
	private A2P_TOptionsModel		iModel;
	private JTabbedPane			iTabGroup;
	private ProductSetupPanel		iProductPanel;
	private PartSetupPanel		iPartPanel;
	private UpdatingPanel			iUpdatingPanel;
	
	/**
	 * Constructor
	 */
	public A2P_TOptionsPanel() 
	{
		super(new A2P_TOptionsModel());
		// The cast holds because the model passed to super just above is an A2P_TOptionsModel.
		iModel = (A2P_TOptionsModel)getModel();
		// Runs before any Loc.translate call below, including the tab titles translated in
		// layoutOnPanel.
		Loc.addDatabase("a2p_panel");
		// Must be set before the sub-panels are built, because their constructors call
		// setTemplate(iTName). Building them first would hand every field a null template.
		iTName = buildTName();
		iTabGroup = new JTabbedPane();
		iProductPanel = new ProductSetupPanel();
		iPartPanel = new PartSetupPanel();
		iUpdatingPanel = new UpdatingPanel();
		layoutOnPanel();
	}

	/**
	 * Each sub-panel sits in its own BorderLayout wrapper with a 5-pixel empty margin. Tabs are
	 * added in the order product, parts, updating, so they get indices 0, 1 and 2.
	 */
	private void layoutOnPanel()
	{
		JPanel relPanel;
		
		// Product
		relPanel = new JPanel(new BorderLayout());
		relPanel.setBorder(new EmptyBorder(5,5,5,5));
		relPanel.add("Center", iProductPanel);
		iTabGroup.addTab(Loc.translate("a2p_panel.tab.productsetup"), relPanel);
		
		// Parts
		relPanel = new JPanel(new BorderLayout());
		relPanel.setBorder(new EmptyBorder(5,5,5,5));
		relPanel.add("Center", iPartPanel);
		iTabGroup.addTab(Loc.translate("a2p_panel.tab.partsetup"), relPanel);
		
		// Updating
		relPanel = new JPanel(new BorderLayout());
		relPanel.setBorder(new EmptyBorder(5,5,5,5));
		relPanel.add("Center", iUpdatingPanel);
		iTabGroup.addTab(Loc.translate("a2p_panel.tab.updating"), relPanel);
		
		// Layout
		setLayout(new BorderLayout());
		add("Center", iTabGroup);
	}
	
	
	
	/**
	 * Refreshes every bound widget of all three tabs from the current model values.
	 */
	public void update()
	{
		iProductPanel.update();
		iPartPanel.update();
		iUpdatingPanel.update();
	}

	/**
	 * Only some widgets are launched, and each sub-panel's launch decides which ones.
	 */
	public void launch()
	{
		iProductPanel.launch();
		iPartPanel.launch();
		iUpdatingPanel.launch();
	}	

	/**
	 * Fills a new T_TName through T_TCFS.FillTempl using the lowercased server tree name. Any
	 * Throwable, such as an unreachable config server, is printed, and the T_TName is returned
	 * without being filled, so the panel is still built.
	 */
	private static T_TName buildTName()
	{
		T_TName rel = new T_TName();
		try {
			CFS_TProxy csProxy = Finder.getConfigServer();
			String config = csProxy.GetServerTreeName();
			// For example, a tree name "Main" becomes "main" before it is used to fill the
			// template.
			config = config.toLowerCase();
			T_TCFS.FillTempl(rel, csProxy, config, null, null, null);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return rel;
	}	
	
	
	/// -------------------------------------------------------
	/// PRODUCT
	/// -------------------------------------------------------

	private class ProductSetupPanel extends JPanel
	{
		private TGC_TTemplateText	iName;
		private TGC_TLabel			iNameL;
		private TGC_TTemplateText	iProductID;
		private TGC_TLabel			iProductIDL;
		private TGC_TTemplateText	iCusID;
		private TGC_TLabel			iCusIDL;
		private JButton			iSelectCusButton;
		private TGC_TTemplateText 	iCusName;
		private TGC_TLabel			iCusNameL;
		private TGC_TTemplateText 	iCusRef;
		private TGC_TLabel			iCusRefL;
		private TGC_TLabel			iCat1L;
		private CategoryEditor		iCat1;
		private TGC_TLabel			iCat2L;
		private CategoryEditor		iCat2;
		private TGC_TLabel			iCat3L;
		private CategoryEditor		iCat3;
		private TGC_TTemplateText	iDescr;
		private TGC_TLabel			iDescrL;
		
		/**
		 * Creates a label and field pair for each product option, bound by option name:
		 * ProductName, ProductID, CusID, CusName, CusProdRef, ProductCat1 to ProductCat3 and
		 * ProductDesc. layoutOnPanel runs last, because it places these already-built components.
		 */
		ProductSetupPanel()
		{
			// Shared by the five single-line fields, which reject newline and tab and never allow
			// URLs.
			char[] illegalChars = new char[] {'\n','\t'};
			// Empty set for the description field, which accepts every character and always allows
			// URLs.
			char[] illegal2 = new char[] {};

			iNameL = new TGC_TLabel(Loc.translate("a2p.label.ProductName"));
			iName = new TGC_TTemplateText(iModel, "ProductName");
			iName.AllowURLNever();
			iName.setIllegalCharacterSet(illegalChars);
			iName.setTemplate(iTName);
			iNameL.setLabelFor(iName);
			iProductIDL = new TGC_TLabel(Loc.translate("a2p.label.ProductID"));
			iProductID = new TGC_TTemplateText(iModel, "ProductID");
			iProductID.AllowURLNever();
			iProductID.setIllegalCharacterSet(illegalChars);
			iProductID.setTemplate(iTName);
			iProductIDL.setLabelFor(iProductID);
			iCusIDL = new TGC_TLabel(Loc.translate("a2p.label.CustomerID"));
			iCusID = new TGC_TTemplateText(iModel, "CusID");
			iCusID.AllowURLNever();
			iCusID.setIllegalCharacterSet(illegalChars);
			iCusID.setTemplate(iTName);
			iCusIDL.setLabelFor(iCusID);
			iSelectCusButton = new JButton(Loc.translate("a2p.button.Select"));
			iSelectCusButton.addActionListener(new CustomerBrowser());
			iCusNameL = new TGC_TLabel(Loc.translate("a2p.label.CustomerName"));
			iCusName = new TGC_TTemplateText(iModel, "CusName");
			iCusName.AllowURLNever();
			iCusName.setIllegalCharacterSet(illegalChars);
			iCusName.setTemplate(iTName);
			iCusNameL.setLabelFor(iCusName);
			iCusRefL = new TGC_TLabel(Loc.translate("a2p.label.CusProdRef"));
			iCusRef = new TGC_TTemplateText(iModel, "CusProdRef");
			iCusRef.AllowURLNever();
			iCusRef.setIllegalCharacterSet(illegalChars);
			// Takes the template named by this string, not the shared iTName that the other
			// product fields use.
			iCusRef.setTemplate("AddToProductsTask", true, true);
			iCusRefL.setLabelFor(iCusRef);
			iCat1 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCT_CATEGORY_1, iModel, "ProductCat1");
			iCat1.setTemplates(iTName);
			// The label text is the category's configured name plus a colon. For example "Color"
			// gives "Color:", and a null or blank name falls back to "Category1:". When the name
			// is not custom, a translated display name is also set on the label.
			String catName = iCat1.getCategoryName();
			if (catName == null || catName.trim().length() <= 0)
			{
				catName = "Category1";
			}
			catName += ":";
			iCat1L = new TGC_TLabel(catName);
			if (!iCat1.isCustomName())
			{
				iCat1L.setDisplayName(Loc.translate("a2p.pubparam.ProductCategory1"));
			}
			iCat1L.setLabelFor(iCat1);
			iCat2 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCT_CATEGORY_2, iModel, "ProductCat2");
			iCat2.setTemplates(iTName);
			catName = iCat2.getCategoryName();
			if (catName == null || catName.trim().length() <= 0)
			{
				catName = "Category2";
			}
			catName += ":";
			iCat2L = new TGC_TLabel(catName);
			if (!iCat2.isCustomName())
			{
				iCat2L.setDisplayName(Loc.translate("a2p.pubparam.ProductCategory2"));
			}
			iCat2L.setLabelFor(iCat2);
			iCat3 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCT_CATEGORY_3, iModel, "ProductCat3");
			iCat3.setTemplates(iTName);
			catName = iCat3.getCategoryName();
			if (catName == null || catName.trim().length() <= 0)
			{
				catName = "Category3";
			}
			catName += ":";
			iCat3L = new TGC_TLabel(catName);
			if (!iCat3.isCustomName())
			{
				iCat3L.setDisplayName(Loc.translate("a2p.pubparam.ProductCategory3"));
			}
			iCat3L.setLabelFor(iCat3);
			iDescrL = new TGC_TLabel(Loc.translate("a2p.label.Description"));
			iDescr = new TGC_TTemplateText(false, iModel, "ProductDesc");
			iDescr.setTemplate(iTName);
			iDescr.setIllegalCharacterSet(illegal2);		// All characters allowed
			iDescr.AllowURLAlways();
			iDescrL.setLabelFor(iDescr);
			layoutOnPanel();
		}

		/**
		 * Lays out a GridBagLayout with labels in column 0, rows 0 to 8, and fields in column 1 on
		 * the same rows. Fields get weightx 1 so they take the spare width.
		 */
		private void layoutOnPanel()
		{
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			Insets insets = new Insets(2,2,2,2);
			int x = 0;
			int y = 0;
			iModel.addItem(this, iNameL, gbc, insets, x, y++, 1);
			iModel.addItem(this, iProductIDL, gbc, insets, x, y++, 1);
			iModel.addItem(this, iCusIDL, gbc, insets, x, y++, 1);
			iModel.addItem(this, iCusNameL, gbc, insets, x, y++, 1);
			iModel.addItem(this, iCusRefL, gbc, insets, x, y++, 1);
			iModel.addItem(this, iCat1L, gbc, insets, x, y++, 1);
			iModel.addItem(this, iCat2L, gbc, insets, x, y++, 1);
			iModel.addItem(this, iCat3L, gbc, insets, x, y++, 1);
			// The description label is anchored NORTHWEST with a 4-pixel top inset so it stays at
			// the top of the tall description area instead of centering beside it.
			iModel.addItem(this, iDescrL, gbc, new Insets(4,2,2,2), x, y++, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE);
			x++;
			y = 0;
			gbc.weightx = 1.0;
			iModel.addItem(this, iName, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			iModel.addItem(this, iProductID, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			// y is not advanced here, so the Select button on the next call lands on the same row
			// as the customer ID, in column 2.
			iModel.addItem(this, iCusID, gbc, insets, x, y, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			// The button gets weightx 0 so it does not take extra width. The weight goes back to 1
			// for the remaining fields.
			gbc.weightx = 0.0;
			iModel.addItem(this, iSelectCusButton, gbc, insets, x + 1, y++);
			gbc.weightx = 1.0;
			iModel.addItem(this, iCusName, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			iModel.addItem(this, iCusRef, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			iModel.addItem(this, iCat1, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			iModel.addItem(this, iCat2, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			iModel.addItem(this, iCat3, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			// Set only before the last item, so the description row absorbs the spare vertical
			// space and fills BOTH ways.
			gbc.weighty = 1.0;
			iModel.addItem(this, iDescr, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		}

		/**
		 * Pulls each product option from the model into its widget, the three category editors
		 * included.
		 */
		void update()
		{
			iName.update();
			iProductID.update();
			iCusName.update();
			iCusID.update();
			iCusRef.update();
			iCat1.update();
			iCat2.update();
			iCat3.update();
			iDescr.update();
		}

		/**
		 * The category editors are not launched here. Only the six text fields are.
		 */
		void launch()
		{
			iName.launch();
			iProductID.launch();
			iCusName.launch();
			iCusID.launch();
			iCusRef.launch();
			iDescr.launch();
		}

		/**
		 * Opens the customer selection dialog over the window holding the clicked button. A chosen
		 * customer writes its id into the customer ID field and its name into the name field,
		 * which gets "" when the name is null. A null result leaves both fields unchanged.
		 */
		private class CustomerBrowser implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				J_TCustomerWrapper customer = CU_TSelectionDialog.ChooseCustomer(BGUtilities.WindowForComponent((Component)e.getSource()));
				if (customer != null)
				{
					iCusID.setText(customer.getId());
					if (customer.getName() != null)
					{
						iCusName.setText(customer.getName());
					} else {
						iCusName.setText("");
					}
				}
			}
		}

	}	

	/// -------------------------------------------------------
	/// PART
	/// -------------------------------------------------------

	private class PartSetupPanel extends JPanel
	{
		private TGC_TTemplateText	iName;
		private TGC_TLabel			iNameL = new TGC_TLabel(Loc.translate("a2p.label.PartName"));
		private TGC_TLabel			iDataZoneL;
		private TGC_TSmartDestinationSelector iDataZone;
		private TGC_TLabel			iCat1L;
		private CategoryEditor		iCat1;
		private TGC_TLabel			iCat2L;
		private CategoryEditor		iCat2;
		private TGC_TLabel			iCat3L;
		private CategoryEditor		iCat3;
		
		/**
		 * Part tab: a part name, a data zone destination selector and three part category editors.
		 * Their labels use the same fallback and colon rule as the product tab.
		 */
		PartSetupPanel()
		{
			// Unlike the product tab's single-line fields, this field sets no illegal character
			// set.
			iName = new TGC_TTemplateText(true, iModel, "PartName");
			iName.AllowURLNever();
			iName.setTemplate(iTName);
			iNameL.setLabelFor(iName);
			iDataZoneL = new TGC_TLabel(Loc.translate("a2p.label.DataZone"));
			iDataZone = new TGC_TSmartDestinationSelector(iModel, "DataZone");
			// The destination browser only lets the user choose directories.
			iDataZone.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
			iDataZone.setTemplate(iTName);
			iDataZoneL.setLabelFor(iDataZone);
			iCat1 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCTPART_CATEGORY_1, iModel, "PartCat1");
			iCat1.setTemplates(iTName);
			String catName = iCat1.getCategoryName();
			if (catName == null || catName.trim().length() <= 0)
			{
				catName = "Category1";
			}
			catName += ":";
			iCat1L = new TGC_TLabel(catName);
			if (!iCat1.isCustomName())
			{
				iCat1L.setDisplayName(Loc.translate("a2p.pubparam.PartCategory1"));
			}
			iCat1L.setLabelFor(iCat1);
			iCat2 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCTPART_CATEGORY_2, iModel, "PartCat2");
			iCat2.setTemplates(iTName);
			catName = iCat2.getCategoryName();
			if (catName == null || catName.trim().length() <= 0)
			{
				catName = "Category2";
			}
			catName += ":";
			iCat2L = new TGC_TLabel(catName);
			if (!iCat2.isCustomName())
			{
				iCat2L.setDisplayName(Loc.translate("a2p.pubparam.PartCategory2"));
			}
			iCat2L.setLabelFor(iCat2);
			iCat3 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCTPART_CATEGORY_3, iModel, "PartCat3");
			iCat3.setTemplates(iTName);
			catName = iCat3.getCategoryName();
			if (catName == null || catName.trim().length() <= 0)
			{
				catName = "Category3";
			}
			catName += ":";
			iCat3L = new TGC_TLabel(catName);
			if (!iCat3.isCustomName())
			{
				iCat3L.setDisplayName(Loc.translate("a2p.pubparam.PartCategory3"));
			}
			iCat3L.setLabelFor(iCat3);
			layoutOnPanel();
		}

		/**
		 * Labels go in column 0, rows 0 to 4, and the fields go in column 1 on the same rows.
		 */
		private void layoutOnPanel()
		{
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			Insets insets = new Insets(2,2,2,2);
			int x = 0;
			int y = 0;
			iModel.addItem(this, iNameL, gbc, insets, x, y++, 1);
			iModel.addItem(this, iDataZoneL, gbc, insets, x, y++, 1);
			iModel.addItem(this, iCat1L, gbc, insets, x, y++, 1);
			iModel.addItem(this, iCat2L, gbc, insets, x, y++, 1);
			iModel.addItem(this, iCat3L, gbc, insets, x, y++, 1);
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			// An empty label in row 5 with weightx and weighty 1 and BOTH fill takes the spare
			// space, so the real rows stay packed at the top.
			iModel.addItem(this, new TGC_TLabel(""), gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			x++;
			y = 0;
			// weighty is reset so the field rows in column 1 do not grow vertically.
			gbc.weighty = 0.0;
			gbc.weightx = 1.0;
			iModel.addItem(this, iName, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			iModel.addItem(this, iDataZone, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			iModel.addItem(this, iCat1, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			iModel.addItem(this, iCat2, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			iModel.addItem(this, iCat3, gbc, insets, x, y++, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		}

		void update()
		{
			iName.update();
			iDataZone.update();
			iCat1.update();
			iCat2.update();
			iCat3.update();
		}

		/**
		 * Only the part name field is launched. The data zone and category editors are only
		 * updated.
		 */
		void launch()
		{
			iName.launch();
		}
	}	

	
	
	/// -------------------------------------------------------
	/// UPDATING
	/// -------------------------------------------------------

	private class UpdatingPanel extends JPanel
	{
		// Product rules
		private TGC_TLabel			iUpdatingInfo;
		private TGC_TComboBox		iProductRules;
		private TGC_TLabel			iProductRulesL;
		// Part rules
		private TGC_TComboBox		iPartRules;
		private TGC_TLabel			iPartRulesL;
		// File rules
		private TGC_TComboBox		iFileRules;
		private TGC_TLabel			iFileRulesL;
		// Check boxes
		private TGC_TCheckBox		iLinkGlobal;
		private TGC_TCheckBox		iCreateCustomer;

		/**
		 * Updating tab: three combo boxes list the constants of the ProductRule, PartRule and
		 * FileRule enums, and two check boxes follow.
		 */
		UpdatingPanel()
		{
			iUpdatingInfo = new TGC_TLabel(Loc.translate("a2p.label.WhenProductAlreadyExists"));
			//---
			// Product rules
			//---
			A2P_TOptionNames.ProductRule[] values = A2P_TOptionNames.ProductRule.values();
			// For each enum constant, the stored value is its name and the shown text is the
			// translation of the prefix plus that name. For example, a constant X gives the value
			// "X" and text from the key "a2p.product.rule.X". Index i keeps the two lists aligned.
			Vector<String> rules = new Vector<String>(values.length);
			String[] names = new String[values.length];
			for (int i = 0; i < values.length; i++)
			{
				rules.add(values[i].name());
				names[i] = Loc.translate("a2p.product.rule."+values[i].name());
			}
			iProductRules = new TGC_TComboBox(iModel, "ProductRule", rules, names);
			iProductRulesL = new TGC_TLabel(Loc.translate("a2p.label.ProductRules"));
			iProductRulesL.setLabelFor(iProductRules);
			//---
			// Part rules
			//---
			A2P_TOptionNames.PartRule[] values2 = A2P_TOptionNames.PartRule.values();
			// rules and names are reused with fresh instances for part rules, built the same way
			// with the "a2p.part.rule." prefix.
			rules = new Vector<String>(values2.length);
			names = new String[values2.length];
			for (int i = 0; i < values2.length; i++)
			{
				rules.add(values2[i].name());
				names[i] = Loc.translate("a2p.part.rule."+values2[i].name());
			}
			iPartRules = new TGC_TComboBox(iModel, "PartRule", rules, names);
			iPartRulesL = new TGC_TLabel(Loc.translate("a2p.label.PartRules"));
			iPartRulesL.setLabelFor(iPartRules);
			//---
			// File rules
			//---
			A2P_TOptionNames.FileRule[] values3 = A2P_TOptionNames.FileRule.values();
			// Same construction again for file rules, with the "a2p.file.rule." prefix.
			rules = new Vector<String>(values3.length);
			names = new String[values3.length];
			for (int i = 0; i < values3.length; i++)
			{
				rules.add(values3[i].name());
				names[i] = Loc.translate("a2p.file.rule."+values3[i].name());
			}
			iFileRules = new TGC_TComboBox(iModel, "FileRule", rules, names);
			iFileRulesL = new TGC_TLabel(Loc.translate("a2p.label.FileRules"));
			iFileRulesL.setLabelFor(iFileRules);
			//---
			// Check boxes
			//---
			iLinkGlobal = new TGC_TCheckBox(iModel, Loc.translate("a2p.caption.LinkGlobal"), "LinkGlobal", false);
			iCreateCustomer = new TGC_TCheckBox(iModel, Loc.translate("a2p.caption.CreateCustomer"), "CreateCustomer", false);
			//---
			// Layout
			//---
			layoutOnPanel();
		}
		/**
		 * Column 0 holds the info label in row 0, the rule labels in rows 1 to 3 and the check
		 * boxes in rows 4 and 5. y restarts at 1 for column 1, so each combo box lines up with its
		 * label. ins2 indents by 6 pixels, and ins3 by 0.
		 */
		void layoutOnPanel()
		{
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			Insets insets = new Insets(2,4,2,2);
			Insets ins2 = new Insets(2,6,2,2);
			Insets ins3 = new Insets(2,0,2,2);
			int x = 0;
			int y = 0;
			iModel.addItem(this, iUpdatingInfo, gbc, insets, x, y++);
			iModel.addItem(this, iProductRulesL, gbc, ins2, x, y++, 1);
			iModel.addItem(this, iPartRulesL, gbc, ins2, x, y++, 1);
			iModel.addItem(this, iFileRulesL, gbc, ins2, x, y++, 1);
			iModel.addItem(this, iLinkGlobal, gbc, ins3, x, y++);
			iModel.addItem(this, iCreateCustomer, gbc, ins3, x, y++);
			x++;
			y = 1;
			iModel.addItem(this, iProductRules, gbc, ins2, x, y++, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			iModel.addItem(this, iPartRules, gbc, ins2, x, y++, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			iModel.addItem(this, iFileRules, gbc, ins2, x, y++, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			// pad
			x++;
			// A filler in column 2, row 6, one row below the last check box, takes all spare width
			// and height. This keeps the controls in the top-left corner.
			y = 6;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			iModel.addItem(this, new TGC_TLabel(""), gbc, ins2, x, y);
		}

		void update()
		{
			iProductRules.update();
			iPartRules.update();
			iFileRules.update();
			iLinkGlobal.update();
			iCreateCustomer.update();
		}

		/**
		 * Only the two check boxes are launched. The combo boxes are only updated.
		 */
		void launch()
		{
			iLinkGlobal.launch();
			iCreateCustomer.launch();
		}
	}

	/// --------------------------------------------------------
	/// ADVANCED
	/// --------------------------------------------------------

	private static class CategoryEditor extends ProductCategoryPane implements ActionListener, FocusListener
	{
		/**
		 * Where the category is stored. For copies built by Publishable this is a separate
		 * TGF_TSimpleOptionsModel, not the panel's model.
		 */
		private TGF_IOptions iModel;
		private String iOption;
		
		/**
		 * Calls the ProductCategoryPane constructor with null as its first argument and three true
		 * flags. The editor registers itself for action and focus events, so a selection or
		 * leaving the field commits. The Publishable is built around this editor and not stored
		 * here.
		 */
		private CategoryEditor(ECategoryType type, TGF_IOptions model, String option)
		{
			super(null, type, true, true, true);
			iModel = model;
			iOption = option;
			addActionListener(this);
			addFocusListener(this);
			new Publishable(this);
		}
		
		/**
		 * Reads the option as a String and shows it. A non-String value would throw
		 * ClassCastException at the cast.
		 */
		private void update()
		{
			String cat = (String)iModel.getOption(iOption);
			setCategory(cat);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			commit();
		}
		
		private TGF_IOptions getOptionsModel()
		{
			return iModel;
		}
		
		private String getOptionName()
		{
			return iOption;
		}
		
		/**
		 * Lets the pane commit first, then stores the category. A null category is stored as "",
		 * so this path never writes null into the model.
		 */
		protected void commit()
		{
			super.commit();
			String cat = getCategory();
			if (cat == null)
			{
				cat = "";
			}
			iModel.setOption(iOption, cat);
		}
		
		/**
		 * Nothing happens on focus gain. The commit waits for focus loss.
		 */
		public void focusGained(FocusEvent e)
		{
		}
		
		public void focusLost(FocusEvent e)
		{
			commit();
		}
		
		/**
		 * Publishes a category editor as a SmartText public parameter, exposing its option name
		 * and its model's public parameters.
		 */
		private static class Publishable extends TGFS_TAbstractPublishable
		{
			/**
			 * Constructor
			 * 
			 * @param editor
			 */
			public Publishable(CategoryEditor editor)
			{
				super(editor);
			}
			
			protected AT_ITypeInfo createTypeInfo()
			{
				return new AT_TSimpleType(AT_TSimpleType.Type.SmartText);
			}
			
			/**
			 * Besides registering on the pane, the listener is added to every child component, so
			 * a mouse event on any part of the editor reaches it.
			 */
			protected void addPublicParameterMouseListener(MouseListener l)
			{
				super.addPublicParameterMouseListener(l);
				Component[] comps = ((CategoryEditor)getComponent()).getComponents();
				for (Component element : comps) {
					element.addMouseListener(l);
				}
			}
			
			/**
			 * Removes in the reverse order of adding: the children first, then the pane itself.
			 */
			protected void removePublicParameterMouseListener(MouseListener l)
			{
				Component[] comps = ((CategoryEditor)getComponent()).getComponents();
				for (Component element : comps) {
					element.removeMouseListener(l);
				}
				super.removePublicParameterMouseListener(l);
			}
			
			public String getOptionName()
			{
				return ((CategoryEditor)getComponent()).getOptionName();
			}
			
			/**
			 * Returns null when the editor has no options model.
			 */
			public TGFS_TPublicParametersModel getPublicParametersModel()
			{
				CategoryEditor editor = ((CategoryEditor)getComponent()); 
				return (editor.getOptionsModel() == null) ? null : editor.getOptionsModel().getPublicParametersModel();
			}
			
			/**
			 * Builds a separate CategoryEditor with the same category type and option name over a
			 * fresh simple options model. It copies the source editor's template name from
			 * getSNModel. Edits in the publishable editor go to the copy's model, not the panel's.
			 */
			protected TGFS_TAbstractPublishableEditor getPublishableEditor()
			{
				CategoryEditor editor = ((CategoryEditor)getComponent());
				CategoryEditor copy = new CategoryEditor(editor.getCategoryType(), new TGF_TSimpleOptionsModel(), editor.getOptionName());
				copy.setTemplates(editor.getSNModel().GetTName());
				return new Editor(copy);
			}
		}
		
		private static class Editor extends TGFS_TAbstractPublishableEditor
		{
			/**
			 * Constructor
			 * @param editor
			 */
			public Editor(CategoryEditor editor)
			{
				super(editor);
			}
			
			/**
			 * Commits the copy's current selection into its own model, then returns the stored
			 * value, which is "" when no category is chosen.
			 */
			protected Object launch()
			{
				CategoryEditor editor = (CategoryEditor)getEditorComponent();
				editor.commit();
				return editor.getOptionsModel().getOption(editor.getOptionName());
			}
			
			/**
			 * Writes the value into the copy's model, then refreshes the display. update casts the
			 * value to String, so it must be a String or null.
			 */
			protected void update(Object value)
			{
				CategoryEditor editor = (CategoryEditor)getEditorComponent();
				editor.getOptionsModel().setOption(editor.getOptionName(), value);
				editor.update();
			}
		}
	}
}
