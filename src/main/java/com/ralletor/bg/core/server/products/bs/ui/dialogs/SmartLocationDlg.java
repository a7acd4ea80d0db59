/*
 * Shows where a product is stored: the location string built from the product's first part URL,
 * the URL that string resolves back to, and a table of the smart names in the string with their
 * resolved values. The constructor puts the product's customer id and reference on the job before
 * building the widgets and filling them, so resolution uses them. The static helpers work without
 * a dialog. Each builds a new SN_TLocationResolver bound to the product, whose service proxies
 * come from Finder.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.ui.BSSelection;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.locationselector.SPL_TLocationSelector;
import com.dorviza.server.utl.SN_TLocationResolver;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

public class SmartLocationDlg extends BG_TOptionDialog {

	private J_TJobWrapper iJob;
	private Product iProduct;
	private SmartNameTable iTable;
	private SN_TLabel iLocation;
	private SN_TLabel iUrl;

	public SmartLocationDlg(Window pOwner, J_TJobWrapper pJob, Product pProduct) {
		super(pOwner);
		setTitle(Loc.translate("BSProducts.Dialog.CreateLocal.ShowLocation"));

		// A null job becomes an empty wrapper so later setCustomer, FillTemplate and resolver
		// calls have an object. iProduct is used right after this with no null check, so a null
		// product throws here.
		iJob = pJob == null ? new J_TJobWrapper() : pJob;
		iProduct = pProduct;
		if (iProduct.getCusid() != null)
			iJob.setCustomer(iProduct.getCusid());
		if (iProduct.getCusref() != null)
			iJob.setCustomerRef(iProduct.getCusref());
		// initialize must run first because initValues writes into iLocation, iUrl and iTable,
		// which initialize creates.
		initialize();
		initValues();
		getYesButton().setText(Loc.translate("p.but.CLOSE"));
		getYesButton().setVisible(true);

		pack();
		setLocationRelativeTo(null);
	}

	@Override
	public Dimension getPreferredSize() {
		// A fixed 650x250 size replaces the layout's computed one, so pack gives this size
		// whatever the content.
		return new Dimension(650, 250);
	}

	private BG_TURL resolveCFSLocationString(String pCFSLocation) throws Exception {
		return resolveCFSLocationString(iJob, iProduct, pCFSLocation);
	}

	/**
	 * The product's first part URL is passed with the job and location string to a product-bound
	 * resolver. The URL is null when the product has no parts.
	 */
	public static BG_TURL resolveCFSLocationString(J_TJobWrapper pJob, Product pProduct, String pCFSLocation) throws Exception {
		BG_TURL url = getUrl(pProduct);
		SN_TLocationResolver resolver = getResolver(pProduct);
		BG_TURL resolved = resolver.ResolveProductLocation(pCFSLocation, pJob, url);
		return resolved;
	}

	private void initialize() {
		JPanel contentPanel = new JPanel(new GridBagLayout());
		int row = 0;

		JLabel labLocation = new JLabel();
		labLocation.setText(Loc.translate("BSProducts.Dialog.CreateLocal.ShowLocation.Location"));
		GridBagConstraints gblLabel = new GridBagConstraints();
		gblLabel.insets = new Insets(0, 0, 0, 0);
		gblLabel.gridx = 0;
		gblLabel.gridy = row;
		gblLabel.anchor = GridBagConstraints.NORTHWEST;
		contentPanel.add(labLocation, gblLabel);

		// The location label renders with the location selector's template name, not the
		// job-filled one the table uses.
		SN_TModel model = new SN_TModel();
		model.SetTName(SPL_TLocationSelector.GetTName(false));
		iLocation = new SN_TLabel(model);
		GridBagConstraints gblLocation = new GridBagConstraints();
		gblLocation.insets = new Insets(0, 6, 0, 0);
		gblLocation.gridx = 1;
		gblLocation.gridy = row;
		gblLocation.weightx = 1;
		gblLocation.fill = GridBagConstraints.HORIZONTAL;
		contentPanel.add(iLocation, gblLocation);
		row++;

		JLabel labUrl = new JLabel();
		labUrl.setText(Loc.translate("BSProducts.Dialog.CreateLocal.ShowLocation.URL"));
		GridBagConstraints gblLabUrl = new GridBagConstraints();
		gblLabUrl.insets = new Insets(6, 0, 0, 0);
		gblLabUrl.gridx = 0;
		gblLabUrl.gridy = row;
		gblLabUrl.anchor = GridBagConstraints.NORTHWEST;
		contentPanel.add(labUrl, gblLabUrl);
		iUrl = new SN_TLabel(null);
		GridBagConstraints gblUrl = new GridBagConstraints();
		gblUrl.insets = new Insets(6, 0, 0, 0);
		gblUrl.gridx = 1;
		gblUrl.gridy = row;
		gblUrl.anchor = GridBagConstraints.NORTHWEST;
		gblUrl.fill = GridBagConstraints.HORIZONTAL;
		contentPanel.add(iUrl, gblUrl);
		row++;

		// The table spans both columns and takes all spare vertical space (weighty 1). The
		// viewport gets the table's background so empty rows below the data match it.
		iTable = new SmartNameTable(iJob);
		JScrollPane scrPane = new BG_TScrollPane(iTable);
		scrPane.getViewport().setBackground(iTable.getBackground());
		GridBagConstraints gblPane = new GridBagConstraints();
		gblPane.insets = new Insets(13, 0, 0, 0);
		gblPane.gridx = 0;
		gblPane.gridy = row;
		gblPane.gridwidth = 2;
		gblPane.weighty = 1;
		gblPane.fill = GridBagConstraints.BOTH;
		contentPanel.add(scrPane, gblPane);

		setContent(contentPanel);
	}

	private void initValues() {
		// If reading the location throws, cfsLocation stays the empty string rather than null, so
		// the branch below still tries to resolve it. The else branch runs only when the resolver
		// returns null.
		String cfsLocation = "";
		try {
			cfsLocation = getCFSLocationString();
		} catch (Exception e) {
			ProductLog.error(e);
			Msg.error(getOwner(), null, e);
		}
		BG_TURL url = null;

		if (cfsLocation != null) {
			iLocation.setText(cfsLocation);
			try {
				url = resolveCFSLocationString(cfsLocation);
			} catch (Exception e) {
				ProductLog.error(e);
				Msg.error(getOwner(), null, e);
			}
		} else {
			iLocation.setText(Loc.translate("p.lab.setcfs"));
		}

		// Smart names are taken from the same string even when it is null or empty. setSmartNames
		// turns a null array into zero rows.
		iTable.setSmartNames(SmartName.GetSmartNames(cfsLocation));
		// url stays null when resolution threw or was skipped, and then the error text is shown
		// instead.
		iUrl.setText(url != null ? url.toString2() : Loc.translate("BSProducts.Dialog.CreateLocal.ShowLocation.URL.Error"));
	}

	/**
	 * The anonymous provider looks up each proxy from Finder on every call instead of caching it.
	 * It supplies the smart-name template chosen for this product.
	 */
	public static SN_TLocationResolver getResolver(final Product pProduct) {
		SN_TLocationResolver resolver = new SN_TLocationResolver();
		resolver.SetSrvProvider(new SN_TLocationResolver.SN_ILocationResolverSrvProvider() {

			@Override
			public CFS_TProxy GetCFSProxy() {
				return Finder.getConfigServer();
			}

			@Override
			public J_TProxy GetJobProxy() {
				return Finder.getJobServer();
			}

			@Override
			public CW_TProxy GetContainerProxy() {
				return Finder.getContainerServer();
			}

			@Override
			public T_TName GetTName() {
				return BSSelection.getSmartNames(null, null, pProduct);
			}
		});
		return resolver;
	}

	public String getCFSLocationString() throws Exception {
		return SmartLocationDlg.getCFSLocationString(iJob, iProduct);
	}

	/**
	 * Only the first part's URL counts. The result is null for a null product or an empty parts
	 * list.
	 */
	public static BG_TURL getUrl(Product pProduct) {
		if (pProduct == null)
			return null;

		List<ProductPart> parts = pProduct.getParts();
		if (parts.size() == 0)
			return null;

		BG_TURL url = parts.get(0).getPart().getURL();
		return url;
	}

	/**
	 * Returns the empty string, not null, when the product gives no URL, and then no resolver is
	 * created.
	 */
	public static String getCFSLocationString(J_TJobWrapper pJob, Product pProduct) throws Exception {
		BG_TURL url = getUrl(pProduct);
		if (url != null) {
			SN_TLocationResolver resolver = getResolver(pProduct);
			return resolver.GetProductLocation(pJob, url);
		} else {
			return "";
		}
	}

	/**
	 * Column 0 shows raw smart names. Column 1 shows their values, resolved through a template
	 * that the job fills in.
	 */
	private class SmartNameTable extends BG_TTable {

		private T_TName iTName;

		public SmartNameTable(J_TJobWrapper pJob) {
			setModel(new SmartNameTableModel());
			iTName = SPL_TLocationSelector.GetTName(false);
			// The job fills this template before it is used for both rendering and resolving, so
			// the values shown depend on the job passed in.
			pJob.FillTemplate(iTName);
			getColumnModel().getColumn(0).setCellRenderer(new SN_TTableCellRenderer(new SN_TModel(iTName)));
		}

		public void setSmartNames(String[] pSmartNames) {
			((SmartNameTableModel) getModel()).setSmartNames(pSmartNames);
		}

		private class SmartNameTableModel extends AbstractTableModel {

			private String[] iSmartNames;
			private String[] iResolved;

			public SmartNameTableModel() {
				iSmartNames = new String[0];
				iResolved = new String[0];
			}

			/**
			 * Recreating iResolved with the new length clears every cached value. Without this,
			 * old results or a shorter array would be indexed for the new rows.
			 */
			public void setSmartNames(String[] pSmartNames) {
				iSmartNames = pSmartNames == null ? new String[0] : pSmartNames;
				iResolved = new String[iSmartNames.length];
				fireTableDataChanged();
			}

			@Override
			public int getRowCount() {
				return iSmartNames.length;
			}

			@Override
			public Object getValueAt(int pRowIndex, int pColumnIndex) {
				switch (pColumnIndex) {
				case 0:
					return iSmartNames[pRowIndex];
				case 1:
					// Values are resolved lazily and cached per row. A null result is not cached,
					// so that row is resolved again on every repaint.
					if (iResolved[pRowIndex] == null)
						iResolved[pRowIndex] = iTName.Resolve(iSmartNames[pRowIndex]);
					return iResolved[pRowIndex];
				}
				// Any column other than 0 or 1 yields null, though getColumnCount limits the table
				// to those two.
				return null;
			}

			@Override
			public String getColumnName(int pColumnIndex) {
				switch (pColumnIndex) {
				case 0:
					return Loc.translate("p.col.sn");
				case 1:
					return Loc.translate("p.col.val");
				}
				return null;
			}

			@Override
			public int getColumnCount() {
				return 2;
			}
		}
	}
}
