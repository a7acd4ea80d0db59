package com.ralletor.bg.core.server.products.bs.task.a2p.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.products.bs.task.a2p.A2P_TOptionNames;
import com.ralletor.bg.core.server.products.bs.ui.ProductCategoryPane;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.customer.CU_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.pilot2.plugins.ordermaterial.OMAT_TSelectionDialog;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TJobLocationSelectProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_TTextFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Options panel for the A2P task.
 */
public class A2P_TOptionsPanel extends TGF_TAbstractOptionsPanel {

	static {
		Loc.addDatabase("a2p_panel");
	}

	/**
	 * Gets the category label for the product.
	 * @param pEditor the product category.
	 * @param pNumber the number of the category.
	 * @return the category label.
	 */
	private static String getProductCategoryLabel(CategoryEditor pEditor, int pNumber) {
		// A null or blank category name falls back to a numbered label, e.g. "Category2". A colon
		// is always appended, giving "Category2:".
		String cat = pEditor.getCategoryName();
		if (cat == null || cat.trim().isEmpty()) {
			cat = "Category" + pNumber;
		}
		return cat + ":";
	}

	/**
	 * Gets the category display name for the product.
	 * @param pEditor the category editor.
	 * @param pNumber the number of the category.
	 * @return the category display name.
	 */
	private static String getProductCategoryDisplayName(CategoryEditor pEditor, int pNumber) {
		// A custom category name becomes the display name via its label text. Otherwise a numbered
		// key is translated, e.g. "a2p.pubparam.ProductCategory2".
		return (pEditor.isCustomName() ? TGC_TLabel.getDisplayNameFromLabelText(getProductCategoryLabel(pEditor, pNumber))
				: Loc.translate("a2p.pubparam.ProductCategory" + pNumber));
	}

	/**
	 * Gets the category label for the part.
	 * @param pEditor the part category.
	 * @param pNumber the number of the category.
	 * @return the category label.
	 */
	private static String getProductPartCategoryLabel(CategoryEditor pEditor, int pNumber) {
		// Same fallback as the product label; the two differ only in the display-name key.
		String cat = pEditor.getCategoryName();
		if (cat == null || cat.trim().isEmpty()) {
			cat = "Category" + pNumber;
		}
		return cat + ":";
	}

	/**
	 * Gets the category display name for the part.
	 * @param pEditor the category editor.
	 * @param pNumber the number of the category.
	 * @return the category display name.
	 */
	private static String getProductPartCategoryDisplayName(CategoryEditor pEditor, int pNumber) {
		// A non-custom name uses the part key, e.g. "a2p.pubparam.PartCategory3".
		return (pEditor.isCustomName() ? TGC_TLabel.getDisplayNameFromLabelText(getProductPartCategoryLabel(pEditor, pNumber))
				: Loc.translate("a2p.pubparam.PartCategory" + pNumber));
	}

	/**
	 * Retrieves the parameter by name from the specified vector.
	 * 
	 * @param pName the name of the parameter.
	 * @param pParameters the vector of parameters to search.
	 * @return parameter with the specified name, or null.
	 */
	private static Hashtable<String, Object> getParameterByName(String pName, Vector<Hashtable<String, Object>> pParameters) {
		// A null name or a null list gives null. Matching ignores case, the first match wins, and
		// entries without a "Name" never match.
		if (pName == null || pParameters == null) {
			return null;
		}
		for (Hashtable<String, Object> searchedParameter : pParameters) {
			String name = (String) searchedParameter.get("Name");
			if (pName.equalsIgnoreCase(name)) {
				return searchedParameter;
			}
		}
		return null;
	}

	/** Has the panel been initialized yet? */
	private boolean iInitialized = false;

	/** Template model */
	private SN_TModel iTemplateModel;

	/** Options model for this panel */
	private A2P_TOptionsModel iModel = (A2P_TOptionsModel) getModel();

	/** Product / product part setup */
	private BG_TComboBox<String> iSetupSelection;
	/** Used for the different cards in case of setup changes */
	private SetupCardsPanel iSetupCardsPanel;
	/** Panel containing the product options */
	private ProductSetupPanel iProductPanel;
	/** Panel containing the product parameters */
	private ParametersPanel iProductParametersPanel;
	/** Panel containing the product part options */
	private PartSetupPanel iPartPanel;
	/** Panel containing the product part parameters */
	private ParametersPanel iPartParametersPanel;
	/** Panel containing the product updating options */
	private ProductUpdatingPanel iProductUpdatingPanel;
	/** Panel containing the product part updating options */
	private PartUpdatingPanel iPartUpdatingPanel;

	/**
	 * Creates a new options panel.
	 */
	public A2P_TOptionsPanel() {
		super(new A2P_TOptionsModel());
	}

	public void update() {
		// The sub-panels are built lazily on the first update. launch needs update to have run at
		// least once, because before that every sub-panel field is null.
		if (!iInitialized) {
			initialize();
			iInitialized = true;
		}
		iProductPanel.update();
		iProductParametersPanel.update();
		iPartPanel.update();
		iPartParametersPanel.update();
		iProductUpdatingPanel.update();
		iPartUpdatingPanel.update();
	}

	public void launch() {
		iProductPanel.launch();
		iProductParametersPanel.launch();
		iPartPanel.launch();
		iPartParametersPanel.launch();
		iProductUpdatingPanel.launch();
		iPartUpdatingPanel.launch();
	}

	public boolean isPackable() {
		return true;
	}

	/**
	 * Initializes the options panel.
	 */
	private void initialize() {
		// Must come first: every sub-panel constructor below reads iTemplateModel.
		iTemplateModel = new SN_TModel(iModel.getTemplateNames());

		iSetupCardsPanel = new SetupCardsPanel();

		iProductPanel = new ProductSetupPanel();
		iProductParametersPanel = new ParametersPanel("ProductParameters", Loc.translate("a2p.pubparam.ProductParams"));
		iPartPanel = new PartSetupPanel();
		iPartParametersPanel = new ParametersPanel("PartParameters", Loc.translate("a2p.pubparam.PartParams"));
		iProductUpdatingPanel = new ProductUpdatingPanel();
		iPartUpdatingPanel = new PartUpdatingPanel();

		// The item order (product, then part) must match the card order added below. The selection
		// handler passes the selected index straight through as the card name.
		iSetupSelection = new BG_TComboBox<String>();
		iSetupSelection.addItem(Loc.translate("a2p.Product"));
		iSetupSelection.addItem(Loc.translate("a2p.ProductPart"));
		iSetupSelection.setSelectedIndex(0);

		TGC_TParameterContainer setupselection = new TGC_TParameterContainer(null, iSetupSelection, Loc.translate("a2p.label.SelectSetup"));
		BG_TParameterBox centeredSetup = new BG_TParameterBox();
		centeredSetup.add(Box.createHorizontalGlue());
		centeredSetup.add(setupselection);
		centeredSetup.add(Box.createHorizontalGlue());

		// Set panels border
		iProductPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		iProductParametersPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		iProductUpdatingPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		iPartPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		iPartParametersPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		iPartUpdatingPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());

		BG_TTabbedPane productTabPanel = new BG_TTabbedPane();
		productTabPanel.addTab(Loc.translate("a2p_panel.tab.general"), iProductPanel);
		productTabPanel.addTab(Loc.translate("a2p_panel.tab.parameters"), iProductParametersPanel);
		productTabPanel.addTab(Loc.translate("a2p_panel.tab.updating"), iProductUpdatingPanel);

		BG_TTabbedPane partTabPanel = new BG_TTabbedPane();
		partTabPanel.addTab(Loc.translate("a2p_panel.tab.general"), iPartPanel);
		partTabPanel.addTab(Loc.translate("a2p_panel.tab.parameters"), iPartParametersPanel);
		partTabPanel.addTab(Loc.translate("a2p_panel.tab.updating"), iPartUpdatingPanel);

		// Added in this order, the cards are named "0" for product and "1" for part.
		iSetupCardsPanel.addSetupCard(productTabPanel);
		iSetupCardsPanel.addSetupCard(partTabPanel);
		iSetupCardsPanel.setSelectedIndex(0);

		// GUI
		setLayout(new BorderLayout(0, 10));
		add(BorderLayout.PAGE_START, centeredSetup);
		add(BorderLayout.CENTER, iSetupCardsPanel);

		// Registered last, so the initial selection above triggers no handler call.
		iSetupSelection.addActionListener(new SetupSelectionHandler());
	}

	/**
	 * Shows the setup card matching the selected setup.
	 */
	private class SetupSelectionHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			iSetupCardsPanel.setSelectedIndex(iSetupSelection.getSelectedIndex());
		}
	}

	/**
	 * Panel that contains the product setup options.
	 */
	private class ProductSetupPanel extends BG_TPageBox {

		private TGC_TTemplateText iName;
		private TGC_TTemplateText iProductID;
		private TGC_TTemplateTextField iLocationCategory;
		private TGC_TTemplateText iCusID;
		private TGC_TTemplateText iCusName;
		private TGC_TTemplateText iCusRef;
		private TGC_TTemplateText iOrderMaterial;
		private CategoryEditor iCat1;
		private CategoryEditor iCat2;
		private CategoryEditor iCat3;
		private TGC_TTemplateText iDescr;

		public ProductSetupPanel() {
			setOpaque(false);

			// The multi-line description gets no restrictions; single-line fields reject newline
			// and tab.
			final char[] noIllegalChars = {};
			final char[] oneLineIllegalChars = { '\n', '\t' };

			iName = new TGC_TTemplateText(iModel, "ProductName", iTemplateModel);
			iName.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.ProductName")));
			iName.AllowURLNever();
			iName.setIllegalCharacterSet(oneLineIllegalChars);

			iProductID = new TGC_TTemplateText(iModel, "ProductID", iTemplateModel);
			iProductID.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.ProductID")));
			iProductID.AllowURLNever();
			iProductID.setIllegalCharacterSet(oneLineIllegalChars);

			iLocationCategory = new TGC_TTemplateTextField(iModel, "ProductLocationCat", iTemplateModel);
			iLocationCategory.setSelectProvider(new TGC_TJobLocationSelectProvider(iModel.GetProxyProvider().GetJobProxy()));
			iLocationCategory.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.LocationCategory")));

			JButton cusBrowserbutton = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
			cusBrowserbutton.setUI(new BG_TIconButtonUI());
			// Non-focusable, so it is skipped in focus traversal and clicking it does not take
			// keyboard focus.
			cusBrowserbutton.setFocusable(false);
			cusBrowserbutton.addActionListener(new CustomerBrowser());

			iCusID = new TGC_TTemplateText(iModel, "CusID", iTemplateModel);
			iCusID.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.CustomerID")));
			iCusID.AllowURLNever();
			iCusID.setIllegalCharacterSet(oneLineIllegalChars);
			// The browse button sits inside the customer ID field's scroll pane.
			iCusID.getSNField().getScrollPane().addButton(cusBrowserbutton);

			iCusName = new TGC_TTemplateText(iModel, "CusName", iTemplateModel);
			iCusName.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.CustomerName")));
			iCusName.AllowURLNever();
			iCusName.setIllegalCharacterSet(oneLineIllegalChars);

			iCusRef = new TGC_TTemplateText(iModel, "CusProdRef", iTemplateModel);
			iCusRef.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.CusProdRef")));
			iCusRef.AllowURLNever();
			iCusRef.setIllegalCharacterSet(oneLineIllegalChars);

			JButton orderMatBrowserbutton = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
			orderMatBrowserbutton.setUI(new BG_TIconButtonUI());
			orderMatBrowserbutton.setFocusable(false);
			orderMatBrowserbutton.addActionListener(new OrderMaterialBrowser());

			iOrderMaterial = new TGC_TTemplateText(iModel, "OrderMaterial", iTemplateModel);
			iOrderMaterial.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.OrderMaterial")));
			iOrderMaterial.setIllegalCharacterSet(oneLineIllegalChars);
			iOrderMaterial.getSNField().getScrollPane().addButton(orderMatBrowserbutton);

			iCat1 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCT_CATEGORY_1, iModel, "ProductCat1");
			iCat1.setDisplayName(getProductCategoryDisplayName(iCat1, 1));
			iCat1.setTemplates(iTemplateModel.GetTName());

			iCat2 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCT_CATEGORY_2, iModel, "ProductCat2");
			iCat2.setDisplayName(getProductCategoryDisplayName(iCat2, 2));
			iCat2.setTemplates(iTemplateModel.GetTName());

			iCat3 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCT_CATEGORY_3, iModel, "ProductCat3");
			iCat3.setDisplayName(getProductCategoryDisplayName(iCat3, 3));
			iCat3.setTemplates(iTemplateModel.GetTName());

			iDescr = new TGC_TTemplateText(iModel, "ProductDesc", iTemplateModel, false);
			iDescr.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.Description")));
			iDescr.setIllegalCharacterSet(noIllegalChars);
			iDescr.AllowURLAlways();
			iDescr.getSNField().setRows(5);
			// When multi lined, add it to a scroll pane for proper looking.
			TGC_TTemplateTextFieldContainer scroller = new TGC_TTemplateTextFieldContainer(iDescr.getSNField());

			// Putting the components on the panel
			TGC_TParameterGroup group = new TGC_TParameterGroup(true);
			add(new TGC_TParameterContainer(group, iName, Loc.translate("a2p.label.ProductName"), true));
			add(new TGC_TParameterContainer(group, iProductID, Loc.translate("a2p.label.ProductID"), true));
			add(new TGC_TParameterContainer(group, iLocationCategory.getScrollPane(), Loc.translate("a2p.label.LocationCategory"), true));
			add(new TGC_TParameterContainer(group, iCusID, Loc.translate("a2p.label.CustomerID"), true));
			add(new TGC_TParameterContainer(group, iCusName, Loc.translate("a2p.label.CustomerName"), true));
			add(new TGC_TParameterContainer(group, iCusRef, Loc.translate("a2p.label.CusProdRef"), true));
			add(new TGC_TParameterContainer(group, iOrderMaterial, Loc.translate("a2p.label.OrderMaterial"), true));
			add(new TGC_TParameterContainer(group, iCat1, getProductCategoryLabel(iCat1, 1), true));
			add(new TGC_TParameterContainer(group, iCat2, getProductCategoryLabel(iCat2, 2), true));
			add(new TGC_TParameterContainer(group, iCat3, getProductCategoryLabel(iCat3, 3), true));
			add(new TGC_TParameterContainer(group, scroller, Loc.translate("a2p.label.Description"), true));
		}

		public void update() {
			iName.update();
			iProductID.update();
			iLocationCategory.update();
			iCusName.update();
			iCusID.update();
			iCusRef.update();
			iOrderMaterial.update();
			iCat1.update();
			iCat2.update();
			iCat3.update();
			iDescr.update();
		}

		public void launch() {
			iName.launch();
			iProductID.launch();
			iCusName.launch();
			iCusID.launch();
			iCusRef.launch();
			iOrderMaterial.launch();
			iDescr.launch();
		}

		/**
		 * Browse listener to show the customer selection dialog and fill in the chosen customer.
		 */
		private class CustomerBrowser implements ActionListener {

			@Override
			public void actionPerformed(ActionEvent pEvent) {
				Component invoker = (Component) pEvent.getSource();
				Window parent = BGUtilities.WindowForComponent(invoker);
				J_TCustomerWrapper cust = CU_TSelectionDialog.ChooseCustomer(parent);

				// A cancelled selection returns null and leaves both options untouched.
				if (cust != null) {
					iModel.setOption("CusID", cust.getId());
					// Each field is refreshed right after its option is set so it shows the new
					// model value.
					iCusID.update();

					// A customer without a name stores an empty string, so this path never writes
					// null to CusName.
					if (cust.getName() != null) {
						iModel.setOption("CusName", cust.getName());
					} else {
						iModel.setOption("CusName", "");
					}
					iCusName.update();

					iCusID.getSNField().requestFocusInWindow();
				}
			}
		}

		/**
		 * Browse listener to show the order material selection dialog and fill in the chosen order material.
		 */
		private class OrderMaterialBrowser implements ActionListener {

			@Override
			public void actionPerformed(final ActionEvent pEvent) {
				// The dialog is parented to the window holding the whole options panel, not to the
				// clicked button.
				Window parent = SwingUtilities.getWindowAncestor(A2P_TOptionsPanel.this);
				OMAT_TOrderMaterialWrapper orderMaterialWrapper = OMAT_TSelectionDialog.pickOrderMaterial(parent);
				if (orderMaterialWrapper != null) {
					iModel.setOption("OrderMaterial", orderMaterialWrapper.getName());
					iOrderMaterial.update();
					iOrderMaterial.getSNField().requestFocusInWindow();
				}
			}
		}
	}

	/**
	 * Panel containing the product/part parameters.
	 */
	private class ParametersPanel extends JPanel {

		private TGC_TListTable iParameters;

		public ParametersPanel(String pOptionName, String pDisplayName) {
			setOpaque(false);

			// Besides newline and tab, parameter names also reject '<', '/' and '>'.
			final char[] illegalChars = { '\n', '\t', '<', '/', '>' };

			iParameters = new TGC_TListTable(iModel, pOptionName);
			iParameters.setEditor(new ParameterEditor(iTemplateModel, illegalChars, iModel, pOptionName));
			iParameters.setColumnCount(2);
			iParameters.setColumnName(0, Loc.translate("a2p.header.Name"));
			iParameters.setColumnName(1, Loc.translate("a2p.header.Value"));

			TGC_THashtableFormatterAdapter nameFormatter =
					new TGC_THashtableFormatterAdapter("Name", new TGC_TTextFieldFormatter());
			// Column 0 renders the table's "Name" entry and column 1 its "Value"; this matches the
			// key order in the type info below.
			iParameters.setCellRenderer(0, new SN_TTextTableCellRenderer(iTemplateModel, nameFormatter));

			TGC_THashtableFormatterAdapter valueFormatter =
					new TGC_THashtableFormatterAdapter("Value", new TGC_TTextFieldFormatter());
			iParameters.setCellRenderer(1, new SN_TTextTableCellRenderer(iTemplateModel, valueFormatter));

			iParameters.setTypeInfo(new AT_TListType(
					new Vector<String>(Arrays.asList("Name", "Value")),
					new Vector<String>(Arrays.asList(Loc.translate("a2p.header.Name"), Loc.translate("a2p.header.Value"))),
					new Vector<AT_ITypeInfo>(
							Arrays.asList(
									new AT_TSimpleType(AT_TSimpleType.Type.SmartText),
									new AT_TSimpleType(AT_TSimpleType.Type.SmartText)))));
			iParameters.setDisplayName(pDisplayName);

			setLayout(new BorderLayout());
			add(BorderLayout.CENTER, iParameters);
		}

		public void update() {
			iParameters.update();
		}

		public void launch() {
		}
	}

	/**
	 * Panel containing the product part setup options.
	 */
	private class PartSetupPanel extends BG_TPageBox {

		private TGC_TTemplateText iName;
		private TGC_TSmartDestinationSelector iDataZone;
		private CategoryEditor iCat1;
		private CategoryEditor iCat2;
		private CategoryEditor iCat3;

		public PartSetupPanel() {
			setOpaque(false);

			iName = new TGC_TTemplateText(iModel, "PartName", iTemplateModel);
			iName.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.PartName")));
			iName.AllowURLNever();

			iDataZone = new TGC_TSmartDestinationSelector(iModel, "DataZone");
			iDataZone.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.DataZone")));
			iDataZone.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
			iDataZone.setTemplate(iTemplateModel.GetTName());

			iCat1 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCTPART_CATEGORY_1, iModel, "PartCat1");
			iCat1.setDisplayName(getProductPartCategoryDisplayName(iCat1, 1));
			iCat1.setTemplates(iTemplateModel.GetTName());

			iCat2 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCTPART_CATEGORY_2, iModel, "PartCat2");
			iCat2.setDisplayName(getProductPartCategoryDisplayName(iCat2, 2));
			iCat2.setTemplates(iTemplateModel.GetTName());

			iCat3 = new CategoryEditor(ProductCategoryPane.ECategoryType.PRODUCTPART_CATEGORY_3, iModel, "PartCat3");
			iCat3.setDisplayName(getProductPartCategoryDisplayName(iCat3, 3));
			iCat3.setTemplates(iTemplateModel.GetTName());

			// Putting the components on the panel
			TGC_TParameterGroup group = new TGC_TParameterGroup(true);
			add(new TGC_TParameterContainer(group, iName, Loc.translate("a2p.label.PartName"), true));
			add(new TGC_TParameterContainer(group, iDataZone, Loc.translate("a2p.label.DataZone"), true));
			add(new TGC_TParameterContainer(group, iCat1, getProductPartCategoryLabel(iCat1, 1), true));
			add(new TGC_TParameterContainer(group, iCat2, getProductPartCategoryLabel(iCat2, 2), true));
			add(new TGC_TParameterContainer(group, iCat3, getProductPartCategoryLabel(iCat3, 3), true));
		}

		public void update() {
			iName.update();
			iDataZone.update();
			iCat1.update();
			iCat2.update();
			iCat3.update();
		};

		public void launch() {
			iName.launch();
		}
	}

	/**
	 * Panel that shows updating of products.
	 */
	private class ProductUpdatingPanel extends BG_TPageBox {

		private TGC_TComboBox iProductRules;
		private TGC_TCheckBox iLinkGlobal;
		private TGC_TCheckBox iCreateCustomer;
		private TGC_TCheckBox iCreateOrderMaterial;

		public ProductUpdatingPanel() {
			setOpaque(false);

			// The option stores the enum constant's name(), while the combo shows its translation.
			// Both arrays follow values() order, so index i matches in each. Renaming a constant
			// changes the stored value and its translation key.
			A2P_TOptionNames.ProductRule[] rules = A2P_TOptionNames.ProductRule.values();
			Vector<String> rulesAllowed = new Vector<String>(rules.length);
			String[] rulesShown = new String[rules.length];
			for (int i = 0; i < rules.length; i++) {
				rulesAllowed.add(rules[i].name());
				rulesShown[i] = Loc.translate("a2p.product.rule." + rules[i].name());
			}
			iProductRules = new TGC_TComboBox(iModel, "ProductRule", rulesAllowed, rulesShown);
			iProductRules.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.ProductRules")));

			iLinkGlobal = new TGC_TCheckBox(iModel, Loc.translate("a2p.caption.LinkGlobal"), "LinkGlobal", false);
			iCreateCustomer = new TGC_TCheckBox(iModel, Loc.translate("a2p.caption.CreateCustomer"), "CreateCustomer", false);
			iCreateOrderMaterial = new TGC_TCheckBox(iModel, Loc.translate("a2p.caption.CreateOrderMaterial"), "CreateOrderMaterial", false);

			// Putting the components on the panel
			TGC_TParameterGroup group = new TGC_TParameterGroup(true);
			add(new JLabel(Loc.translate("a2p.label.WhenProductAlreadyExists")), "Horizontal");
			add(Box.createVerticalStrut(7));
			add(new TGC_TParameterContainer(group, iProductRules, Loc.translate("a2p.label.ProductRules")));
			add(new TGC_TParameterContainer(group, iLinkGlobal));
			add(new TGC_TParameterContainer(group, iCreateCustomer));
			add(new TGC_TParameterContainer(group, iCreateOrderMaterial));
		}

		public void update() {
			iProductRules.update();
			iLinkGlobal.update();
			iCreateCustomer.update();
			iCreateOrderMaterial.update();
		};

		public void launch() {
		}
	}

	/**
	 * Panel that shows updating of product parts.
	 */
	private class PartUpdatingPanel extends BG_TPageBox {

		private TGC_TComboBox iPartRules;
		private TGC_TComboBox iFileRules;

		public PartUpdatingPanel() {
			setOpaque(false);

			// Same pairing as the product rules: the stored name() and the "a2p.part.rule."
			// translation are index-aligned.
			A2P_TOptionNames.PartRule[] partRules = A2P_TOptionNames.PartRule.values();
			Vector<String> partRulesVector = new Vector<String>(partRules.length);
			String[] partRulesLocalized = new String[partRules.length];
			for (int i = 0; i < partRules.length; i++) {
				partRulesVector.add(partRules[i].name());
				partRulesLocalized[i] = Loc.translate("a2p.part.rule." + partRules[i].name());
			}
			iPartRules = new TGC_TComboBox(iModel, "PartRule", partRulesVector, partRulesLocalized);
			iPartRules.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.PartRules")));

			// File rules follow the same pattern with "a2p.file.rule." keys.
			A2P_TOptionNames.FileRule[] fileRules = A2P_TOptionNames.FileRule.values();
			Vector<String> fileRulesVector = new Vector<String>(fileRules.length);
			String[] fileRulesLocalized = new String[fileRules.length];
			for (int i = 0; i < fileRules.length; i++) {
				fileRulesVector.add(fileRules[i].name());
				fileRulesLocalized[i] = Loc.translate("a2p.file.rule." + fileRules[i].name());
			}
			iFileRules = new TGC_TComboBox(iModel, "FileRule", fileRulesVector, fileRulesLocalized);
			iFileRules.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("a2p.label.FileRules")));

			// Putting the components on the panel
			TGC_TParameterGroup group = new TGC_TParameterGroup(true);
			add(new JLabel(Loc.translate("a2p.label.WhenPartAlreadyExists")), "Horizontal");
			add(Box.createVerticalStrut(7));
			add(new TGC_TParameterContainer(group, iPartRules, Loc.translate("a2p.label.PartRules")));
			add(new TGC_TParameterContainer(group, iFileRules, Loc.translate("a2p.label.FileRules")));
		}

		public void update() {
			iPartRules.update();
			iFileRules.update();
		};

		public void launch() {
		}
	}

	/**
	 * Card panel holding the product and the product part setup.
	 */
	private static class SetupCardsPanel extends JPanel {

		public SetupCardsPanel() {
			super(new CardLayout());
			setOpaque(false);
		}

		/**
		 * Adds a new card, named after its index.
		 * @param pCard is the defined pane.
		 */
		public void addSetupCard(Component pCard) {
			// The card name is the component count before adding, so the first card is "0" and the
			// second is "1".
			add(pCard, String.valueOf(getComponentCount()));
		}

		/**
		 * Defines the main card to show.
		 * @param pIndex is the defined card.
		 */
		public void setSelectedIndex(int pIndex) {
			CardLayout layout = (CardLayout) getLayout();
			// CardLayout.show does nothing when no card has that name, so an out-of-range index
			// leaves the current card showing.
			layout.show(this, String.valueOf(pIndex));
		}
	}

	/**
	 * Editor for product and part parameters.
	 */
	private static class ParameterEditor implements TGC_TListTable.Editor {

		private SN_TModel iTemplateModel;
		private char[] iIllegalChars;
		private A2P_TOptionsModel iOptionsModel;
		private String iOptionName;

		/**
		 * Creates a new ParameterEditor.
		 * 
		 * @param pTemplateModel the template model.
		 * @param pIllegalChars the illegal characters for the fields in the editor.
		 * @param pOptionsModel the options model.
		 * @param pOptionName the parameter option name.
		 */
		public ParameterEditor(SN_TModel pTemplateModel, char[] pIllegalChars, A2P_TOptionsModel pOptionsModel, String pOptionName) {
			iTemplateModel = pTemplateModel;
			iIllegalChars = pIllegalChars;
			iOptionsModel = pOptionsModel;
			iOptionName = pOptionName;
		}

		@SuppressWarnings("unchecked")
		public Hashtable<String, Object> editValue(Window pParent, Hashtable<String, Object> pValue) {
			ParameterDialog dialog = null;
			Vector<Hashtable<String, Object>> vector = (Vector<Hashtable<String, Object>>) iOptionsModel.getOption(iOptionName);

			Hashtable<String, Object> initialValue = null;
			if (pValue != null) {
				// Copied before the dialog runs, so the original name is still known even if the
				// dialog changes the table it was given.
				initialValue = new Hashtable<String, Object>(pValue);
			}
			
			// Only JDialog and JFrame parents get a dialog; any other window makes the edit return
			// null with nothing changed.
			if (pParent instanceof JDialog) {
				dialog = new ParameterDialog((JDialog) pParent, pValue, iTemplateModel, iIllegalChars, vector);
			}
			else if (pParent instanceof JFrame) {
				dialog = new ParameterDialog((JFrame) pParent, pValue, iTemplateModel, iIllegalChars, vector);
			}

			if (dialog == null) {
				return null;
			}

			dialog.setModal(true);
			dialog.setVisible(true);
			// Null here means the dialog was cancelled, because cancel clears the parameter before
			// closing.
			pValue = dialog.getValue();
			if (pValue != null) {
				String parameterName = (String) pValue.get("Name");
				
				// A blank name discards the edit. If the name is new or has changed and another
				// entry already has it (compared ignoring case), that entry's Value is overwritten
				// in place and null is returned, so the list never gets a second row with that
				// name. Example: the list holds "Width"=10 and the user adds "width"=12; the
				// "Width" entry becomes 12 and no row is added.
				if (parameterName.isEmpty()) {
					pValue = null;
				} // We need to check if the Product parameter name and input name exists when it is not equal to the origin name.
				else if (vector != null && !vector.isEmpty() && 
						(initialValue == null || !parameterName.equals(initialValue.get("Name")))) {
					// Product parameter name is already availabe, set value to used parameter.
					// Value shall be replaced by the already availabe Product parameter.
					Hashtable<String, Object> searchedParameter = A2P_TOptionsPanel.getParameterByName(parameterName, vector);
					if (searchedParameter != null) {
						// getParameterByName returns the live table from the option vector, so
						// this put changes the stored option directly.
						searchedParameter.put("Value", pValue.get("Value"));
						pValue = null;
					}
				}
			}
			return pValue;
		}
	}

	/**
	 * Parameter dialog.
	 */
	private static class ParameterDialog extends BG_TOptionDialog {

		/** The parameter to set */
		private Hashtable<String, Object> iParameter;
		/** A copy of the original parameter */
		private Hashtable<String, Object> iOriginalParameter;
		/** The list of parameters to check */
		private Vector<Hashtable<String, Object>> iParameters;

		/** The name of the parameter. */
		private TGC_TTemplateText iNameField;
		/** The value of the parameter. */
		private TGC_TTemplateText iValueField;

		/**
		 * Creates a new ParameterDialog.
		 * 
		 * @param pParent the parent Window.
		 * @param pParameter the Hashtable to write the parameter to.
		 * @param pTemplateModel the template model
		 * @param pIllegalChars the illegal characters for the fields in the editor.
		 * @param pParameters Vector of Hashtables containing the parameters to check.
		 */
		public ParameterDialog(Window pParent, Hashtable<String, Object> pParameter, SN_TModel pTemplateModel, char[] pIllegalChars,
				Vector<Hashtable<String, Object>> pParameters) {
			super(pParent);
			initialize(pParameter, pTemplateModel, pIllegalChars, pParameters);
		}

		@Override
		public void cancel() {
			// Cleared before closing so getValue reports a cancel as null.
			iParameter = null;
			super.cancel();
		}

		@Override
		public void yes() {
			// Pending field edits are committed into the parameter table first; otherwise the Name
			// read below could be stale.
			BG_TSwingUtilities.commitWindow(this);
			String productPartParameterName = (String) iParameter.get("Name");
			
			
			// An existing parameter whose name did not change closes without a duplicate check. A
			// new parameter has no original, so it always goes through the check.
			if (iOriginalParameter != null && iOriginalParameter.get("Name").equals(productPartParameterName)) {
				// Parameter name is unchanged, so the dialog can be closed.
				super.yes();
				return;
			}
			else if (A2P_TOptionsPanel.getParameterByName(productPartParameterName, iParameters) != null) {
				// Another parameter with the same name is found. Ask for a replace.
				String message = Loc.translate("a2p.warning.msg.ParameterAlreadyExists", productPartParameterName);
				String title = Loc.translate("a2p.warning.info.ParameterAlreadyExists");
				if (Msg.yesc(this, message, title, Loc.translate("a2p.button.Replace")) == Msg.CANCEL) {
					// Cancel, don't close the dialog
					return;
				}
			}
			super.yes();
		}

		/**
		 * Initializes the dialog.
		 * 
		 * @param pParameter the Hashtable to write the parameter to.
		 * @param pTemplateModel the template model
		 * @param pIllegalChars the illegal characters for the fields in the editor.
		 * @param pParameters Vector of Hashtables containing the parameters to check.
		 */
		private void initialize(Hashtable<String, Object> pParameter, SN_TModel pTemplateModel, char[] pIllegalChars,
				Vector<Hashtable<String, Object>> pParameters) {
			setModal(true);
			setTitle(Loc.translate("a2p.title.Parameter"));

			iParameter = pParameter;
			iParameters = pParameters;
			// A new parameter starts with an empty Name and Value and no original. The empty name
			// is what makes editValue drop an add that was confirmed without a name.
			if (iParameter == null) {
				iParameter = new Hashtable<String, Object>();
				iParameter.put("Name", "");
				iParameter.put("Value", "");
				iOriginalParameter = null;
			}
			else {
				iOriginalParameter =  new Hashtable<String, Object>(iParameter);
			}

			// Both fields read and write the iParameter table through this adapter.
			TGF_TOptionsAdapter adapter = new TGF_TOptionsAdapter(iParameter);
			iNameField = new TGC_TTemplateText(adapter, "Name", pTemplateModel);
			iNameField.setColumns(25);
			iNameField.setIllegalCharacterSet(pIllegalChars);

			iValueField = new TGC_TTemplateText(adapter, "Value", pTemplateModel);
			iValueField.setColumns(25);

			TGC_TParameterGroup group = new TGC_TParameterGroup(true);

			JPanel content = new JPanel(true);
			content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
			content.add(new TGC_TParameterContainer(group, iNameField, Loc.translate("a2p.label.Name"), true));
			content.add(new TGC_TParameterContainer(group, iValueField, Loc.translate("a2p.label.Value"), true));
			content.add(Box.createVerticalGlue());

			setContent(content);

			// Runs after the fields exist so they show the parameter's current Name and Value.
			update();

			// Only a new parameter gets the "Add" caption on the yes button.
			if (pParameter == null) {
				getYesButton().setText(Loc.translate("applications.caption.ADD"));
			}
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			pack();
			// The packed size becomes the minimum, so the dialog cannot be shrunk below its
			// laid-out content.
			setMinimumSize(getSize());

			// A null reference component centres the dialog on the screen.
			setLocationRelativeTo(null);
		}

		/**
		 * Gets the parameter value if the user pressed OK.
		 * 
		 * @return the Value or null if the user pressed Cancel.
		 */
		private Hashtable<String, Object> getValue() {
			// When an existing parameter is edited, this is the same table that was passed in, not
			// a copy; after a cancel it is null.
			return iParameter;
		}

		/**
		 * Updates the dialog.
		 */
		private void update() {
			iNameField.update();
			iValueField.update();
		}
	}

	/**
	 * CategoryEditor is an editor used to set product categories from a UI.
	 */
	private static class CategoryEditor extends ProductCategoryPane implements ActionListener, FocusListener {

		/** options model where to get and set the option */
		private TGF_IOptions iModel;
		/** option name */
		private String iOption;
		/** the publishable adaptor of this component */
		private Publishable iPublishable;

		/**
		 * Creates a new CategoryEditor
		 * 
		 * @param pType the category type
		 * @param pModel the options model the options panel is part of
		 * @param pOption the name of the option set using this panel
		 */
		private CategoryEditor(ECategoryType pType, TGF_IOptions pModel, String pOption) {
			// Listens to itself, so each action and each focus loss writes the category back to
			// the option.
			super(null, pType, true, true, true);
			iModel = pModel;
			iOption = pOption;
			// The Publishable is only ever created here with this editor. That guarantees the
			// CategoryEditor casts on getComponent() below.
			iPublishable = new Publishable(this);
			addActionListener(this);
			addFocusListener(this);
			// Popup changes on the combo editor are routed to the publishable handler for
			// public-parameter handling.
			JComponent editor = (JComponent) getCategoriesComboBox().getEditor();
			editor.addPropertyChangeListener("popup",
					new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
		}

		/**
		 * Updates the value shown in the editor.
		 */
		private void update() {
			// The option is expected to hold a String or null.
			setCategory((String) iModel.getOption(iOption));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			commit();
		}

		/**
		 * Sets the display name for the category type.
		 * 
		 * @param pDisplayName the display name.
		 */
		public void setDisplayName(String pDisplayName) {
			iPublishable.setDisplayName(pDisplayName);
		}

		/**
		 * Returns the options model the option is part of.
		 * 
		 * @return the options model.
		 */
		private TGF_IOptions getOptionsModel() {
			return iModel;
		}

		/**
		 * Returns the option name.
		 * 
		 * @return the option name.
		 */
		private String getOptionName() {
			return iOption;
		}

		@Override
		protected void commit() {
			// The pane's own commit runs before the category is read. A null category is stored as
			// an empty string, so this never writes null.
			super.commit();
			String cat = getCategory();
			if (cat == null) {
				cat = "";
			}
			iModel.setOption(iOption, cat);

		}

		@Override
		public void focusGained(FocusEvent pEvent) {
		}

		@Override
		public void focusLost(FocusEvent pEvent) {
			commit();
		}

		/**
		 * Publishable for the CategoryEditor editor, needed for publish to work in the task GUI.
		 */
		private static class Publishable extends TGFS_TAbstractPublishable {

			/**
			 * Creates a new Publishable.
			 * 
			 * @param pPublishable the publishable the publishable is a part of.
			 */
			public Publishable(CategoryEditor pPublishable) {
				super(pPublishable);
			}

			protected AT_ITypeInfo createTypeInfo() {
				return new AT_TSimpleType(AT_TSimpleType.Type.SmartText);
			}

			@Override
			protected void addPublicParameterMouseListener(MouseListener pListener) {
				super.addPublicParameterMouseListener(pListener);
				// The listener is also added to each direct child, so clicks on the inner parts of
				// the editor reach it too.
				Component[] components = ((CategoryEditor) getComponent()).getComponents();
				for (Component component : components) {
					component.addMouseListener(pListener);
				}
			}

			@Override
			protected void removePublicParameterMouseListener(MouseListener pListener) {
				// This mirrors the add in reverse: the children are detached before the base class
				// removes its own listener.
				Component[] components = ((CategoryEditor) getComponent()).getComponents();
				for (Component component : components) {
					component.removeMouseListener(pListener);
				}
				super.removePublicParameterMouseListener(pListener);
			}

			public String getOptionName() {
				return ((CategoryEditor) getComponent()).getOptionName();
			}

			public TGFS_TPublicParametersModel getPublicParametersModel() {
				CategoryEditor editor = (CategoryEditor) getComponent();
				// Without an options model there is no public-parameters model, and null is
				// returned.
				return (editor.getOptionsModel() == null ? null
						: editor.getOptionsModel().getPublicParametersModel());
			}

			protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
				CategoryEditor editor = (CategoryEditor) getComponent();
				// The copy gets its own simple options model under the same option name, so
				// editing a public parameter does not write to the task's model. It keeps the same
				// category type and templates.
				CategoryEditor ed = new CategoryEditor(editor.getCategoryType(), new TGF_TSimpleOptionsModel(), editor.getOptionName());
				ed.setTemplates(editor.getSNModel().GetTName());
				return new Editor(ed);
			}
		}

		/**
		 * Editor for the CategoryEditor.
		 */
		private static class Editor extends TGFS_TAbstractPublishableEditor {

			/**
			 * Creates a new Editor.
			 * 
			 * @param pCategoryEditor the CategoryEditor the editor is a part of.
			 */
			public Editor(CategoryEditor pCategoryEditor) {
				super(pCategoryEditor);
			}

			protected Object launch() {
				CategoryEditor editor = (CategoryEditor) getEditorComponent();
				// Commits first so the returned option reflects what is typed in the editor.
				editor.commit();
				return editor.getOptionsModel().getOption(editor.getOptionName());
			}

			protected void update(Object pPublicParameter) {
				CategoryEditor editor = (CategoryEditor) getEditorComponent();
				// The value is stored first and then shown, because update reads it back from the
				// options model.
				editor.getOptionsModel().setOption(editor.getOptionName(), pPublicParameter);
				editor.update();
			}
		}
	}
}
