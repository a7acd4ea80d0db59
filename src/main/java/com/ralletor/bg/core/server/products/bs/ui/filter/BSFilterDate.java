/*
 * Edits a creation-date filter through a single date selector panel. Save stores the selector's
 * description Hashtable in a BSFilterDateModel, and Refresh loads it back into the selector. As
 * with the other panels, Build must create the selector before Save or Refresh runs. The static
 * hashToProductFilter reads that description from a stored filter under "Date". It then turns the
 * description's "Val" code into one of the ProductFilter creation-date calls.
 */
package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel2;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Filter editor panel for filtering on the dates when the product was created.
 */
public class  BSFilterDate extends BSFilter
{
	// <editor-fold defaultstate="collapsed" desc=" Variables ">

	private DateSelectorPanel2 iDateSelector;

	// </editor-fold>

	/**
	 * Constructor.
	 * @param aModel The model to work with.
	 * @param aFilterName The name of the filter (not used).
	 */
	public BSFilterDate(FE_TFilterModel aModel, String aFilterName)
	{
		super(aModel);
	}

	/**
	 * Initialize the dialog.
	 * <p>Form layout:</p>
	 * <ul>
	 *	<li>Created label, date selector.</li>
	 * </ul>
	 */
	protected void initialize()
	{
		super.setLayout(new GridBagLayout());

		JLabel BGLabelDate = new JLabel();
		BGLabelDate.setText(Loc.translate("BSProducts.Dialog.Filters.Date.Created"));
		GridBagConstraints BGGBCLabelDate = new GridBagConstraints();
		// The top inset is 7 rather than 4, so the label sits 3 pixels lower than the selector's
		// top edge. It is also anchored to the top left of its cell.
		BGGBCLabelDate.insets = new Insets(7, 4, 4, 4);
		BGGBCLabelDate.gridx = 0;
		BGGBCLabelDate.gridy = 0;
		BGGBCLabelDate.anchor = GridBagConstraints.NORTHWEST;
		add(BGLabelDate, BGGBCLabelDate);

		iDateSelector = new DateSelectorPanel2();
		iDateSelector.SetMode((short) 1);
		GridBagConstraints BGGBCPanelDate = new GridBagConstraints();
		BGGBCPanelDate.insets = new Insets(4, 4, 4, 4);
		BGGBCPanelDate.gridx = 1;
		BGGBCPanelDate.gridy = 0;
		BGGBCPanelDate.weightx = 1.0;
		BGGBCPanelDate.fill = GridBagConstraints.BOTH;
		add(iDateSelector, BGGBCPanelDate);

		// This filler takes all spare height through weighty 1.0, so the label and selector stay
		// at the top of the panel.
		GridBagConstraints BGGBCFiller = new GridBagConstraints();
		BGGBCFiller.gridx=1;
		BGGBCFiller.gridy=1;
		BGGBCFiller.weighty=1.0;
		BGGBCFiller.fill = GridBagConstraints.BOTH;
		add(new JPanel(),BGGBCFiller);
	}

	/**
	 * Saves the value to be used in filter.
	 * @throws FE_ECouldNotSave
	 */
	public void Save() throws FE_ECouldNotSave
	{
		if (iModel == null)
			throw new FE_ECouldNotSave("The filter model is not set.", "Date");
		// A failure while reading the selection or storing it is only logged. Save then returns
		// normally and the model keeps its previous description.
		try
		{
			((BSFilterDateModel)iModel).setDateDescription(
				iDateSelector.GetSelectedDescription());
		}
		catch (Exception e)
		{
			ProductLog.error(e);
		}
	}

	/**
	 * Updates the value used in the filter.
	 */
	public void Refresh()
	{
		if (iModel == null)
			return;
		iDateSelector.SetSelectedDescription(((BSFilterDateModel)iModel).getDateDescription());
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
		
		// The "Date" entry is the nested description Hashtable that BSFilterDateModel stores under
		// FILTER_DATE. Its "Val" entry must be a non-null Short, or unboxing fails.
		Hashtable aDescription = (Hashtable) aHashtable.get("Date");
		if (aDescription != null)
		{
			short aDateType=((Short)aDescription.get("Val")).shortValue();

			// Both dates are read for every code but used only by codes 12 to 15. Only code 15
			// uses Date2.
			Date aDate1= (Date)aDescription.get("Date1");
			Date aDate2= (Date)aDescription.get("Date2");
			
			// For example, Val 13 calls createdSince(Date1), and codes 4 and 6 both call
			// createdLastWeek.
			switch (aDateType)
			{
				case 1:  aProductFilter.createdYesterday();
					break;
				case 2:  aProductFilter.createdToday();
					break;
				case 4:  aProductFilter.createdLastWeek();
					break;
				case 6:  aProductFilter.createdLastWeek();
					break;
				case 7:  aProductFilter.createdThisWeek();
					break;
				case 9:  aProductFilter.createdLastMonth();
					break;
				case 10: aProductFilter.createdThisMonth();
					break;
				case 12: aProductFilter.createdOn(aDate1);
					break;
				case 13: aProductFilter.createdSince(aDate1);
					break;
				case 14: aProductFilter.createdBefore(aDate1);
					break;
				case 15: aProductFilter.createdBetween(aDate1, aDate2);
					break;

				// Any code not listed, such as 3, adds no date restriction to the ProductFilter.
				default: //Nothing to Filter
			}
		}
	}
}
