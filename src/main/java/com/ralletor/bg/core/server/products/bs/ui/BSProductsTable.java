/*
 * Products table whose name column uses its own renderer. That renderer shows a localized loading
 * text while a cell's value is still null, and renders every other value as the shared panel
 * renderer does.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.base.ProductTableRenderer;
import com.ralletor.bg.core.server.products.comps.CachedTableModel;
import com.ralletor.bg.core.server.products.comps.ProductsTable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class BSProductsTable extends ProductsTable
{
  static
  {
    Loc.addDatabase("msnames");
  }
  
  
  public BSProductsTable(TableModel aTableModel)
  {
    super(aTableModel);
  }


  /**
   * Replaces a null value with the "Products.ThumbnailProxy.Image.Loading" text and then passes
   * the call on to the panel renderer unchanged.
   */
  private class NameRenderer extends ProductTableRenderer.PanelRenderer
  {    
    public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn)
    {
      Object lValue = aValue;
 
      if (lValue == null)
      {
        lValue = Loc.translate("Products.ThumbnailProxy.Image.Loading");
      }

      return super.getTableCellRendererComponent(aTable, lValue, aIsSelected, aHasFocus, aRow, aColumn);
    }
  }
  

  @Override
  public void createDefaultColumnsFromModel()
  {
    super.createDefaultColumnsFromModel();

    // This is skipped unless the model is a CachedTableModel, since only that model supplies the
    // data offset.
    if (getColumnModel().getColumnCount() > 0 && getModel() instanceof CachedTableModel)
    {
      // Model column 1 minus the data offset, converted to view order; for example, an offset of 1
      // gives model column 0. Each rebuild of the columns installs a new NameRenderer.
      int lNameColumn = 1 - ((CachedTableModel)getModel()).getDataOffset();
      getColumnModel().getColumn(convertColumnIndexToView(lNameColumn)).setCellRenderer(new NameRenderer());
    }
  }
}
