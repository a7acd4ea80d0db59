/*
 * Describes six product filter tabs to the generic filter editor base class. The constructor
 * creates one sub-model per tab and registers each with AddFilterModel in tab order. Indexes 0 to
 * 5 select product, job, customer, date, product part and status in the same way across
 * getFilterClass, getFilterModel and getFilterName, and any other index yields null.
 * getNumberOfTabs must stay equal to the number of switch cases. The remaining getters supply a
 * storage key, localized labels, an empty starting filter set and a fixed localization name.
 */
package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;

import java.util.Hashtable;

public class ProductsFilterModel extends FE_TModel
{
	BSFilterProductModel iProductModel;
	BSFilterJobModel iJobModel;
	BSFilterCustomerModel iCustomerModel;
	BSFilterDateModel iDateModel;
	BSFilterProductPartModel iProductPartModel;
	BSFilterStatusModel iStatusModel;

    private static final String CFS_KEY = "Resources/PilotPlus/ProductFilters";

	public ProductsFilterModel()
    {
		super();
		iProductModel = new BSFilterProductModel();
		iJobModel = new BSFilterJobModel();
		iCustomerModel = new BSFilterCustomerModel();
		iDateModel = new BSFilterDateModel();
		iProductPartModel = new BSFilterProductPartModel();
		iStatusModel = new BSFilterStatusModel();

		AddFilterModel(iProductModel);
		AddFilterModel(iJobModel);
		AddFilterModel(iCustomerModel);
		AddFilterModel(iDateModel);
		AddFilterModel(iProductPartModel);
		AddFilterModel(iStatusModel);
	}

    public String getCFSKey()
    {
        return CFS_KEY;
    }

    public String getLocDefault()
    {
        return Loc.translate("BSProducts.Dialog.Filters.NoFilter");
    }

    public Hashtable getStartFiltersSet()
    {
        return new Hashtable();
    }

    public String getLocCustom()
    {
        return Loc.translate("pilot2.custom");
    }

	public int getNumberOfTabs()
	{
		return 6;
	}

	public String getFilterClass(int aTabIndex)
	{
		String lClass = null;

		switch (aTabIndex)
		{
		// Fully qualified class names are returned as plain strings, so renaming or moving a
		// filter class requires this text to change to match.
		case 0:
			lClass = "com.ralletor.bg.core.server.products.bs.ui.filter.BSFilterProduct";
			break;
		case 1:
			lClass = "com.ralletor.bg.core.server.products.bs.ui.filter.BSFilterJob";
			break;
		case 2:
			lClass = "com.ralletor.bg.core.server.products.bs.ui.filter.BSFilterCustomer";
			break;
		case 3:
			lClass = "com.ralletor.bg.core.server.products.bs.ui.filter.BSFilterDate";
			break;
		case 4:
			lClass = "com.ralletor.bg.core.server.products.bs.ui.filter.BSFilterProductPart";
			break;
		case 5:
			lClass = "com.ralletor.bg.core.server.products.bs.ui.filter.BSFilterStatus";
			break;
		}
		return lClass;
	}

	public FE_TFilterModel getFilterModel(int aTabIndex)
	{
		FE_TFilterModel lModel = null;

		switch (aTabIndex)
		{
		case 0:
			lModel = iProductModel;
			break;
		case 1:
			lModel = iJobModel;
			break;
		case 2:
			lModel = iCustomerModel;
			break;
		case 3:
			lModel = iDateModel;
			break;
		case 4:
			lModel = iProductPartModel;
			break;
		case 5:
			lModel = iStatusModel;
			break;
		}
		return lModel;
	}

	public String getFilterName(int aTabIndex)
	{
		String lName = null;

		switch (aTabIndex)
		{
		case 0:
			lName = Loc.translate("BSProducts.Dialog.Filters.Product");
			break; 
		case 1:
			lName = Loc.translate("BSProducts.Dialog.Filters.Job");
			break;
		case 2:
			lName = Loc.translate("BSProducts.Dialog.Filters.Customer");
			break;
		case 3:
			lName = Loc.translate("BSProducts.Dialog.Filters.Date");
			break;
		case 4:
			lName = Loc.translate("BSProducts.Dialog.Filters.ProductPart");
			break;
		case 5:
			lName = Loc.translate("BSProducts.Dialog.Filters.Status");
			break;
		}
		return lName;
	}

	/**
	 * The tab index is ignored; every tab gets the same name.
	 */
	public String getFilterLocalization(int aTabIndex)
	{
		return "bsproducts";
	}
}
