/*
 * Edits a product-selection workflow node through one options hashtable, and every control is
 * bound to it through a shared options adapter. setWFNode builds the controls on its first call
 * only, copies the node's six settings into the table under the key constants and refreshes the
 * controls. notifyOK copies the table values back onto the node. The radio group writes the
 * selection mode into the same table, and a parameter manager, re-run on each option change, ties
 * each text field's container to one mode value. Each text field carries a button that opens a
 * product dialog and fills in the entry for the current mode.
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
import com.dorviza.wf.ui.plugin.model.WFE_TBSSelectProduct.SelectMode;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Panel for the WFE_TBSSelectProduct node
 */
public class WFE_TBSSelectProductPanel extends WFE_TBSAbstractParamPanel
{
	/**
	 * These keys index iOptions, and the same strings bind the controls and revealers to their
	 * entries, so changing one here changes which entry every user of it reads and writes.
	 */
	private static final String SELECT_MODE = "SelectMode";
	private static final String PRODUCT_NAME = "ProductName";
	private static final String PRODUCT_ID = "ProductID";
	private static final String PART_NAME = "PartName";
	private static final String IGNORE_UNEXISTING_PRODUCTS = "IgnoreUnexistingProducts";
	private static final String WARN_WHEN_NOTHING_SELECTED = "WarnWhenNothingSelected";

	/**
	 * Guards initialize so the controls are built only once per panel, even when setWFNode is
	 * called again for another node.
	 */
	private boolean mInitialized = false;
	/**
	 * Holds the values being edited until notifyOK; it is created in initialize, so it is null
	 * before the first setWFNode.
	 */
	private Hashtable<String, Object> iOptions;
	private SN_TModel iTemplateModel;

	private WFE_TBSSelectProduct iSelectProduct;

	private TGC_TParameterManager iParameterManager;
	private TGC_TRadioGroup2 iSelectProductMode;
	private TGC_TTemplateTextField iProductName;
	private TGC_TTemplateTextField iProductID;
	private TGC_TTemplateTextField iPartName;
	private TGC_TCheckBox iWarnWhenNothingSelected;
	private TGC_TCheckBox iIgnoreUnexistingProducts;

	public WFE_TBSSelectProductPanel()
	{
	}

	@Override
	public void setWFNode(WFE_TWFNode aCanvasModel)
	{
		super.setWFNode(aCanvasModel);
		// initialize has to run before the puts below because it creates iOptions.
		if (!mInitialized)
		{
			initialize();
			mInitialized = true;
		}

		// The cast requires the node to be a WFE_TBSSelectProduct and throws ClassCastException
		// otherwise.
		iSelectProduct = (WFE_TBSSelectProduct) aCanvasModel;

		// The mode is stored as the enum name so it matches RADIO_VALUES and the revealer values;
		// notifyOK turns it back with valueOf.
		iOptions.put(SELECT_MODE, iSelectProduct.getSelectMode().name());
		// Hashtable.put throws NullPointerException for a null value, so the node's getters must
		// return non-null strings here.
		iOptions.put(PRODUCT_NAME, iSelectProduct.getProductName());
		iOptions.put(PRODUCT_ID, iSelectProduct.getProductID());
		iOptions.put(PART_NAME, iSelectProduct.getPartName());
		iOptions.put(IGNORE_UNEXISTING_PRODUCTS, iSelectProduct.isIgnoreUnexistingProducts());
		iOptions.put(WARN_WHEN_NOTHING_SELECTED, iSelectProduct.isWarnWhenNothingSelected());

		// Pushes the freshly loaded values into every control and recomputes the field visibility.
		update();
	}

	@Override
	public boolean notifyOK()
	{
		// valueOf throws IllegalArgumentException unless the stored string is exactly one of the
		// SelectMode names.
		iSelectProduct.setSelectMode(SelectMode.valueOf((String) iOptions.get(SELECT_MODE)));
		iSelectProduct.setProductName((String) iOptions.get(PRODUCT_NAME));
		iSelectProduct.setProductID((String) iOptions.get(PRODUCT_ID));
		iSelectProduct.setPartName((String) iOptions.get(PART_NAME));
		// Unboxing a null Boolean here would throw NullPointerException; setWFNode always stores
		// both flags.
		iSelectProduct.setIgnoreUnexistingProducts((Boolean) iOptions.get(IGNORE_UNEXISTING_PRODUCTS));
		iSelectProduct.setWarnWhenNothingSelected((Boolean) iOptions.get(WARN_WHEN_NOTHING_SELECTED));
		// No validation is done, so OK is always accepted.
		return true;
	}

	public boolean notifyCancel()
	{
		// Edits live only in iOptions until notifyOK, so cancelling leaves the node untouched.
		return true;
	}

	public void dispose()
	{
	}

	private void initialize()
	{
		iOptions = new Hashtable();
		TGF_TOptionsAdapter tOptions = new TGF_TOptionsAdapter(iOptions);
		T_TName tmplName = null;
		try
		{
			// If building the template name fails, the error is printed and a template-less
			// SN_TModel is used, so the panel is still built.
			tmplName = CreateTName();
		}
		catch (Throwable error)
		{
			error.printStackTrace();
		}
		if (tmplName == null)
			iTemplateModel = new SN_TModel();
		else
			iTemplateModel = new SN_TModel(tmplName);

		// RADIO_TRANS and RADIO_VALUES are parallel arrays: index 0 is product ID, 1 is product
		// name and 2 is part name, and the radio buttons used below follow the same order.
		String[] RADIO_TRANS = {
										Loc.translate("wfui.selectproduct.mode.productid"),
										Loc.translate("wfui.selectproduct.mode.productname"),
										Loc.translate("wfui.selectproduct.mode.partname") };
		String[] RADIO_VALUES = {
									SelectMode.PRODUCTID.name(),
									SelectMode.PRODUCTNAME.name(),
									SelectMode.PARTNAME.name() };
		iSelectProductMode = new TGC_TRadioGroup2(tOptions, SELECT_MODE, RADIO_VALUES, RADIO_TRANS);

		TGC_TParameterBox spModeButtons = new TGC_TParameterBox();
		spModeButtons.add(iSelectProductMode.GetRadioButtons()[0]);
		spModeButtons.add(iSelectProductMode.GetRadioButtons()[1]);
		spModeButtons.add(iSelectProductMode.GetRadioButtons()[2]);

		// Each text field is bound to its own key, shares the template model, accepts XPath
		// schemes and gets its own select button.
		iProductName = new TGC_TTemplateTextField(tOptions, PRODUCT_NAME, iTemplateModel);
		iProductName.setSupportedSchemes(SN_TTextField.XPATH_SCHEMES);
		iProductName.installXPathEditor();
		iProductName.getScrollPane().addButton(createSelectProductButton());
		iProductName.setColumns(25);

		iProductID = new TGC_TTemplateTextField(tOptions, PRODUCT_ID, iTemplateModel);
		iProductID.setSupportedSchemes(SN_TTextField.XPATH_SCHEMES);
		iProductID.installXPathEditor();
		iProductID.getScrollPane().addButton(createSelectProductButton());
		iProductID.setColumns(25);

		iPartName = new TGC_TTemplateTextField(tOptions, PART_NAME, iTemplateModel);
		iPartName.setSupportedSchemes(SN_TTextField.XPATH_SCHEMES);
		iPartName.installXPathEditor();
		iPartName.getScrollPane().addButton(createSelectProductButton());
		iPartName.setColumns(25);

		iWarnWhenNothingSelected = new TGC_TCheckBox(tOptions, Loc.translate("wfui.selectproduct.WarnWhenNothingSelected"), WARN_WHEN_NOTHING_SELECTED);
		iIgnoreUnexistingProducts = new TGC_TCheckBox(tOptions, Loc.translate("wfui.selectproduct.IgnoreUnexistingProducts"), IGNORE_UNEXISTING_PRODUCTS);

		TGC_TParameterGroup grp = new TGC_TParameterGroup(true);
		// Radio button 0 carries the section title; buttons 1 and 2 sit in untitled containers of
		// the same group.
		TGC_TParameterContainer spModeCont = new TGC_TParameterContainer(grp, iSelectProductMode.GetRadioButtons()[0], Loc.translate("wfui.selectproduct.selectproduct"));
		TGC_TParameterContainer pnCont = new TGC_TParameterContainer(grp, iSelectProductMode.GetRadioButtons()[1]);
		TGC_TParameterContainer piCont = new TGC_TParameterContainer(grp, iSelectProductMode.GetRadioButtons()[2]);
		TGC_TParameterContainer prodnameCont = new TGC_TParameterContainer(grp, iProductName.GetScrollPane(), Loc.translate("wfui.selectproduct.productname"), true);
		TGC_TParameterContainer prodidCont = new TGC_TParameterContainer(grp, iProductID.GetScrollPane(), Loc.translate("wfui.selectproduct.productid"), true);
		TGC_TParameterContainer partnameCont = new TGC_TParameterContainer(grp, iPartName.GetScrollPane(), Loc.translate("wfui.selectproduct.partname"), true);
		TGC_TParameterContainer warningsCont = new TGC_TParameterContainer(grp, iWarnWhenNothingSelected);
		TGC_TParameterContainer ignoreExistingCont = new TGC_TParameterContainer(grp, iIgnoreUnexistingProducts);

		// The add order sets the vertical order: the ID field comes before the name field,
		// matching the radio order, and a 25-pixel strut separates the two checkboxes.
		setLayout(new BG_TPageBoxLayout());
		add(spModeCont);
		add(pnCont);
		add(piCont);
		add(prodidCont);
		add(prodnameCont);
		add(partnameCont);
		add(Box.createVerticalStrut(25));
		add(warningsCont);
		add(ignoreExistingCont);

		// Each revealer links one field container to one SELECT_MODE value; for example, the value
		// "PARTNAME" is tied only to partnameCont.
		iParameterManager = new TGC_TParameterManager();
		iParameterManager.addRevealer(prodnameCont, new TGC_TParameterRevealer(tOptions, SELECT_MODE, SelectMode.PRODUCTNAME.name()));
		iParameterManager.addRevealer(prodidCont, new TGC_TParameterRevealer(tOptions, SELECT_MODE, SelectMode.PRODUCTID.name()));
		iParameterManager.addRevealer(partnameCont, new TGC_TParameterRevealer(tOptions, SELECT_MODE, SelectMode.PARTNAME.name()));

		// Every option change re-runs the manager, so picking another radio button updates the
		// fields straight away.
		tOptions.addOptionChangeListener(new OptionChangeHandler());
	}

	/**
	 * Update the contents of the input fields with the values from the model.
	 */
	private void update()
	{
		iSelectProductMode.update();
		iProductName.update();
		iProductID.update();
		iPartName.update();
		// Inputs come from getSWFTModel on each setWFNode, so the fields always use the model
		// current at that time.
		iProductName.setInputs(getSWFTModel().getInputs());
		iProductID.setInputs(getSWFTModel().getInputs());
		iPartName.setInputs(getSWFTModel().getInputs());
		iWarnWhenNothingSelected.update();
		iIgnoreUnexistingProducts.update();
		iParameterManager.update();
	}

	/**
	 * Each call makes a separate button with its own handler, but all three act on the current
	 * mode, not on the field they sit in.
	 */
	private JButton createSelectProductButton()
	{
		JButton btn = new JButton(Loc.translate("wfui.selectjob.select"));
		btn.setUI(new BG_TTextFieldButtonUI());
		btn.addActionListener(new SelectProductHandler());
		return btn;
	}

	private class SelectProductHandler implements ActionListener
	{
		/*
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent theEvent)
		{
			// The dialog is parented to the window that holds this panel.
			Window win = SwingUtilities.windowForComponent(WFE_TBSSelectProductPanel.this);
			AddProductDlg dlg = new AddProductDlg(win, Loc.translate("wfui.selectproduct.title.SelectProduct"), new DefaultThumbnailProxy());
			dlg.show();
			IProduct[] products = dlg.getSelectedProducts();
			// A null result means nothing was chosen, and the options stay as they were.
			if (products != null)
			{
				SelectMode mode = SelectMode.valueOf((String) iOptions.get(SELECT_MODE));
				// Every chosen product overwrites the same key, so with several products the last
				// one wins; choosing A and then B in name mode leaves B's name.
				for (IProduct product : products)
				{
					switch (mode)
					{
						case PRODUCTNAME:
							String prodName = product.getName();
							iOptions.put(PRODUCT_NAME, prodName);
							iProductName.update();
							break;

						case PRODUCTID:
							// Only Product exposes getProdid, so other IProduct kinds leave the ID
							// unchanged.
							if (product instanceof Product)
							{
								iOptions.put(PRODUCT_ID, (((Product) product).getProdid()));
								iProductID.update();
							}
							break;

						case PARTNAME:
							String partName;
							// A product without parts supplies its own name as the part name.
							if (product.getParts().isEmpty())
								partName = product.getName();
							else
							{
								// Use the first part of the product, falling back to the product name
								IProductPart prodPart = (IProductPart) product.getParts().iterator().next();
								IPart part = prodPart.getPart();
								partName = part == null ? product.getName() : part.getName();
							}
							iOptions.put(PART_NAME, partName);
							iPartName.update();
							break;
					}
				}
			}
		}
	}

	private class OptionChangeHandler implements TGF_IOptionChangeListener
	{
		/*
		 * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener#optionChange(com.ralletor.bg.core.server.ui.tgf.
		 * TGF_TOptionChangeEvent)
		 */
		@Override
		public void optionChange(TGF_TOptionChangeEvent theEvent)
		{
			// Re-evaluates which field containers are revealed after any option, not only the
			// mode, changes.
			iParameterManager.update();
		}
	}
}
