package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;

import java.util.Hashtable;

/**
 * Basic implementation for the filter panel that is to be used in the BSProducts module.
 * <ul>
 *	<li>Sets the name for the filter properties to "bsproducts".</li>
 * </ul>
 */
public abstract class  BSFilter extends FE_IFilterPanel
{
	/**
	 * Constructor.
	 * @param aModel The model to work with.
	 */
	public BSFilter(FE_TFilterModel aModel)
	{
		// The filter properties of every subclass are stored under the name "bsproducts".
		super(aModel, "bsproducts");
	}

	/**
	 * Initialize the dialog.
	 */
	protected abstract void initialize();

	/**
	 * Builds the filter panel.
	 */
	public void Build()
	{
		// The subclasses create their fields in initialize(), and their Save() and Refresh() use
		// those fields, so Build() must run before either.
		initialize();
	}

	/**
	 * The basic product filters have no properties, thus Rebuild() is not used.
	 */
	public void Rebuild()
	{
	}

	/**
	 * The basic product filters can not be edited.
	 */
	public void SetEditable(boolean aEditable)
	{
	}

	/**
	 * fill product filter object with hashtable member values
	 */
	public static void HashToProductFilter (Hashtable aHashtable, ProductFilter aProductFilter)
	{
		// A null hashtable leaves the product filter untouched; otherwise aProductFilter must not
		// be null.
		if (aHashtable == null)
		{
			return;
		}

		String ExistingFilterEntry = null;

		// Keys match the BSFilterCustomerModel constants. Each value must be a String; absent keys
		// leave that criterion unset.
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
}
