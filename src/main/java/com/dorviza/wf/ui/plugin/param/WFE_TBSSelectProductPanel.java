/*
 * Edits a product-selection workflow node through a Swing form backed by the iOptions table.
 * setWFNode copies the node's select mode (as its enum name), product name, product ID, part name
 * and two flags into the table; the widgets edit it, and notifyOK writes it back, turning the mode
 * name into the enum again. The widgets are built once, on the first setWFNode call. A parameter
 * manager shows only the text field matching the current mode, and each Select button writes a
 * picked product's ID, name or first part name into that field.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.api.IPart;
import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.api.IProductPart;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.ui.dialogs.AddProductDlg;
import com.ralletor.bg.core.server.products.ui.DefaultThumbnailProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.plugin.model.WFE_TBSSelectProduct;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/** Parameter panel to configure a WFE_TBSSelectProduct node */
public class WFE_TBSSelectProductPanel extends WFE_TBSAbstractParamPanel {

	/**
	 * Option keys shared by setWFNode, notifyOK, the widgets and the revealers; a mismatch would
	 * leave a widget unbound from the node's value.
	 */
	private static final String SELECT_MODE = "SelectMode";
	private static final String PRODUCT_NAME = "ProductName";
	private static final String PRODUCT_ID = "ProductID";
	private static final String PART_NAME = "PartName";
	private static final String IGNORE_UNEXISTING_PRODUCTS = "IgnoreUnexistingProducts";
	private static final String WARN_WHEN_NOTHING_SELECTED = "WarnWhenNothingSelected";
	
	/**
	 * Backing table of the options adapter. This class reads and writes it directly, while the
	 * widgets go through the adapter.
	 */
	private Hashtable<String, Object> iOptions;

	private boolean mInitialized = false;
	private WFE_TBSSelectProduct iSelectProduct;
	private TGC_TParameterManager iParameterManager;
	
	private SN_TModel iTemplateModel;
	private TGC_TRadioGroup2 iSelectProductMode;
	private TGC_TTemplateTextField iProductName;
	private TGC_TTemplateTextField iProductID;
	private TGC_TTemplateTextField iPartName;
	private TGC_TCheckBox iWarnWhenNothingSelected;
	private TGC_TCheckBox iIgnoreUnexistingProducts;

	/** Initialization */
	public void setWFNode(WFE_TWFNode aNode) {
		super.setWFNode(aNode);

		if (!mInitialized) {
			initialize();
			mInitialized = true;
		}

		// Copy values from node to options
		iSelectProduct = (WFE_TBSSelectProduct) aNode;
		// Mode is stored as the enum constant's name, the same strings used as radio and revealer
		// values. Hashtable rejects nulls, so each getter here must return non-null or put throws
		// NullPointerException.
		iOptions.put(SELECT_MODE, iSelectProduct.getSelectMode().name());
		iOptions.put(PRODUCT_NAME, iSelectProduct.getProductName());
		iOptions.put(PRODUCT_ID, iSelectProduct.getProductID());
		iOptions.put(PART_NAME, iSelectProduct.getPartName());
		iOptions.put(IGNORE_UNEXISTING_PRODUCTS, iSelectProduct.isIgnoreUnexistingProducts());
		iOptions.put(WARN_WHEN_NOTHING_SELECTED, iSelectProduct.isWarnWhenNothingSelected());
		update();
	}

	/** Copy values from options to node */
	public boolean notifyOK() {
		// valueOf turns the stored name back into the enum and throws if the string is not a
		// SelectMode constant name. The two Boolean casts unbox, so both flags must be present.
		iSelectProduct.setSelectMode(WFE_TBSSelectProduct.SelectMode.valueOf((String) iOptions.get(SELECT_MODE)));
		iSelectProduct.setProductName((String) iOptions.get(PRODUCT_NAME));
		iSelectProduct.setProductID((String) iOptions.get(PRODUCT_ID));
		iSelectProduct.setPartName((String) iOptions.get(PART_NAME));
		iSelectProduct.setIgnoreUnexistingProducts((Boolean) iOptions.get(IGNORE_UNEXISTING_PRODUCTS));
		iSelectProduct.setWarnWhenNothingSelected((Boolean) iOptions.get(WARN_WHEN_NOTHING_SELECTED));
		return true;
	}

	/**
	 * Edits stay in iOptions until notifyOK, so cancelling has nothing to revert.
	 */
	public boolean notifyCancel() {
		return true;
	}

	public void dispose() {
	}

	private void initialize() {
		// The adapter wraps iOptions, so values put into the table directly here are the same ones
		// the widgets display after update.
		iOptions = new Hashtable<String, Object>();
		TGF_TOptionsAdapter optionAdapter = new TGF_TOptionsAdapter(iOptions);

		T_TName names = null;
		
		// Throwable is caught, so even an Error only prints and leaves the fields with an empty
		// SN_TModel.
		try {
			names = createTemplateNames();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		if (names == null)
			iTemplateModel = new SN_TModel();
		else
			iTemplateModel = new SN_TModel(names);
		
		

		// Texts and values pair up by index: button 0 is product ID, button 1 is product name and
		// button 2 is part name.
		String[] texts = new String[] { 
				Loc.translate("wfui.selectproduct.mode.productid"),
				Loc.translate("wfui.selectproduct.mode.productname"),
				Loc.translate("wfui.selectproduct.mode.partname") };
		String[] values = new String[] { 
				WFE_TBSSelectProduct.SelectMode.PRODUCTID.name(),
				WFE_TBSSelectProduct.SelectMode.PRODUCTNAME.name(),
				WFE_TBSSelectProduct.SelectMode.PARTNAME.name() };

		iSelectProductMode = new TGC_TRadioGroup2(optionAdapter, SELECT_MODE, values, texts);
		TGC_TParameterBox radioParameterBox = new TGC_TParameterBox();
		radioParameterBox.add(iSelectProductMode.GetRadioButtons()[0]);
		radioParameterBox.add(iSelectProductMode.GetRadioButtons()[1]);
		radioParameterBox.add(iSelectProductMode.GetRadioButtons()[2]);
		
		// All three fields use iTemplateModel, so it has to be assigned above before these calls.
		iProductName = createTemplateTextField(PRODUCT_NAME, optionAdapter);
		iProductID = createTemplateTextField(PRODUCT_ID, optionAdapter);
		iPartName = createTemplateTextField(PART_NAME, optionAdapter);
		
		iWarnWhenNothingSelected = new TGC_TCheckBox(optionAdapter, Loc.translate("wfui.selectproduct.WarnWhenNothingSelected"), WARN_WHEN_NOTHING_SELECTED);
		iIgnoreUnexistingProducts = new TGC_TCheckBox(optionAdapter, Loc.translate("wfui.selectproduct.IgnoreUnexistingProducts"), IGNORE_UNEXISTING_PRODUCTS);		

		TGC_TParameterGroup paramGroup = new TGC_TParameterGroup(true);
		// Button 0 carries the section title; buttons 1 and 2 follow as untitled rows.
		TGC_TParameterContainer radioSelectProductParameterContainer = new TGC_TParameterContainer(paramGroup, iSelectProductMode.GetRadioButtons()[0],
				Loc.translate("wfui.selectproduct.selectproduct"));
		TGC_TParameterContainer radioProductNameParameterContainer = new TGC_TParameterContainer(paramGroup, iSelectProductMode.GetRadioButtons()[1]);
		TGC_TParameterContainer radioPartNameParameterContainer = new TGC_TParameterContainer(paramGroup, iSelectProductMode.GetRadioButtons()[2]);
		TGC_TParameterContainer productNameParameterContainer = new TGC_TParameterContainer(paramGroup, iProductName.GetScrollPane(), Loc.translate("wfui.selectproduct.productname"), true);
		TGC_TParameterContainer productIDParameterContainer = new TGC_TParameterContainer(paramGroup, iProductID.GetScrollPane(), Loc.translate("wfui.selectproduct.productid"), true);
		TGC_TParameterContainer partNameParameterContainer = new TGC_TParameterContainer(paramGroup, iPartName.GetScrollPane(), Loc.translate("wfui.selectproduct.partname"), true);
		TGC_TParameterContainer warnIfNothingselectedParameterContainer = new TGC_TParameterContainer(paramGroup, iWarnWhenNothingSelected);
		TGC_TParameterContainer unexistingProductsParameterContainer = new TGC_TParameterContainer(paramGroup, iIgnoreUnexistingProducts);
		
		// Rows run top to bottom: the three mode buttons, then the ID, name and part fields (the
		// revealers show one at a time), a 25-unit gap, and the two check boxes.
		setLayout(new BG_TPageBoxLayout());
		add(radioSelectProductParameterContainer);
		add(radioProductNameParameterContainer);
		add(radioPartNameParameterContainer);
		add(productIDParameterContainer);
		add(productNameParameterContainer);
		add(partNameParameterContainer);
		add(Box.createVerticalStrut(25));
		add(warnIfNothingselectedParameterContainer);
		add(unexistingProductsParameterContainer);
		
		// Each text-field container is revealed when SELECT_MODE equals its enum name; the check
		// boxes have no revealer.
		iParameterManager = new TGC_TParameterManager();
		iParameterManager.addRevealer(productNameParameterContainer, new TGC_TParameterRevealer(optionAdapter, SELECT_MODE, WFE_TBSSelectProduct.SelectMode.PRODUCTNAME.name()));
		iParameterManager.addRevealer(productIDParameterContainer, new TGC_TParameterRevealer(optionAdapter, SELECT_MODE, WFE_TBSSelectProduct.SelectMode.PRODUCTID.name()));
		iParameterManager.addRevealer(partNameParameterContainer, new TGC_TParameterRevealer(optionAdapter, SELECT_MODE, WFE_TBSSelectProduct.SelectMode.PARTNAME.name()));
		// Any option change, such as switching the radio button, re-evaluates which field is
		// visible.
		optionAdapter.addOptionChangeListener(new OptionChangeHandler());
	}
	
	/**
	 * Every field gets the XPath schemes, the XPath editor and its own Select button. The button's
	 * handler writes to the field for the current mode, not necessarily the field it sits in.
	 */
	private TGC_TTemplateTextField createTemplateTextField(String optionName, TGF_TOptionsAdapter optionAdapter) {
		TGC_TTemplateTextField result;
		result = new TGC_TTemplateTextField(optionAdapter, optionName, iTemplateModel);
		result.setSupportedSchemes(SN_TTextField.XPATH_SCHEMES);
		result.installXPathEditor();
		result.getScrollPane().addButton(createSelectProductButton());
		result.setColumns(25);
		return result;
	}

	private class OptionChangeHandler implements TGF_IOptionChangeListener {
		public void optionChange(TGF_TOptionChangeEvent aEvent) {
			iParameterManager.update();
		}
	}

	/**
	 * Refreshes all widgets from iOptions, offers the workflow inputs to the three text fields,
	 * then reapplies visibility.
	 */
	private void update() {
		iSelectProductMode.update();
		iProductName.update();
		iProductID.update();
		iPartName.update();
		iProductName.setInputs(getSWFTModel().getInputs());
		iProductID.setInputs(getSWFTModel().getInputs());
		iPartName.setInputs(getSWFTModel().getInputs());
		iWarnWhenNothingSelected.update();
		iIgnoreUnexistingProducts.update();
		iParameterManager.update();
	}

	private JButton createSelectProductButton() {
		JButton button = new JButton(Loc.translate("wfui.selectjob.select"));
		button.setUI(new BG_TTextFieldButtonUI());
		button.addActionListener(new SelectProductHandler());
		return button;
	}

	private class SelectProductHandler implements ActionListener {

		/**
		 * Reads the mode when the button is clicked, so the picked value goes into whichever field
		 * the current mode shows.
		 */
		public void actionPerformed(ActionEvent e) {
			Window parent = SwingUtilities.windowForComponent(WFE_TBSSelectProductPanel.this);
			AddProductDlg dialog
				= new AddProductDlg(parent, Loc.translate("wfui.selectproduct.title.SelectProduct"), new DefaultThumbnailProxy());
			dialog.show();
			IProduct[] selectedProducts = dialog.getSelectedProducts();
			// A null result means the dialog gave no selection, and nothing changes.
			if (selectedProducts != null) {
				WFE_TBSSelectProduct.SelectMode currentMode = WFE_TBSSelectProduct.SelectMode.valueOf((String)iOptions.get(SELECT_MODE));
				// Each selected product overwrites the same option, so with several picks the last
				// one wins; picking A then B leaves B's value.
				for (IProduct product: selectedProducts) {
					switch (currentMode) {
					case PARTNAME:
						String partName;
						// A product without parts falls back to its own name. Otherwise the first
						// part from the iterator is used, and the product name is used again if
						// that part is null.
						if (product.getParts().isEmpty()) {
							partName = product.getName();
						} else {
							IProductPart partWrapper = (IProductPart) product.getParts().iterator().next();
							IPart part = partWrapper.getPart();
							partName = (part == null ? product.getName() : part.getName());
						}
						iOptions.put(PART_NAME, partName);
						iPartName.update();
						break;
					case PRODUCTID:
						// Only Product instances provide getProdid; for any other IProduct the ID
						// field is left unchanged.
						if (product instanceof Product) {
							iOptions.put(PRODUCT_ID, ((Product) product).getProdid());
							iProductID.update();
						}
						break;
					case PRODUCTNAME:
						// The name is put into the table without a null check.
						String productName = product.getName();
						iOptions.put(PRODUCT_NAME, productName);
						iProductName.update();
						break;
					}
				}
			}
		}
	};
}
