/*
 * A Swing panel that edits one product, or several at once, and converts between a Product and the
 * form fields. setProduct stores the product, rebuilds the tabs, which recreates every field
 * component, and then fills them; getProduct reads the fields back into a new or existing Product.
 * Because rebuild creates the components, setProduct must run before any other getter or setter
 * touches a field. In multi-product mode the name and id rows and the Jobs and Parameters tabs are
 * left out, and parameters and usages are neither loaded nor written. Customer and order-material
 * ids are kept in fields, while their names live in labels; both are filled by server lookups or
 * by selection dialogs. Key releases on the name and id fields, and actions on the status combo,
 * are forwarded to external listeners.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.StatusDefinitions;
import com.ralletor.bg.core.server.products.bs.comps.StatusValueComboBox;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.Laziness;
import com.ralletor.bg.core.server.products.bs.entity.OrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.ui.ProductCategoryPane;
import com.ralletor.bg.core.server.ui.customer.CU_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorComboBoxModel;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.plugins.ordermaterial.OMAT_TSelectionDialog;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TLocations;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;
import com.dorviza.server.ordermaterial.clt.OMAT_TProxy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class ProductPropertiesPanel extends JPanel {
	private BG_TTabbedPane					iTabbedPane;
	private BG_TTextField					iProductName;
	private BG_TTextField					iProductId;
	private BG_TTextField					iReference;
	private BG_TComboBox<String>			iLocationCategory;
	/**
	 * One pane per entry of ProductCategoryPane.PRODUCT_CATEGORIES, in the same order, so index i
	 * here matches Product.getCategory(i).
	 */
	private ProductCategoryPane[]			iCategories;
	private JTextArea						iDescription;
	private JLabel							iCustomerName;
	private JLabel							iOrderMaterialName;
	private StatusValueComboBox				iStatusValue;
	private JLabel							iStatusHint;

	private BG_TListTable<ProductUsage>		iProductUsageTable;

	/**
	 * The product last passed to setProduct; getProduct copies it, or falls back to it, for values
	 * this panel does not show.
	 */
	private Product				iProduct = null;
	/**
	 * The ids are held apart from the name labels, because the labels show only names and
	 * getProduct needs both to build Customer and OrderMaterial.
	 */
	private String				iCustomerId = null;
	private String				iOrderMaterialId = null;

	private ProductUsageTableModel				iProductUsageTableModel;
	private ProductParametersPanel				iParametersPanel;
	private boolean								iMultiProduct;
	/**
	 * The handlers are created lazily and kept across rebuilds, so the fresh components made by
	 * each setProduct get the same handler instances.
	 */
	private CustomerBrowseHandler				iCustomerBrowseListener = null;
	private KeyListener							iValidationKeyListener = null;
	private StatusChangeHandler 				iStatusListener = null;
	/**
	 * External listeners live here rather than on the components, so they survive rebuild
	 * replacing the text fields and the status combo.
	 */
	private Vector<KeyListener> 				iExternalListeners = new Vector<KeyListener>();
	private Vector<ActionListener> 				iExtStatusListeners = new Vector<ActionListener>();


	/**
	 * Needs the panes built by rebuild; one entry per category pane, and an entry can be null when
	 * no category is set.
	 */
	public String[] getCategories() {
		String[] categories = new String[iCategories.length];
		for (int i = 0; i < iCategories.length; i++) {
			categories[i] = iCategories[i].getCategory();
		}
		return categories;
	}

	public void setProduct(Product newProduct, boolean enableMultiple)
	{
		iProduct = newProduct;
		iMultiProduct = enableMultiple;
		// Must come first, because every setter below writes into components that rebuild has just
		// created.
		rebuild();
		setProductId(iProduct.getProdid());
		
		Customer customer = iProduct.getCustomer();
		if (customer!=null) {
			if (!(customer instanceof Laziness)) {
				setCustomerName(customer.getName());
			}
			// setCustomerId fetches the name from the job server and overwrites the label, so a
			// Laziness customer gets its name only from that lookup.
			setCustomerId(customer.getId());
		}
		else {
			setCustomerId(null);
			setCustomerName("");
		}
		setReference(iProduct.getCusref());
		setProductName(iProduct.getName());
		setDescription(iProduct.getDescr());
		setLocationCategory(iProduct.getLocationCategory());

		OrderMaterial orderMaterial = iProduct.getOrderMaterial();
		if (orderMaterial!=null) {
			// Here the lookup runs before the entity's own name is applied, so for a non-lazy
			// order material the entity name replaces the looked-up one.
			setOrderMaterialId(orderMaterial.getId());
			if (!(orderMaterial instanceof Laziness)) {
				setOrderMaterialName(orderMaterial.getName());
			}
		}
		else {
			setOrderMaterialId(null);
			setOrderMaterialName("");
		}

		if (!iMultiProduct) {
			// Only in single mode, because the Parameters tab and its panel are built only then.
			setParameters(iProduct.getParameters());
		}

		// One slot per known category, filled by index; setCategories then clears any pane the
		// product has no value for.
		String[] productCats = new String[ProductCategoryPane.PRODUCT_CATEGORIES.length];
		for (int i = 0; i < productCats.length; i++) {
			productCats[i] = iProduct.getCategory(i);
		}
		setCategories(productCats);
		// The status may be StatusValueComboBox.MULTIPLE_VALUES, which setStatus shows as a mixed
		// state with a hint.
		setStatus(StatusDefinitions.getProductStatus(iProduct));
			
		//get the ProductUsages
		if (iProduct.getId()!=null && !iMultiProduct) {
			// get the ProductUsage object from the product and feed it to the jobtable
			ProductUsage[] usages = iProduct.getProductUsage().toArray(new ProductUsage[0]);
			// The usage objects go to the table as they are, so AmountEditor changes their amounts
			// directly and getProduct later passes the same collection on.
			iProductUsageTableModel.setProductUsages(usages);
		}
	}

	public Product getProduct() {
		return getProduct(null);
	}

	/**
	* @param oldProduct is presented as a parameter, for the case where oldProduct contains fields not presented
	 */
	public Product getProduct(Product oldProduct) {
		Product newProduct;

		// Commits a pending amount edit first, so the edited value is in its ProductUsage before
		// the usages are copied into the result.
		if (iProductUsageTable!=null && iProductUsageTable.isEditing())
			iProductUsageTable.getCellEditor().stopCellEditing();

		if (oldProduct == null && iProduct==null) {
			// Nothing to start from, so every value comes from the fields; usages and parameters
			// are not set on this path.
			newProduct = new Product(
				getProductId(),
				new Customer(getCustomerId(), getCustomerName()),
				getReference(),
				getProductName(),
				getDescription(),
				getCategories(),null
				);
				newProduct.setOrderMaterial(new OrderMaterial(getOrderMaterialId(), getOrderMaterialName()));
				newProduct.setLocationCategory(getLocationCategory());
		}
		else {
			// Field values that are not covered in the current view remain equal to the old product.
			if (oldProduct == null) {
				// A new instance built from iProduct, so the setters below act on that object and
				// not on the instance given to setProduct.
				oldProduct = new Product(iProduct); 
			}

			// A caller-supplied oldProduct is changed in place and returned, keeping any of its
			// values this panel does not cover.
			newProduct = oldProduct;
			Customer customer = new Customer(getCustomerId(), getCustomerName());
			String[] categories = getCategories();
			
			OrderMaterial orderMaterial = new OrderMaterial(getOrderMaterialId(), getOrderMaterialName());
			newProduct.setProdid(getProductId());
			newProduct.setCustomer(customer);
			newProduct.setCusref(getReference());
			newProduct.setName(getProductName());
			newProduct.setDescr(getDescription());
			newProduct.setOrderMaterial(orderMaterial);
			newProduct.setLocationCategory(getLocationCategory());

			for (int i = 0; i < categories.length; i++) {
				newProduct.setCategory(i, categories[i]);
			}

			// Store product usages, but only if we don't use multi select
			if (iProduct.getId()!=null && !iMultiProduct) {
				// The ProductUsage collection of iProduct is passed on, and it carries any amounts
				// edited in the Jobs table.
				newProduct.setProductUsage(iProduct.getProductUsage());
			}

			if (!iMultiProduct) {
				// Wrapped in a HashSet, so parameters that are equal by equals end up as a single
				// entry.
				newProduct.setParameters(new HashSet<ProductParameter>(getParameters()));
			}
		}

		return newProduct;
	}
		
	public void setCustomerId(String customerId) {
		iCustomerId = customerId;

		// A null id clears the name label and skips the server call.
		if (iCustomerId == null) {
			setCustomerName("");
			return;
		}
		// On a lookup failure the error is logged and the label keeps whatever it showed before; a
		// customer that is not found yields an empty name.
		try {
			J_TCustomerWrapper customer = Finder.getJobServer().GetCustomer(iCustomerId);
			setCustomerName((customer == null ? "" : customer.getName()));
		}
		catch (Exception e) {
			ProductLog.error(e);
		}
	}

	public void setOrderMaterialId(String orderMaterialId) {
		iOrderMaterialId = orderMaterialId;

		if (iOrderMaterialId == null) {
			setOrderMaterialName("");
			return;
		}
		// Resolves the order material through the OMAT_TProxy resource; a failure is logged and
		// leaves the label as it was.
		try {
			OMAT_TProxy omatKey = BG_TResourceContainer.getInstance().getResource(OMAT_TProxy.class);
			OMAT_TOrderMaterialWrapper orderMaterial = omatKey.findOrderMaterialByID(iOrderMaterialId);
			setOrderMaterialName((orderMaterial == null ? "" : orderMaterial.getName()));
		}
		catch (Exception e) {
			ProductLog.error(e);
		}
	}

 	public void setProductId(String prodid) {
		iProductId.setText(prodid);
	}

	public void setProductName(String name) {
		iProductName.setText(name);
	}
	
	public String getStatus() {
		return iStatusValue.getSelectedName();
	}
	
	public void setStatus(String status) {
		// A null status is shown as a single space, which then takes the unknown-status path
		// below.
		if (status == null)
			status = " ";

		if (StatusValueComboBox.MULTIPLE_VALUES.equals(status)) {
			iStatusValue.setMultiple(true);
			iStatusValue.setSelectedIndex(1);
			// The hint is set after the selection, so it is not blanked if that selection fires an
			// action into StatusChangeHandler.
			iStatusHint.setText(Loc.translate("BSProducts.Product.Status.Hint.Multiple"));
		} else {
			// A status missing from the combo is added as an item whose name and nickname are both
			// the status text, so it can be selected.
			if (!iStatusValue.containsItem(status)) {
				MS_TNameWrapper statew = new MS_TNameWrapper();
				statew.setName(status);
				statew.setNickname(status);
				iStatusValue.addItem(statew);
			}
			iStatusValue.setMultiple(false);
			iStatusValue.setSelectedItem(status);
			iStatusHint.setText(" ");
		}
	}
	
	/** @return a boolean whether all fields have proper values */
	public boolean isFilledOk() {
		String productid = getProductId();
		String productname = getProductName();
		// Both fields must be non-empty; for example, a name of "A" with an empty id gives false.
		// The fields are built even in multi mode, so the check still reads what setProduct put
		// there.
		return ((productid!=null && productid.length()>0) && (productname!=null && productname.length()>0));
	}

	public void addValidationKeyListener(KeyListener listener) {
		iExternalListeners.add(listener);
	}

	public void removeValidationKeyListener(KeyListener listener) {
		iExternalListeners.remove(listener);
	}

	public void addStatusListener(ActionListener listener) {
		iExtStatusListeners.add(listener);
	}

	public void removeStatusListener(ActionListener listener) {
		iExtStatusListeners.remove(listener);
	}

	public boolean checkReqValues() {
		String name	= getProductName();
		String id	= getProductId();
		
		// The same rule as isFilledOk: a non-empty name and a non-empty id.
		return (name != null && name.length() > 0) && (id != null && id.length() > 0);
 	}

	/*
	 * Following methods are the 'local' helpers.
	 */

	private void rebuild() {
		// Removing the old pane stops repeated setProduct calls from stacking tab panes, because
		// each call adds a new one at CENTER.
		if (iTabbedPane != null) // remove the old tabbed pane from this panel
			remove(iTabbedPane);

		iTabbedPane = new BG_TTabbedPane();
		iTabbedPane.addTab(Loc.translate("BSProducts.Dialog.Product.General"), createGeneralPanel()); 
		// The Jobs and Parameters tabs exist only in single mode, so iProductUsageTableModel and
		// iParametersPanel are created only then.
		if (!iMultiProduct) {
			iTabbedPane.addTab(Loc.translate("BSProducts.Dialog.Product.Jobs"), createJobsPanel());
			iTabbedPane.addTab(Loc.translate("BSProducts.Dialog.Product.Parameters.Title"), createParametersPanel());
		}
		setLayout(new BorderLayout());
		add(iTabbedPane, BorderLayout.CENTER);
	}

	private JPanel createGeneralPanel() {

		String ct = Loc.translate("applications.colon");

		iProductName = new BG_TTextField();
		iProductName.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));
		iProductName.addKeyListener(getValidationKeyListener());
		iProductId = new BG_TTextField();
		iProductId.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));
		iProductId.addKeyListener(getValidationKeyListener());

		iCustomerName		= new JLabel();

		BG_TButton browseCustomerButton = new BG_TButton();
		browseCustomerButton.setText(Loc.translate("BSProducts.Dialog.Product.Select"));
		browseCustomerButton.addActionListener(getCustomerBrowseListener());

		BG_TParameterBox cusBox = new BG_TParameterBox(5);
		cusBox.add(iCustomerName, "Horizontal");
		cusBox.add(browseCustomerButton);

		iOrderMaterialName = new JLabel();

		BG_TButton browsematerialButton = new BG_TButton();
		browsematerialButton.setText(Loc.translate("BSProducts.Dialog.Product.Select"));
		browsematerialButton.addActionListener(new BrowseOrderMaterialHandler());

		BG_TParameterBox orderMaterialBox = new BG_TParameterBox(5);
		orderMaterialBox.add(iOrderMaterialName, "Horizontal");
		orderMaterialBox.add(browsematerialButton);
		
		iReference = new BG_TTextField();
		iLocationCategory = new BG_TComboBox<String>(new BG_TSeparatorComboBoxModel(getAllLocations()));
		iLocationCategory.setRenderer(new BG_TSeparatorListCellRenderer(iLocationCategory.getRenderer()));
		// A fixed prototype sets the combo width no matter how long the location names are.
		iLocationCategory.setPrototypeDisplayValue("Location 1234578");
		
		//categories..
		iCategories = new ProductCategoryPane[ProductCategoryPane.PRODUCT_CATEGORIES.length];
		
		for (int i=0; i < iCategories.length; i++) {
			iCategories[i] = new ProductCategoryPane(null, ProductCategoryPane.PRODUCT_CATEGORIES[i]);
		}
		
		iDescription = new JTextArea(5,22);
		iDescription.setLineWrap(true);
		iDescription.setWrapStyleWord(true);

		BG_TTextAreaScrollPane descrScroller = new BG_TTextAreaScrollPane(iDescription);
		descrScroller.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );

		iStatusValue = new StatusValueComboBox();
		iStatusValue.addActionListener(getStatusListener());
		iStatusHint = new JLabel();

		// Create wrappers, and put components on the tab as single entries
		BG_TPageBox tab_general = new BG_TPageBox();
		BG_TParameterGroup group = new BG_TParameterGroup(true);

		tab_general.setBorder(BG_TBorderFactory.createDefaultTabBorder());


		// Name and id are per product, so they are not offered when several products are edited
		// together.
		if (!iMultiProduct) {
			tab_general.add(new BG_TParameterContainer(group, iProductName, new JLabel(Loc.translate("BSProducts.Dialog.Product.Name")), 1));
			tab_general.add(new BG_TParameterContainer(group,iProductId,			new JLabel(Loc.translate("BSProducts.Dialog.Product.Id")), 1));
		}
			
		tab_general.add(new BG_TParameterContainer(group, cusBox,			new JLabel(Loc.translate("BSProducts.Dialog.Product.Customer")), 1));
		tab_general.add(new BG_TParameterContainer(group, iReference,		new JLabel(Loc.translate("BSProducts.Dialog.Product.Reference")), 1));
		tab_general.add(new BG_TParameterContainer(group, iLocationCategory,	new JLabel(Loc.translate("BSProducts.Dialog.Product.LocationCategory")), 1));
		tab_general.add(Box.createVerticalStrut(23));
		for (int i=0; i < iCategories.length; i++) {
			tab_general.add(new BG_TParameterContainer(group, iCategories[i], new JLabel(iCategories[i].getCategoryName()+ct), 1));
		}
		tab_general.add(Box.createVerticalStrut(23));
		tab_general.add(new BG_TParameterContainer(group, descrScroller,		new JLabel(Loc.translate("BSProducts.Dialog.Product.Description")), 1));
		tab_general.add(new BG_TParameterContainer(group, orderMaterialBox,			new JLabel(Loc.translate("BSProducts.Dialog.Product.OrderMaterial")), 1));
		tab_general.add(Box.createVerticalStrut(23));
		tab_general.add(new BG_TParameterContainer(group, iStatusValue,	new JLabel(Loc.translate("BSProducts.Dialog.Part.Status.Status"))));
		tab_general.add(new BG_TParameterContainer(group, iStatusHint,	null, 1));

		// Equalize panel elements by using the same width on all buttons..
		int w0 = browseCustomerButton.getPreferredSize().width;
		// Reads the preferred button width of the first category pane, so at least one category
		// must be defined. For example, with w0=80 and w1=100 both browse buttons are widened to
		// 100; with w0=120 and w1=100 every category button is set to 120.
		int w1 = iCategories[0].getPreferredButtonWidth();
		if (w1 > w0) {
			browseCustomerButton.setPreferredSize(new Dimension(w1, browseCustomerButton.getPreferredSize().height));
			browsematerialButton.setPreferredSize(new Dimension(w1, browsematerialButton.getPreferredSize().height));
		}
		if (w1 < w0) {
			for (int i=0; i < iCategories.length; i++) {
				iCategories[i].setPreferredButtonWidth(w0);
			}
		}
		
		return tab_general;
	}									  
	
	private JPanel createJobsPanel() {

		// Starts empty; setProduct loads the usages after the tabs are built.
		iProductUsageTableModel = new ProductUsageTableModel(new ProductUsage[0]); 
		iProductUsageTable = new BG_TListTable<ProductUsage>(iProductUsageTableModel); 
		iProductUsageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// prepare the table
		iProductUsageTable.setColumnCount(3); // the jobname + the linktime + the amount
		iProductUsageTable.selectColumnHeader(0);
		iProductUsageTable.setColumnName(0, Loc.translate("BSProducts.Dialog.Product.JobName"));
		iProductUsageTable.setColumnName(1, Loc.translate("BSProducts.Dialog.Product.LinkTime"));
		iProductUsageTable.setColumnName(2, Loc.translate("BSProducts.Dialog.Product.Amount"));
		// make sure objects are converted to proper text strings for display
		iProductUsageTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new JobNameFormatter()));
		iProductUsageTable.getColumnModel().getColumn(1).setCellRenderer(new BG_TTextTableRenderer(new LinkTimeFormatter()));
		iProductUsageTable.getColumnModel().getColumn(2).setCellRenderer(new BG_TTextTableRenderer(new AmountFormatter()));
		// comparison functions for the sortable table ... 
		iProductUsageTable.setComparator(0, new JobNameComparator(new JobNameFormatter()));
		iProductUsageTable.setComparator(1, new LinkTimeComparator());
		iProductUsageTable.setComparator(2, new AmountComparator());
		// editor for the editable amount field
		iProductUsageTable.getColumnModel().getColumn(2).setCellEditor(new AmountEditor());

		BG_TScrollPane jobUsageScrollPane = new BG_TScrollPane(iProductUsageTable); 
		jobUsageScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// On macOS a resize gripper fills the lower-right corner of the scroll pane.
		if (BG_TSystem.MAC_OS_X) {
			jobUsageScrollPane.setLowerRightCornerPolicy(1);
			jobUsageScrollPane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
		}

		BG_TPageBox tab_jobs = new BG_TPageBox(); 
		tab_jobs.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		tab_jobs.add(jobUsageScrollPane, "Vertical");
		return tab_jobs;
	}

	private JPanel createParametersPanel() {
		iParametersPanel = new ProductParametersPanel();
		return iParametersPanel;
	}

	private void setCategories(String[] categories) {
		// Missing trailing values clear their panes, and extra values beyond the pane count are
		// ignored; with 3 panes and {"A"}, the panes get "A", null, null.
		for (int i = 0; i < iCategories.length; i++) {
			if (i < categories.length)
				iCategories[i].setCategory(categories[i]);
			else
				iCategories[i].setCategory(null);
		}
	}

	private String getCustomerId() {
		return iCustomerId;
	}
		
	private String getCustomerName() {
 		return iCustomerName.getText();
	}

	private void setCustomerName(String customername) {
		iCustomerName.setText(customername);
	}

	private String getOrderMaterialId() {
		return iOrderMaterialId;
	}

	private String getOrderMaterialName() {
 		return iOrderMaterialName.getText();
	}

	private void setOrderMaterialName(String orderMaterialName) {
		iOrderMaterialName.setText(orderMaterialName);
	}

	private String getDescription() {
		return iDescription.getText();
	}
	
	private void setDescription(String descr) {
		iDescription.setText(descr);
	}
	
	private String getProductId() {
		return iProductId.getText();
	}
	
	private String getProductName() {
		return iProductName.getText();
	}
	
	private String getReference() {
		return iReference.getText();
	}

	private void setReference(String reference) {
		iReference.setText(reference);
	}

	private String getLocationCategory() {
		// The empty first entry stands for no location and is returned as null, so "" gives null.
		String location = (String)iLocationCategory.getSelectedItem();
		if (location!=null && location.isEmpty())
			return null;
		return location;
	}

	private void setLocationCategory(String location) {
		// Null is mapped to "", which selects the empty first entry that getAllLocations adds.
		if (location==null)
			location = "";
		iLocationCategory.setSelectedItem(location);

		// If we select an item not in the list (e.g. product of other plant)
		// we add it as the first item, followed by a separator.
		// (Method setSelectedItem() does not like to do this, by itself.)
		if (!location.equals(iLocationCategory.getSelectedItem())) {
			// For example, "Plant9" not in the list builds the model ["Plant9", null, "", loc1,
			// ...]. getAllLocations returns a fresh vector, so the insertions do not touch the
			// previous model. If loading the locations failed, even "" ends up added at the top
			// this way.
			List<String> allLocs = getAllLocations();
			allLocs.add(0,location);
			allLocs.add(1,null); // add 2nd item, to trigger separator as well
			iLocationCategory.setModel(new BG_TSeparatorComboBoxModel(new Vector<String>(allLocs)));
			iLocationCategory.setSelectedItem(location);
		}
	}

	private void setParameters(Collection<ProductParameter> parameters) {
		iParametersPanel.setParameters(parameters);
	}

	private Collection<ProductParameter> getParameters() {
		return iParametersPanel.getParameters();
	}

	private void fireValidation(KeyEvent e) {
		// Only keyReleased is forwarded, because ValidationKeyHandler reacts to that event alone.
		for (KeyListener listener : iExternalListeners) {
			listener.keyReleased(e);
		}
	}

	private void fireStatusChange(ActionEvent e) {
		// Forwards the combo's own event to each registered listener in the order they were added.
		for (ActionListener listener : iExtStatusListeners) {
			listener.actionPerformed(e);
		}
	}

	/* Listeners, with lazy instantiation */

	private KeyListener getValidationKeyListener() {
		if (iValidationKeyListener == null)
			iValidationKeyListener = new ValidationKeyHandler();
		return iValidationKeyListener;
	}



	private CustomerBrowseHandler getCustomerBrowseListener() {
		if (iCustomerBrowseListener == null)
			iCustomerBrowseListener = new CustomerBrowseHandler();
		return iCustomerBrowseListener;
	}

	private StatusChangeHandler getStatusListener() {
		if (iStatusListener == null)
			iStatusListener = new StatusChangeHandler();
		return iStatusListener;
	}

	private Vector<String> getAllLocations() {
		try{
			List<String> locations = new ArrayList<String>(PL_TLocations.getLocations());
			// The leading "" is the no-location choice that getLocationCategory maps to null.
			locations.add(0, ""); // Add empty
			return new Vector<String>(locations);
		}
		catch(Exception e){
			// On failure the stack trace is printed and an empty list is returned, so the combo
			// starts with no entries.
			e.printStackTrace();
		}
		return new Vector<String> (0);
	}

	/*
	 * Following methods are the ActionListeners to handle various events
	 */
	 
	private class CustomerBrowseHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// A cancelled dialog returns null and leaves the current customer as it was. The id is
			// set directly, because the chosen wrapper already supplies the name, so no server
			// lookup is needed.
			J_TCustomerWrapper customer = CU_TSelectionDialog.ChooseCustomer(BGUtilities.WindowForComponent((Component)e.getSource()));
			if (customer != null) {
				iCustomerId = customer.getId();
				setCustomerName(customer.getName());
			}
		}
	}

	private class BrowseOrderMaterialHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The dialog is owned by the button's window ancestor; null, meaning cancel, leaves
			// the current order material as it was.
			OMAT_TOrderMaterialWrapper orderMaterial = OMAT_TSelectionDialog.pickOrderMaterial(SwingUtilities.getWindowAncestor((Component)e.getSource()));
			if (orderMaterial != null) {
				iOrderMaterialId = orderMaterial.getID();
				setOrderMaterialName(orderMaterial.getName());
			}
		}
	}

	private class ValidationKeyHandler implements KeyListener {
		public void keyPressed(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
			fireValidation(e);
		}

		public void keyTyped(KeyEvent e) {
		}
	}

	private class StatusChangeHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Any user change of status removes the multiple-values hint before the external
			// listeners are notified.
			iStatusHint.setText(" ");
			fireStatusChange(e);
		}
	}

	/*
	 * Following methods are the helper classes for the sortable table
	 */
	private static class JobNameFormatter implements BG_IFormatter<ProductUsage> {
		public String getString(ProductUsage productUsage) {
			if (productUsage == null)
				return "";
			// A null usage shows as empty, but a usage is expected to have a non-null job.
			return productUsage.getJob().getName();
		}
	}
	private static class LinkTimeFormatter implements BG_IFormatter<ProductUsage> {
		/**
		 * Uses the default locale's date-time style; a usage with no link time shows as an empty
		 * cell.
		 */
		private DateFormat iDateFormat = DateFormat.getDateTimeInstance();
		public String getString(ProductUsage productUsage) {
			if (productUsage == null)
				return "";

			Date theDate = productUsage.getLinkTime();
			if (theDate==null)
				return "";

			return iDateFormat.format(theDate);
		}
	}
	
	private static class AmountFormatter implements BG_IFormatter<ProductUsage> {
		/**
		 * Integer style for the default locale, so 12345 shows as "12,345" in an English locale; a
		 * null amount gives an empty cell.
		 */
		private NumberFormat iFormatter = NumberFormat.getIntegerInstance();
		public String getString(ProductUsage productUsage) {
			if (productUsage == null)
				return "";

			Integer amount = productUsage.getAmount();
			if (amount==null)
				return "";
			else
				return iFormatter.format(amount);
		}
	}

	private static class JobNameComparator implements Comparator<ProductUsage> {
		private BG_TTextComparator<ProductUsage> iTextComparator;
		public JobNameComparator(BG_IFormatter<ProductUsage> formatter) {
			iTextComparator = new BG_TTextComparator<ProductUsage>(formatter);
		}
		public int compare(ProductUsage o1, ProductUsage o2) {
			// Orders by the text JobNameFormatter produces, so rows sort by the names as
			// displayed.
			return iTextComparator.compare(o1, o2);
		}
	}

	private static class LinkTimeComparator implements Comparator<ProductUsage> {
		/**
		 * Null usages, and then null dates, sort before every real date; two link times at 1000 ms
		 * and 2000 ms compare as -1.
		 */
		public int compare(ProductUsage o1, ProductUsage o2) {
			// trivial cases
			if ((o1 == null) && (o2 == null)) return 0; 
			if (o1 == null) return -1;
			if (o2 == null) return 1;

			Date date1 = o1.getLinkTime();
			Date date2 = o2.getLinkTime();
			if (date1 == null && date2 == null)
				return 0;
			else if (date1 == null)
				return -1;
			else if (date2 == null) 
				return 1;

			// Compares the millisecond values directly and maps the result to -1, 0 or 1.
			long dl1 = date1.getTime();
			long dl2 = date2.getTime();
			if (dl1==dl2)
				return 0;
			else
				return (dl1<dl2 ? -1 : 1);
		}
	}

	private static class AmountComparator implements Comparator<ProductUsage> {
		public int compare(ProductUsage o1, ProductUsage o2) {
			// trivial cases
			if ((o1 == null) && (o2 == null)) return 0; 
			if (o1 == null) return -1;
			if (o2 == null) return 1;

			// The same rule as the link-time order: null usages, then null amounts, come first,
			// and the rest compare as Integers.
			Integer papier1 = o1.getAmount();
			Integer papier2 = o2.getAmount();
			if (papier1 == null && papier2 == null)
				return 0;
			else if (papier1 == null)
				return -1;
			else if (papier2 == null) 
				return 1;

			return papier1.compareTo(papier2);
		}
	}

	/**
	 * Accepts only whole numbers from 0 to Integer.MAX_VALUE and allows an empty field, which
	 * stores a null amount.
	 */
	private static class AmountEditor extends AbstractCellEditor implements TableCellEditor {
		private BG_TNumericTextField iComponent = new BG_TNumericTextField();
		private ProductUsage iProductUsage; //  to attain the product usage object
		public AmountEditor() {
			iComponent.setAllowEmpty(true);
			iComponent.SetParseIntegerOnly(true);
			iComponent.setFloat(false);
			iComponent.setMin(0);
			iComponent.SetMax(Integer.MAX_VALUE);
		}

		public Object getCellEditorValue() {
			// Commits the typed text first, so getValue reflects it; "42" stores 42 and an empty
			// field stores null on the usage under edit.
			iComponent.commitEdit();
			Number value = (Number) iComponent.getValue();
			iProductUsage.setAmount(value==null ?null :value.intValue());
			return iProductUsage;
		}

		public Component getTableCellEditorComponent(JTable table,
			Object value, boolean isSelected, int row, int column)
		{
			// The cell value is the ProductUsage itself, because the model returns the row object
			// for every column.
			iProductUsage = (ProductUsage) value;	
			if (iProductUsage != null && iProductUsage.getAmount() != null)
				iComponent.setValue(iProductUsage.getAmount());
			else
				iComponent.setText(null);

			return iComponent;
		}
	}
		
		
	/** we use a sortable table for the jobs belonging to a product */
	private static class ProductUsageTableModel extends AbstractTableModel {
		/**
		 * The array is replaced as a whole and never edited, so rows keep the order in which they
		 * were supplied.
		 */
		private ProductUsage[] iProductUsages; 

		public ProductUsageTableModel(ProductUsage[] productUsages) {
			iProductUsages = productUsages;
		}

		private void setProductUsages(ProductUsage[] productUsages) {
			iProductUsages = productUsages;
			// Tells the table that every row may have changed, so it reloads counts and values.
			fireTableDataChanged();
		}

		public int getColumnCount() {
			return 1;
		}

		public int getRowCount() {
			return iProductUsages.length;
		}

		public Object getValueAt(int row, int col) {
			// A row past the end yields null, which every formatter and comparator handles as
			// empty.
			if (row < iProductUsages.length)
				return iProductUsages[row];
			return null;
		}
	}
}
