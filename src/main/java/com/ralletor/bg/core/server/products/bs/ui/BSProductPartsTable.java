/*
 * Product parts table that, after its default columns are built, gives the name column the shared
 * panel renderer from ProductTableRenderer.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.base.ProductTableRenderer;
import com.ralletor.bg.core.server.products.comps.CachedTableModel;
import com.ralletor.bg.core.server.products.comps.ProductsTable;

import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class BSProductPartsTable extends ProductsTable
{
  static
  {
    Loc.addDatabase("msnames");
  }
  
    
  public BSProductPartsTable(TableModel aTableModel)
  {
    super(aTableModel);
  }


  @Override
  public void createDefaultColumnsFromModel()
  {
    super.createDefaultColumnsFromModel();

    // Only a CachedTableModel carries a data offset, and with no columns there is nothing to
    // configure.
    if (getColumnModel().getColumnCount() > 0 && getModel() instanceof CachedTableModel)
    {
      // Model column 1 is shifted by the data offset, so offset 0 gives column 1 and offset 1
      // gives column 0. The result is then converted to view order.
      int lNameColumn = 1 - ((CachedTableModel)getModel()).getDataOffset();
      getColumnModel().getColumn(convertColumnIndexToView(lNameColumn)).setCellRenderer(ProductTableRenderer.getPanelRenderer());
    }
  }
}
