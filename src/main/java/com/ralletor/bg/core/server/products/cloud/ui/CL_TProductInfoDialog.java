/*
 * Shows a modal, read-only dialog that describes one cloud product in three tabs: general fields,
 * a sortable parameter table, and a parts view. In the parts view, a single-selection list of
 * parts with preview thumbnails drives a detail pane with five sub-tabs. Every selection change
 * goes through updatePart, which fills the shared labels and tables. Inks for a part are loaded
 * once by a background worker and cached by part id in two maps, and the detail pane is refreshed
 * only if that part is still selected. A counter shared by all workers keeps the throbber shown
 * while any load is pending, and dispose must unregister the parts list from the preview manager.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.products.bs.base.CustomFields;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TIconViewListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TURILabel;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.dorviza.server.cloud.map.clt.CM_TCloudPart;
import com.dorviza.server.cloud.map.clt.CM_TCloudProduct;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class CL_TProductInfoDialog extends BG_TOptionDialog {
	/**
	 * Registers a preview listener when it is built, and that listener is released only through
	 * dispose.
	 */
	private ProductPartsList mPartsList;
	/**
	 * These detail controls are created once in createPartsTabPane and are rewritten in place by
	 * updatePart on each selection change, so the sub-tabs always hold these same instances.
	 */
	private BG_TLabel mPartName;
	private BG_TURILabel mPartFile;
	private BG_TLabel mPartCategory1;
	private BG_TLabel mPartCategory2;
	private BG_TLabel mPartCategory3;
	private BG_TLabel mPartStatus;
	private BG_TLabel mPartUser;
	private BG_TLabel mPartDate;
	private BG_TTextArea mPartNotes;
	private CL_TProductPartInksTable mPartInksTable;
	private CL_TProductPartParametersTable mPartParametersTable;
	private CL_TProductPartBarcodesTable mPartBarcodesTable;
	/**
	 * Cache of converted inks keyed by part id. A present entry means loading has finished for
	 * that part, even when it produced an empty list, so updatePart shows it instead of starting
	 * another worker.
	 */
	private Map<String, List<J_TInkWrapper>> mPartInksMap;
	/**
	 * Colour books keyed by part id, stored by the worker together with the ink list. A value may
	 * be null when fetching did not complete.
	 */
	private Map<String, Map<String, String>> mPartInkBooksMap;

	/**
	 * Number of outstanding throbber requests. Each worker adds one when it is created and removes
	 * one in done. For example, two overlapping loads raise it to 2, and the throbber hides only
	 * when the second finishes and it drops to 0.
	 */
	private int mThrobberVisibleCount;

	/**
	 * Because the dialog is modal, setVisible blocks until it is closed. The minimum size is
	 * pinned to the packed preferred size so the window cannot shrink below its layout, and the
	 * null argument centres it on the screen rather than on aParent.
	 */
	public static void showInfo(Window aParent, CM_TCloudProduct aProduct, CL_TProductPartPreviewManager aPartPreviewManager) {
		CL_TProductInfoDialog dialog = new CL_TProductInfoDialog(aParent, aProduct, aPartPreviewManager);
		dialog.pack();
		dialog.setMinimumSize(dialog.getPreferredSize());
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	/**
	 * Unregisters the parts list from the preview manager before the window is released, so later
	 * preview events no longer reach a closed list.
	 */
	@Override
	public void dispose() {
		mPartsList.dispose();
		super.dispose();
	}

	private CL_TProductInfoDialog(Window aParent, CM_TCloudProduct aProduct, CL_TProductPartPreviewManager aPartPreviewManager) {
		super(aParent);
		this.setModal(true);
		this.setTitle(Loc.translate("clproducts.title.PRODUCT_INFO", aProduct.getName()));

		// The maps must exist before the tabs are built, because createPartsTabPane selects the
		// first part, which runs updatePart and reads mPartInksMap at once.
		mPartInksMap = new HashMap<>();
		mPartInkBooksMap = new HashMap<>();

		BG_TTabbedPane tabs = new BG_TTabbedPane();
		tabs.addTab(Loc.translate("clproducts.tabtitle.GENERAL"), createGeneralInfoTabPane(aProduct));
		tabs.addTab(Loc.translate("clproducts.tabtitle.PARAMETERS"), createParametersTabPane(aProduct));
		tabs.addTab(Loc.translate("clproducts.tabtitle.PARTS"), createPartsTabPane(aProduct, aPartPreviewManager));

		this.setContent(tabs);

		// The dialog has nothing to edit, so its only action is closing. The yes button is
		// relabelled as that close button and also serves as the cancel button.
		this.getYesButton().setVisible(true);
		this.getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
		this.setDefaultCancelButton(this.getYesButton());
	}

	/**
	 * Builds a static page of product fields. All rows are added to one parameter group, and null
	 * order-material and customer objects are shown as empty text.
	 */
	private JComponent createGeneralInfoTabPane(CM_TCloudProduct aProduct) {
		// Create a parameter group
		BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);

		// Create a product description panel
		BG_TTextArea descriptionArea = new BG_TTextArea(aProduct.getDescr());
		descriptionArea.setColumns(40);
		descriptionArea.setRows(5);
		descriptionArea.setEditable(false);
		BG_TTextAreaScrollPane descriptionPane = new BG_TTextAreaScrollPane(descriptionArea);

		// Create general info tab controls
		BG_TPageBox gap4Box = new BG_TPageBox(4);
		gap4Box.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		BG_TParameterContainer nameContainer = new BG_TParameterContainer(parameterGroup, createValueLabel(aProduct.getName()), new JLabel(Loc.translate("clproducts.label.NAME")));
		gap4Box.add(nameContainer);
		BG_TParameterContainer prodidContainer = new BG_TParameterContainer(parameterGroup, createValueLabel(aProduct.getProdid()), new JLabel(Loc.translate("clproducts.label.PRODUCT_ID")));
		gap4Box.add(prodidContainer);
		BG_TParameterContainer cusrefContainer = new BG_TParameterContainer(parameterGroup, createValueLabel(aProduct.getCusref()), new JLabel(Loc.translate("clproducts.label.CUSTOMER_REFERENCE")));
		gap4Box.add(cusrefContainer);
		BG_TParameterContainer locationCategoryContainer = new BG_TParameterContainer(parameterGroup, createValueLabel(aProduct.getLocationCategory()), new JLabel(Loc.translate("clproducts.label.LOCATION_CATEGORY")));
		gap4Box.add(locationCategoryContainer);
		// A negative strut pulls the description row up by the box gap plus the scroll pane's top
		// border inset. For example, with a gap of 4 and a top inset of 1, the strut is -5 pixels.
		gap4Box.add(Box.createVerticalStrut(-(gap4Box.getGap() + descriptionPane.getBorder().getBorderInsets(descriptionPane).top)));
		BG_TParameterContainer descriptionContainer = new BG_TParameterContainer(parameterGroup,
																				 descriptionPane,
																				 new JLabel(Loc.translate("clproducts.label.DESCRIPTION")),
																				 1);
		gap4Box.add(descriptionContainer);
		BG_TParameterContainer orderMaterialContainer = new BG_TParameterContainer(parameterGroup,
																				   createValueLabel(aProduct.getOrderMaterial() != null ?
																									aProduct.getOrderMaterial().getName() :
																									""),
																				   new JLabel(Loc.translate("clproducts.label.ORDER_MATERIAL")));
		gap4Box.add(orderMaterialContainer);
		gap4Box.add(BG_TParameterSeparator.createGradientSeparator());
		// The ids passed here pick custom category names when they are defined; see
		// getCategoryLabel.
		BG_TParameterContainer category1Container = new BG_TParameterContainer(parameterGroup, createValueLabel(aProduct.getCategory1()), new JLabel(getCategoryLabel("PrC1")));
		gap4Box.add(category1Container);
		BG_TParameterContainer category2Container = new BG_TParameterContainer(parameterGroup, createValueLabel(aProduct.getCategory2()), new JLabel(getCategoryLabel("PrC2")));
		gap4Box.add(category2Container);
		BG_TParameterContainer category3Container = new BG_TParameterContainer(parameterGroup, createValueLabel(aProduct.getCategory3()), new JLabel(getCategoryLabel("PrC3")));
		gap4Box.add(category3Container);
		gap4Box.add(BG_TParameterSeparator.createGradientSeparator());
		BG_TParameterContainer customerNameContainer = new BG_TParameterContainer(parameterGroup,
																				  createValueLabel(aProduct.getCustomer() != null ?
																								   aProduct.getCustomer().getName() :
																								   ""),
																				  new JLabel(Loc.translate("clproducts.label.CUSTOMER_NAME")));

		gap4Box.add(customerNameContainer);

		// Return general info panel
		return gap4Box;
	}

	/**
	 * The product parameter table is filled once from the product's parameter set and is not
	 * updated later.
	 */
	private JComponent createParametersTabPane(CM_TCloudProduct aProduct) {
		// Create parameter table
		ParametersTable tbl = new ParametersTable(aProduct.getParameters());
		BG_TScrollPane parameterTableScroll = new BG_TScrollPane(tbl);

		// Create a page box with the table in it
		BG_TPageBox pb = new BG_TPageBox();
		pb.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		pb.add(parameterTableScroll, "Both");

		return pb;
	}

	/**
	 * The order of steps matters. The part labels and the inks, parameters and barcodes tables
	 * must exist before the selection listener fires, because setting the selection runs
	 * updatePart, which writes to all of them.
	 */
	private JComponent createPartsTabPane(CM_TCloudProduct aProduct, CL_TProductPartPreviewManager aPartPreviewManager) {
		// Create the parts list
		mPartsList = new CL_TProductInfoDialog.ProductPartsList(aPartPreviewManager);
		mPartsList.setProduct(aProduct);
		mPartsList.setSelectionModel(new CL_TProductInfoDialog.SingleListSelectionModel());
		BG_TScrollPane partsScroll = new BG_TScrollPane(mPartsList);

		// Leave room for the vertical scroll bar
		partsScroll.setPreferredWidth(partsScroll.getPreferredSize().width + partsScroll.getVerticalScrollBar().getPreferredSize().width);

		// Create the preview panel
		JPanel previewPanel = new JPanel();
		// On macOS only, the list gets an extra 15-pixel top inset.
		if (BG_TSystem.MAC_OS_X) {
			previewPanel.setBorder(new EmptyBorder(15, 0, 0, 0));
		}
		previewPanel.setOpaque(false);
		previewPanel.setLayout(new BorderLayout());
		previewPanel.add(partsScroll, BorderLayout.CENTER);

		// Create the part controls
		mPartName = createValueLabel("");
		mPartFile = createURIValueLabel("");
		mPartCategory1 = createValueLabel("");
		mPartCategory2 = createValueLabel("");
		mPartCategory3 = createValueLabel("");
		mPartStatus = createValueLabel("");
		mPartUser = createValueLabel("");
		mPartDate = createValueLabel("");
		mPartNotes = new BG_TTextArea();
		mPartNotes.setColumns(32);
		mPartNotes.setRows(5);
		mPartNotes.setEditable(false);

		// part info tab
		BG_TTabbedPane tabPane = new BG_TTabbedPane();
		tabPane.addTab(Loc.translate("clproducts.tabtitle.GENERAL"), createPartGeneralTabPane());

		tabPane.addTab(Loc.translate("clproducts.tabtitle.STATUS"), createPartStatusTabPane());

		tabPane.addTab(Loc.translate("clproducts.tabtitle.INKS"), createPartInksTabPane());

		tabPane.addTab(Loc.translate("clproducts.tabtitle.PARAMETERS"), createPartParametersTabPane());

		tabPane.addTab(Loc.translate("clproducts.tabtitle.BARCODES"), createPartBarcodesTabPane());


		JPanel partPane = new JPanel();
		partPane.setOpaque(false);
		partPane.setLayout(new BorderLayout(8, 0));
		partPane.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		partPane.add(previewPanel, BorderLayout.LINE_START);
		partPane.add(tabPane, BorderLayout.CENTER);

		// Trigger initial part display
		mPartsList.getSelectionModel().addListSelectionListener(new CL_TProductInfoDialog.PartsSelectionHandler());
		mPartsList.getSelectionModel().setSelectionInterval(0, 0);

		return partPane;
	}

	/**
	 * Lays out name, file and three part categories using the shared labels, whose text is set
	 * later by updatePart.
	 */
	private BG_TPageBox createPartGeneralTabPane() {
		// Create a parameter group
		BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);

		// Create general info tab controls
		BG_TPageBox gap4Box = new BG_TPageBox(4);
		gap4Box.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		BG_TParameterContainer nameContainer = new BG_TParameterContainer(parameterGroup, mPartName, new JLabel(Loc.translate("clproducts.label.NAME")));
		gap4Box.add(nameContainer);
		BG_TParameterContainer fileContainer = new BG_TParameterContainer(parameterGroup, mPartFile, new JLabel(Loc.translate("clproducts.label.FILE")));
		gap4Box.add(fileContainer);
		gap4Box.add(BG_TParameterSeparator.createGradientSeparator());
		// Part categories use their own ids, so their custom names are looked up separately from
		// the product categories.
		BG_TParameterContainer category1Container = new BG_TParameterContainer(parameterGroup, mPartCategory1, new JLabel(getCategoryLabel("PaC1")));
		gap4Box.add(category1Container);
		BG_TParameterContainer category2Container = new BG_TParameterContainer(parameterGroup, mPartCategory2, new JLabel(getCategoryLabel("PaC2")));
		gap4Box.add(category2Container);
		BG_TParameterContainer category3Container = new BG_TParameterContainer(parameterGroup, mPartCategory3, new JLabel(getCategoryLabel("PaC3")));
		gap4Box.add(category3Container);

		return gap4Box;
	}

	/**
	 * Lays out the status fields and notes using the shared labels and notes area that updatePart
	 * fills from the part's status.
	 */
	private BG_TPageBox createPartStatusTabPane() {
		// Create a parameter group
		BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);

		// Create status tab controls
		BG_TTextAreaScrollPane statusNotesPane = new BG_TTextAreaScrollPane(mPartNotes);
		BG_TPageBox statusTabPane = new BG_TPageBox(4);
		statusTabPane.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		BG_TParameterContainer statusContainer = new BG_TParameterContainer(parameterGroup, mPartStatus, new JLabel(Loc.translate("clproducts.label.STATUS")));
		statusTabPane.add(statusContainer);
		BG_TParameterContainer userContainer = new BG_TParameterContainer(parameterGroup, mPartUser, new JLabel(Loc.translate("clproducts.label.USER")));
		statusTabPane.add(userContainer);
		BG_TParameterContainer dateContainer = new BG_TParameterContainer(parameterGroup, mPartDate, new JLabel(Loc.translate("clproducts.label.DATE")));
		statusTabPane.add(dateContainer);
		// Uses the same negative-strut alignment as the description row on the general tab, here
		// for the notes pane.
		statusTabPane.add(Box.createVerticalStrut(-(statusTabPane.getGap() + statusNotesPane.getBorder().getBorderInsets(statusNotesPane).top)));
		BG_TParameterContainer notesContainer = new BG_TParameterContainer(parameterGroup,
																		   statusNotesPane,
																		   new JLabel(Loc.translate("clproducts.label.NOTES")),
																		   1);
		statusTabPane.add(notesContainer);

		return statusTabPane;
	}

	/**
	 * The inks table starts empty. It is filled by updatePart from the cache, or shows a loading
	 * placeholder while a worker runs.
	 */
	private JComponent createPartInksTabPane() {
		// Create table
		mPartInksTable = new CL_TProductPartInksTable();
		BG_TScrollPane inksScrollPane = new BG_TScrollPane(mPartInksTable);

		// Create a page box with the table in it
		BG_TPageBox pb = new BG_TPageBox();
		pb.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		pb.add(inksScrollPane, "Both");

		return pb;
	}

	/**
	 * The table starts with an empty set, and each selection replaces it through setParameters.
	 */
	private JComponent createPartParametersTabPane() {
		// Create parameter table
		mPartParametersTable = new CL_TProductPartParametersTable(Collections.emptySet());
		BG_TScrollPane parameterTableScroll = new BG_TScrollPane(mPartParametersTable);

		// Create a page box with the table in it
		BG_TPageBox pb = new BG_TPageBox();
		pb.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		pb.add(parameterTableScroll, "Both");

		return pb;
	}

	/**
	 * The table starts with an empty list, and each selection replaces it through setBarcodes.
	 */
	private JComponent createPartBarcodesTabPane() {
		// Create table
		mPartBarcodesTable = new CL_TProductPartBarcodesTable(Collections.emptyList());
		BG_TScrollPane barcodesScrollPanel = new BG_TScrollPane(mPartBarcodesTable);

		// Create a page box with the table in it
		BG_TPageBox pb = new BG_TPageBox();
		pb.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		pb.add(barcodesScrollPanel, "Both");

		return pb;
	}

	/**
	 * Calls must be paired, one true and one false per request, or the count drifts and the
	 * throbber stays shown or hidden wrongly. The throbber is visible only while the count is
	 * above zero.
	 */
	private void requestThrobberVisible(boolean aVisible) {
		if (aVisible) {
			mThrobberVisibleCount += 1;
		} else {
			mThrobberVisibleCount -= 1;
		}
		this.getThrobber().setVisible(mThrobberVisibleCount > 0);
	}

	/**
	 * For a non-null part, this fills every detail field, then shows inks from the cache, or an
	 * empty table, or starts a worker. Parameters and barcodes are replaced on every call and are
	 * not cached. A null part clears only the name and file labels.
	 */
	private void updatePart(ProductPart aProductPart) {
		if (aProductPart != null) {
			// Retrieve the cloud part
			CM_TCloudPart part = (CM_TCloudPart) (Object) aProductPart.getPart();

			// A few components for part status and notes
			String partStatus = CL_TProductUtilities.formatPartStatus(part, null);
			String partStatusUser = null;
			String partStatusDate = null;
			String partStatusNotes = null;

			// Retrieve part status and notes, if available
			if (aProductPart != null) {
				// When the part has no status, user, date and notes stay null, and those labels
				// are set to null text.
				P_TStatus status = aProductPart.getPart().getStatus();

				if (status != null) {
					partStatusUser = status.getUser();

					Date statusDate = status.getCreationDate();
					// The creation date is formatted with the shared panel date format.
					partStatusDate = BG_TDateFormats.getPanelInstance().format(statusDate);

					partStatusNotes = status.getNotes();
				}
			}

			// Update the part fields
			mPartName.setText(part.getName());
			mPartFile.setText(CL_TProductUtilities.formatProductPartFile(part));
			// Besides the display text, the file label gets the part's path as its URI.
			mPartFile.setURI(part.getPath());
			mPartCategory1.setText(part.getCategory1());
			mPartCategory2.setText(part.getCategory2());
			mPartCategory3.setText(part.getCategory3());
			mPartStatus.setText(partStatus);
			mPartUser.setText(partStatusUser);
			mPartDate.setText(partStatusDate);
			mPartNotes.setText(partStatusNotes);

			// Show the cached inks of the part, or begin retrieving them
			String partId = part.getId();
			// Three cases. If the cache has an entry, it is shown. If the part has no inks, an
			// empty table is shown without a worker. Otherwise a worker is started, and its
			// constructor blanks the table.
			List<J_TInkWrapper> partInksList = mPartInksMap.get(partId);

			if (partInksList != null) {
				Map<String, String> inkBooks = mPartInkBooksMap.get(partId);
				// Clears any loading text left over from a load started for a previously selected
				// part.
				mPartInksTable.setPlaceholderText(null);
				mPartInksTable.setInkBooks(inkBooks);
				mPartInksTable.setInks(partInksList);
			} else if (aProductPart.getPart().getInks().isEmpty()) {
				// No inks to retrieve
				mPartInksTable.setPlaceholderText(null);
				mPartInksTable.setInkBooks(null);
				mPartInksTable.setInks(new ArrayList<>());
			} else {
				// Inks need to be loaded
				new RetrieveAllWorker(aProductPart).execute();
			}

			// Update parameters
			mPartParametersTable.setParameters(part.getParameters());

			// Update barcodes
			mPartBarcodesTable.setBarcodes(part.getBarcodes());

			// Make sure we're painted properly
			this.getContentPane().repaint();
		} else {
			// Reset part controls
			mPartName.setText("");
			mPartFile.setText("");
		}
	}

	/**
	 * Uses the custom field name for the id when it is non-blank, followed by the localised colon.
	 * Otherwise it builds a translation key from the id. For example, a blank custom name for
	 * "PaC2" gives the key "clproducts.label.CATEGORY.PaC2". A name of only spaces counts as
	 * blank.
	 */
	private static String getCategoryLabel(String aCategoryId) {
		String customLabel = CustomFields.getInstance().getCustomFieldName(aCategoryId);

		String label;

		if (customLabel == null || customLabel.trim().isEmpty()) {
			label = Loc.translate("clproducts.label.CATEGORY." + aCategoryId);
		} else {
			label = customLabel + Loc.translate("applications.colon");
		}

		return label;
	}

	/**
	 * Value labels are bold versions of the label's default font, with the text set after the
	 * font.
	 */
	private static BG_TLabel createValueLabel(String aText) {
		BG_TLabel lbl = BG_TLabel.createValueLabel();
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		lbl.setText(aText);
		return lbl;
	}

	/**
	 * Same as createValueLabel, but the label can also carry a URI, as the file label does.
	 */
	private static BG_TURILabel createURIValueLabel(String aText) {
		BG_TURILabel lbl = BG_TURILabel.createURIValueLabel();
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		lbl.setText(aText);
		return lbl;
	}

	/**
	 * Loads one part's inks off the event thread. It is built on the event thread in updatePart,
	 * and its constructor at once empties the inks table, shows the loading placeholder and raises
	 * the throbber count. doInBackground writes the results into fields, which done reads on the
	 * event thread after the background work has ended.
	 */
	private class RetrieveAllWorker extends SwingWorker<Void, Void> {
		private ProductPart mProductPart;
		private Map<String, String> mInkBooks;
		private List<J_TInkWrapper> mJobInks;

		public RetrieveAllWorker(ProductPart aProductPart) {
			mProductPart = aProductPart;
			mPartInksTable.setPlaceholderText(Loc.translate("applications.placeholder.LOADING"));
			mPartInksTable.setInkBooks(null);
			mPartInksTable.setInks(new ArrayList<>());
			requestThrobberVisible(true);
		}

		@Override
		protected Void doInBackground() throws Exception {
			try {
				// If conversion or fetching throws, the exception is only printed, the inks fall
				// back to an empty list if not reached, and the colour books may stay null.
				mJobInks = CL_TProductPartInksTable.convertInks(mProductPart.getPart().getInks());
				mInkBooks = CL_TProductPartInksTable.fetchColorBooks(mJobInks);
			} catch (Exception e) {
				e.printStackTrace();
				if (mJobInks == null) {
					mJobInks = new ArrayList<>();
				}
			}

			// The worker returns no value; the results pass through mJobInks and mInkBooks.
			return null;
		}

		@Override
		protected void done() {
			// try/finally makes sure the throbber count is lowered even if storing the results or
			// refreshing the pane throws.
			try {
				// Retrieve the cloud part to get the id
				String partId = mProductPart.getPart().getId();

				// Update maps
				mPartInksMap.put(partId, mJobInks);
				// Results are cached even when they are empty or the colour books are null after a
				// failure, so later selections of this part use the cache and do not load again.
				mPartInkBooksMap.put(partId, mInkBooks);

				// Make sure we're still displaying the part we're fetching data for
				int[] selectedIndices = mPartsList.getSelectedIndices();

				// The user may have moved to another part while this load ran. Ids are compared,
				// so only a part that is still the single selection gets refreshed; otherwise the
				// results just wait in the cache.
				if (selectedIndices.length == 1) {
					int selectedIndex = selectedIndices[0];
					ProductPart selectedPart = mPartsList.getModel().getElementAt(selectedIndex);
					String selectedPartId = selectedPart.getPart().getId();

					if (partId.equals(selectedPartId)) {
						mPartInksTable.setPlaceholderText(null);
						// updatePart now finds the cache entry and shows the inks rather than
						// starting another worker. It also rewrites every other detail field for
						// the part.
						updatePart(selectedPart);
					}
				}
			} finally {
				requestThrobberVisible(false);
			}
		}
	}

	/**
	 * Exactly one selected index shows that part. Any other count passes null, which clears the
	 * name and file labels.
	 */
	private class PartsSelectionHandler implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent aEvent) {
			int[] selectedIndices = mPartsList.getSelectedIndices();

			if (selectedIndices.length == 1) {
				int selectedIndex = selectedIndices[0];
				ProductPart selectedPart = mPartsList.getModel().getElementAt(selectedIndex);
				updatePart(selectedPart);
			} else {
				updatePart(null);
			}
		}
	}

	/**
	 * Allows a single selection and ignores clear and remove requests. Once a part is selected,
	 * the list keeps a selection, and only a new interval can replace it.
	 */
	private static class SingleListSelectionModel extends DefaultListSelectionModel {
		public SingleListSelectionModel() {
			this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		@Override
		public void clearSelection() {
			// Ignored, so the selection is never cleared
		}

		@Override
		public void removeSelectionInterval(int aIndex0, int aIndex1) {
			// Ignored, so the selection is never cleared
		}
	}

	private static class ProductPartsList extends BG_TList<ProductPart> {
		/**
		 * Kept in a field so the same listener instance can be removed in dispose.
		 */
		private PreviewHandler mPreviewHandler = new PreviewHandler();
		private CL_TProductPartPreviewManager mPreviewManager;
		private ProductPartsModel mModel;

		public ProductPartsList(CL_TProductPartPreviewManager aPreviewManager) {
			mPreviewManager = Objects.requireNonNull(aPreviewManager);
			mPreviewManager.addPreviewListener(mPreviewHandler);

			mModel = new ProductPartsModel();

			this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
			this.setLayoutOrientation(JList.VERTICAL);
			this.setVisibleRowCount(3);
			this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.setCellRenderer(new BG_TIconViewListCellRenderer(new ProductPartIconProvider(), new ProductPartNameFormatter()));

			// Compute preferred size
			ListCellRenderer renderer = this.getCellRenderer();
			if (renderer != null) {
				Component renderedComponent = renderer.getListCellRendererComponent(this, null, 0, false, false);
				Dimension preferredSize = renderedComponent.getPreferredSize();
				this.setFixedCellWidth(preferredSize.width);
				this.setFixedCellHeight(preferredSize.height);
			}

			// The model is set after sizing, so the sizing pass renders only the prototype value.
			this.setModel(mModel);
		}

		public void setProduct(CM_TCloudProduct aProduct) {
			mModel.setProduct(aProduct);
		}

		/**
		 * Must be called when the list is discarded, as the dialog's dispose does; otherwise the
		 * preview manager keeps calling previewsFetched on this list.
		 */
		public void dispose() {
			mPreviewManager.removePreviewListener(mPreviewHandler);
		}

		private class PreviewHandler implements CL_IProductPartPreviewListener {
			@Override
			public void previewsFetched(CL_TProductPartPreviewEvent aEvent) {
				// Repaint the list so the fetched previews are shown
				ProductPartsList.this.repaint();
			}
		}

		/**
		 * Draws a part preview fitted inside a fixed 100 by 100 box with a 4-pixel margin on every
		 * side, so its reported size is always 108 by 108. A null image draws only an outline of
		 * the box.
		 */
		private class PartIcon implements Icon {
			private ImageIcon mIcon;
			private Dimension mIconSize = new Dimension(100, 100);
			private int mMargin;

			public PartIcon(ImageIcon aIcon) {
				mIcon = aIcon;
				mMargin = 4;
			}

			@Override
			public int getIconWidth() {
				return mIconSize.width + 2 * mMargin;
			}

			@Override
			public int getIconHeight() {
				return mIconSize.height + 2 * mMargin;
			}

			@Override
			public void paintIcon(Component aComponent, Graphics aGraphics, int aX, int aY) {
				// Copy graphics instance for painting
				Graphics2D g2 = (Graphics2D) aGraphics.create();

				try {
					if (mIcon != null) {
						// Compute render size
						int renderWidth = mIconSize.width;
						int renderHeight = mIconSize.height;

						// Retrieve the original image size
						int width = mIcon.getIconWidth();
						int height = mIcon.getIconHeight();

						// Calculate the aspect ratio of the old and new boxes
						double wRatio = (double) renderWidth / (double) renderHeight;
						double oRatio = (double) width / (double) height;

						// Scale appropriately
						if (wRatio > oRatio) {
							renderWidth = (int) ((double) renderHeight * oRatio);
						} else {
							renderHeight = (int) ((double) renderWidth / oRatio);
						}

						// Calculate new X Y
						int renderX = aX + mMargin + (mIconSize.width - renderWidth) / 2;
						int renderY = aY + mMargin + (mIconSize.height - renderHeight) / 2;

						// Paint shadow
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						// A translucent black shadow, alpha 30 out of 255, one pixel larger than
						// the image on each side.
						g2.setColor(new Color(0, 0, 0, 30));
						g2.fillRoundRect(renderX - 1, renderY - 1, renderWidth + 2, renderHeight + 2, 3, 3);

						// Paint image
						g2.drawImage(mIcon.getImage(), renderX, renderY, renderWidth, renderHeight, null);
					} else {
						// Compute render size
						int renderWidth = mIconSize.width;
						int renderHeight = mIconSize.height;

						// Calculate new X Y
						int renderX = aX + mMargin;
						int renderY = aY + mMargin;

						// Paint placeholder outline
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g2.setColor(new Color(0, 0, 0, 30));
						g2.drawRoundRect(renderX - 1, renderY - 1, renderWidth + 2, renderHeight + 2, 3, 3);
					}
				} finally {
					// Clean up graphics instance
					g2.dispose();
				}
			}
		}

		private class ProductPartNameFormatter implements BG_IFormatter<ProductPart> {
			@Override
			public String getString(ProductPart aProductPart) {
				// The prototype value is null. A single space, rather than empty text, gives the
				// sizing label the height of one line of text.
				if (aProductPart == null) {
					return " ";
				}
				return aProductPart.getPart().getName();
			}
		}

		private class ProductPartIconProvider implements BG_IIconProvider<ProductPart> {
			@Override
			public Icon getIcon(ProductPart aProductPart) {
				// Prototype part requested
				if (aProductPart == null) {
					return new CL_TProductInfoDialog.ProductPartsList.PartIcon(null);
				}

				// Retrieve preview image for part id
				String partId = aProductPart.getPart().getId();
				// A null result means the preview is not cached, so a fetch is requested with this
				// list as the component. When previews arrive, PreviewHandler repaints the list,
				// and this method runs again.
				ImageIcon partImage = mPreviewManager.get(partId);
				if (partImage == null) {
					mPreviewManager.fetch(ProductPartsList.this, partId, aProductPart);
				}

				// Return preview result
				if (partImage == mPreviewManager.getPrototypeImageIcon() || partImage == mPreviewManager.getErrorImageIcon()) {
					return new PartIcon(null);
				} else {
					return new PartIcon(partImage);
				}
			}

			@Override
			public Icon getPrototypeIcon() {
				return new PartIcon(null);
			}
		}

		/**
		 * Holds the product's parts list directly, or an empty list when there is none.
		 */
		private class ProductPartsModel extends AbstractListModel<ProductPart> {
			private List<ProductPart> mProductParts;

			public ProductPartsModel() {
				mProductParts = new ArrayList<>();
			}

			/**
			 * A null product clears the list.
			 */
			public void setProduct(CM_TCloudProduct aProduct) {
				setProductParts(aProduct == null ? null : aProduct.getParts());
			}

			@Override
			public int getSize() {
				return mProductParts.size();
			}

			@Override
			public ProductPart getElementAt(int aIndex) {
				return mProductParts.get(aIndex);
			}

			/**
			 * Fires a removal of the old rows, then an addition of the new ones. For example,
			 * going from 3 parts to 5 fires a removal of 0..2 and then an addition of 0..4. An
			 * empty old or new list fires no event for that side.
			 */
			private void setProductParts(List<ProductPart> aProductParts) {
				int oldCount = mProductParts.size();

				if (oldCount > 0) {
					// The field is emptied before the removal event, so listeners that query the
					// size during the event see zero rows.
					mProductParts = new ArrayList<>();
					fireIntervalRemoved(this, 0, oldCount - 1);
				}

				mProductParts = aProductParts;

				if (mProductParts == null) {
					mProductParts = new ArrayList<>();
				}

				int newCount = mProductParts.size();

				if (newCount > 0) {
					fireIntervalAdded(this, 0, newCount - 1);
				}
			}
		}
	}

	/**
	 * Read-only two-column table of product parameters. Each cell receives the whole
	 * ProductParameter, and per-column formatters pick the name or the value for rendering and
	 * sorting.
	 */
	private static class ParametersTable extends BG_TListTable<ProductParameter> {
		private static final int COLUMN_PARAMETER_NAME = 0;
		private static final int COLUMN_PARAMETER_VALUE = 1;
		private static final int COLUMN_COUNT = 2;

		public ParametersTable(Set<ProductParameter> aParameters) {
			super(new ParametersTableModel(aParameters));

			this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

			// Set column count
			this.setColumnCount(COLUMN_COUNT);

			// Parameter name column
			TableColumn nameColumn = this.getColumnModel().getColumn(COLUMN_PARAMETER_NAME);
			// The model returns the parameter object itself for each row, and this formatter turns
			// it into the name text.
			nameColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(new BG_IFormatter<ProductParameter>() {
				@Override
				public String getString(ProductParameter aParameter) {
					return aParameter.getName();
				}
			}));
			nameColumn.setHeaderValue(Loc.translate("clproducts.column.NAME"));

			// Sorting on this column compares the name text.
			this.setComparator(COLUMN_PARAMETER_NAME, new BG_TTextComparator(new BG_IFormatter<ProductParameter>() {
				@Override
				public String getString(ProductParameter aParameter) {
					return aParameter.getName();
				}
			}));

			// Parameter value column
			TableColumn valueColumn = this.getColumnModel().getColumn(COLUMN_PARAMETER_VALUE);
			valueColumn.setCellRenderer(new BG_TFormattedTableCellRenderer(new BG_IFormatter<ProductParameter>() {
				@Override
				public String getString(ProductParameter aParameter) {
					return aParameter.getValue();
				}
			}));
			valueColumn.setHeaderValue(Loc.translate("clproducts.column.VALUE"));

			this.setComparator(COLUMN_PARAMETER_VALUE, new BG_TTextComparator(new BG_IFormatter<ProductParameter>() {
				@Override
				public String getString(ProductParameter aParameter) {
					return aParameter.getValue();
				}
			}));

			// Set transfer handler
			this.setTransferHandler(new BG_TTableCopyTextTransferHandler(new BG_IFormatter<ProductParameter>() {
				@Override
				public String getString(ProductParameter aParameter) {
					return aParameter.getValue();
				}
			}));

			// Select name column by default
			this.selectColumnHeader(COLUMN_PARAMETER_NAME);
		}

		/**
		 * Copies the parameter set into a list in the set's iteration order. Every column index
		 * returns the same parameter object for a row.
		 */
		private static class ParametersTableModel extends AbstractTableModel {
			private List<ProductParameter> mParameters;

			public ParametersTableModel(Set<ProductParameter> aParameters) {
				mParameters = new ArrayList<>();
				// A null set would throw NullPointerException here, so callers must pass a set,
				// even an empty one.
				mParameters.addAll(aParameters);
			}

			@Override
			public int getRowCount() {
				return mParameters.size();
			}

			@Override
			public int getColumnCount() {
				return 1;
			}

			@Override
			public Object getValueAt(int aRowIndex, int aColumnIndex) {
				return mParameters.get(aRowIndex);
			}
		}
	}
}
