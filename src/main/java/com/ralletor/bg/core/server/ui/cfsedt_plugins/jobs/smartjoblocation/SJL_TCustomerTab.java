/*
 * Job variant of the customer tab. It replaces the info text with a job-specific translation and
 * supplies a customer table that shows only two of its columns.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.smartjoblocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation.SL_TCustomerTab;
import com.ralletor.bg.core.server.ui.customer.CU_TTable;

/**
 This class handles the customer tab of this plug in. It only returns
 modified versions of two superclasses.
 */
class SJL_TCustomerTab extends SL_TCustomerTab
{

   public SJL_TCustomerTab(String pHost)
   {
      super(pHost);
   }

   protected CU_TTable getCustomerTable()
   {
      // A new table is returned without being stored when iTable is null.
      if(iTable == null)
         return new CustomerTable(iHost);
      else
         return iTable;
   }

   protected String getInfo()
   {
      return Loc.translate("sjl.lab.cust");
   }

   private class CustomerTable extends CU_TTable
   {
      public CustomerTable(String pCustomers)
      {
         super(pCustomers);
         // Removes every visible column and then re-adds only table columns 1 and 19.
         while(getColumnCount() > 0)
            removeColumn(getColumnModel().getColumn(0));
         addColumn(getTableColumn(1));
         addColumn(getTableColumn(19));
      }
   }
}
