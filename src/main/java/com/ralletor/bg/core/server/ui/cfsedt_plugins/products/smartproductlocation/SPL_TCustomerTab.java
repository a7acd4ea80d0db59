package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.smartproductlocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation.SL_TCustomerTab;
import com.ralletor.bg.core.server.ui.customer.CU_TTable;

/**
 * Panel to manage the Customer selection including a table
 * to show all customers.
 *
 */
class SPL_TCustomerTab extends SL_TCustomerTab
{
  /**
   * The Constructor.
   */
  SPL_TCustomerTab(String aHost)
  {
    super(aHost);
  }

  /**
   * Get a customer table. It creates a new one if not set.
   * @return The customer table.
   */
  protected CU_TTable getCustomerTable()
  {
    // When no table is set, a new table is returned each time and is not stored here.
    if (iTable == null)
    {
      return new CustomerTable(iHost);
    }

    return iTable;
  }

  protected String getInfo()
  {
    return Loc.translate("spl.ct.info");
  }

  private class CustomerTable extends CU_TTable
  {
    public CustomerTable(String aHost)
    {
      super(aHost);

      // Always removes view column 0, because the remaining columns shift down after each removal.
      while (getColumnCount() > 0)
        removeColumn(getColumnModel().getColumn(0));

      // Only model columns 1 and 20 are shown, in that order.
      addColumn(getTableColumn(1));
      addColumn(getTableColumn(20));
    }
  }
}
