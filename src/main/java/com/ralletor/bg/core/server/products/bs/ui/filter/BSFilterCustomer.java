/*
 * Edits a customer filter with three text fields (customer id, name and reference) and a browse
 * button that fills the id and name from a customer selection dialog. The fields are created only
 * in initialize, which the base Build calls, so Build must run before Save or Refresh. Save copies
 * the field text into the model, and Refresh copies the model values back into the fields. Both
 * cast the model to BSFilterCustomerModel, so the panel only works with that model type. The
 * static hashToProductFilter copies the "CustId", "CustName" and "CustReference" entries of a
 * stored filter into a ProductFilter. These keys match the BSFilterCustomerModel key constants.
 */
package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.ui.customer.CU_TSelectionDialog;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The filter editor panel for filtering on some customer characteristics.
 */
public class BSFilterCustomer  extends BSFilter
{
	// <editor-fold defaultstate="collapsed" desc=" Variables ">

	private JTextField iCustomerId;
	private JTextField iCustomerName;
	private JTextField iCustomerReference;

	// </editor-fold>

	/**
	 * Constructor.
	 * @param aModel The model to work with.
	 * @param aFilterName The name of the filter (not used).
	 */
	public BSFilterCustomer (FE_TFilterModel aModel, String aFilterName)
	{
		// The text fields are still null at this point; calling Save or Refresh before Build
		// raises a NullPointerException.
		super(aModel);
	}

	/**
	 * Initialize the dialog.
	 */
	protected void initialize()
	{
		this.setLayout(new GridBagLayout() );
		
		// Row counter for the grid: the id row is 0, the name row is 1, the reference row is 2 and
		// the filler is 3.
		int BGYPos = 0;
		
		JLabel BGCustomerIdLabel = new JLabel();
		BGCustomerIdLabel.setText(Loc.translate("BSProducts.Dialog.Filters.Customer.Id"));
		GridBagConstraints BGGBCCustomerIdLabel = new GridBagConstraints();
		BGGBCCustomerIdLabel.insets = new Insets(4, 4, 4, 4);
		BGGBCCustomerIdLabel.gridx = 0;
		BGGBCCustomerIdLabel.gridy = BGYPos;
		BGGBCCustomerIdLabel.fill = GridBagConstraints.HORIZONTAL;
		this.add(BGCustomerIdLabel, BGGBCCustomerIdLabel);
		iCustomerId = new JTextField();
		GridBagConstraints BGGBCCustomerId = new GridBagConstraints();
		BGGBCCustomerId.insets = new Insets(4, 4, 4, 4);
		BGGBCCustomerId.gridx = 1;
		BGGBCCustomerId.gridy = BGYPos;
		// A horizontal weight of 1.0 puts all extra width into column 1, so the labels and the
		// browse button keep their preferred width.
		BGGBCCustomerId.weightx = 1.0;
		BGGBCCustomerId.fill = GridBagConstraints.HORIZONTAL;
		this.add(iCustomerId, BGGBCCustomerId);
		JButton BGBrowse = new JButton();
		BGBrowse.setText(Loc.translate("BSProducts.Dialog.Product.Customer.Browse"));
		BGBrowse.addActionListener(new CustomerBrowseListener());
		GridBagConstraints BGGBCBrowse = new GridBagConstraints();
		BGGBCBrowse.insets = new Insets(4, 4, 4, 4);
		BGGBCBrowse.gridx = 2;
		BGGBCBrowse.gridy = BGYPos;
		BGGBCBrowse.fill = GridBagConstraints.HORIZONTAL;
		this.add(BGBrowse, BGGBCBrowse);

		BGYPos++;

		JLabel BGCustomerNameLabel = new JLabel();
		BGCustomerNameLabel.setText(Loc.translate("BSProducts.Dialog.Filters.Customer.Name"));
		GridBagConstraints BGGBCCustomerNameLabel = new GridBagConstraints();
		BGGBCCustomerNameLabel.insets = new Insets(4, 4, 4, 4);
		BGGBCCustomerNameLabel.gridx = 0;
		BGGBCCustomerNameLabel.gridy = BGYPos;
		BGGBCCustomerNameLabel.fill = GridBagConstraints.HORIZONTAL;
		this.add(BGCustomerNameLabel, BGGBCCustomerNameLabel);
		iCustomerName = new JTextField();
		GridBagConstraints BGGBCCustomerName = new GridBagConstraints();
		BGGBCCustomerName.insets = new Insets(4, 4, 4, 4);
		BGGBCCustomerName.gridx = 1;
		// Spanning two columns makes the name field reach under the browse button, so its right
		// edge lines up with the button's.
		BGGBCCustomerName.gridwidth = 2;
		BGGBCCustomerName.gridy = BGYPos;
		BGGBCCustomerName.weightx = 1.0;
		BGGBCCustomerName.fill = GridBagConstraints.HORIZONTAL;
		this.add(iCustomerName, BGGBCCustomerName);
		BGYPos++;

		JLabel BGCustomerReferenceLabel = new JLabel();
		BGCustomerReferenceLabel.setText(Loc.translate("BSProducts.Dialog.Filters.Customer.Reference"));
		GridBagConstraints BGGBCCustomerReferenceLabel = new GridBagConstraints();
		BGGBCCustomerReferenceLabel.insets = new Insets(4, 4, 4, 4);
		BGGBCCustomerReferenceLabel.gridx = 0;
		BGGBCCustomerReferenceLabel.gridy = BGYPos;
		BGGBCCustomerReferenceLabel.fill = GridBagConstraints.HORIZONTAL;
		this.add(BGCustomerReferenceLabel, BGGBCCustomerReferenceLabel);
		iCustomerReference = new JTextField();
		GridBagConstraints BGGBCCustomerReference = new GridBagConstraints();
		BGGBCCustomerReference.insets = new Insets(4, 4, 4, 4);
		BGGBCCustomerReference.gridx = 1;
		BGGBCCustomerReference.gridy = BGYPos;
		BGGBCCustomerReference.gridwidth = 2;
		BGGBCCustomerReference.weightx = 1.0;
		BGGBCCustomerReference.fill = GridBagConstraints.HORIZONTAL;
		this.add(iCustomerReference, BGGBCCustomerReference);

		BGYPos++;

		// The empty panel in the last row has weighty 1.0, so it takes the spare height and keeps
		// the three rows at the top.
		GridBagConstraints BGGBCFiller = new GridBagConstraints();
		BGGBCFiller.gridx=0;
		BGGBCFiller.gridy=BGYPos;
		BGGBCFiller.weighty=1.0;
		this.add(new JPanel(),BGGBCFiller);
	}

	/**
	 * Saves the value to be used in filter.
	 * @throws FE_ECouldNotSave
	 */
	public void Save() throws FE_ECouldNotSave
	{
		// Each field's text is written as it is, including an empty string, so clearing a field in
		// the panel stores an empty value rather than leaving the old one.
		if (iModel == null)
			throw new FE_ECouldNotSave("The filter model is not set.", "Product");
		((BSFilterCustomerModel)iModel).setCustomerId(iCustomerId.getText());
		((BSFilterCustomerModel)iModel).setCustomerName(iCustomerName.getText());
		((BSFilterCustomerModel)iModel).setCustomerReference(iCustomerReference.getText());
	}

	/**
	 * Updates the value used in the filter.
	 */
	public void Refresh()
	{
		// A missing model is ignored here, whereas Save throws; the fields keep whatever text they
		// hold.
		if (iModel == null)
			return;

		iCustomerId.setText(((BSFilterCustomerModel)iModel).getCustomerId());
		iCustomerName.setText(((BSFilterCustomerModel)iModel).getCustomerName());
		iCustomerReference.setText(((BSFilterCustomerModel)iModel).getCustomerReference());
	}

	/**
	 * fill product filter object with hashtable member values
	 */
	public static void hashToProductFilter (Hashtable aHashtable, ProductFilter aProductFilter)
	{
		if (aHashtable == null)
		{
			return;
		}

		String ExistingFilterEntry = null;

		// A key that is absent leaves the ProductFilter's current value unchanged. A value that is
		// not a String raises a ClassCastException.
		ExistingFilterEntry = (String)aHashtable.get("CustId");
		if (ExistingFilterEntry!=null)
			aProductFilter.setCusid (ExistingFilterEntry);

		ExistingFilterEntry = (String)aHashtable.get("CustName");
		if (ExistingFilterEntry!=null)
			aProductFilter.setCusname (ExistingFilterEntry);

		ExistingFilterEntry = (String)aHashtable.get("CustReference");
		if (ExistingFilterEntry!=null)
			aProductFilter.setCusref (ExistingFilterEntry);
	}

	/**
	 * Invokes the dialog where the user can select a customer.
	 */
	private class CustomerBrowseListener implements ActionListener
	{
		/**
		 * @see java.awt.event.ActionListener
		 */
		public void actionPerformed(ActionEvent aEvent)
		{
			// The dialog is owned by the window that contains the pressed button, and
			// ChooseCustomer returns the chosen customer or null.
			J_TCustomerWrapper BGValue = CU_TSelectionDialog.ChooseCustomer(BGUtilities.
				WindowForComponent((Component)aEvent.getSource()));
			// A null result clears the id and empties the name. The reference field is never
			// touched by browsing.
			iCustomerId.setText(BGValue == null ? null : BGValue.getId());
			iCustomerName.setText(BGValue == null ? "" : BGValue.getName());
		}
	}
}
