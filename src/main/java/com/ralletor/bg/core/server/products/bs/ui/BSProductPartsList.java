/*
 * Thumbnail list of product parts that repaints a visible cell when that part's thumbnail changes.
 * It also fetches its popup menu items from the operations of the nearest enclosing MainPanel.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.comps.ProductPartsList;
import com.ralletor.bg.core.server.products.thumbs.P_ThumbnailProxy;
import com.ralletor.bg.core.server.products.ui.MainPanel;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.Container;

import javax.swing.JMenuItem;
import javax.swing.ListModel;

public class BSProductPartsList extends ProductPartsList
{

  /**
   * Creates a new instance of BSProductPartsList.
   */
  public BSProductPartsList(ListModel aListModel, P_ThumbnailProxy aThumbnailProxy)
  {
    super(aListModel, aThumbnailProxy);
  }


  @Override
  protected void thumbnailChanged(BG_TURL aURL)
  {
    // A hidden list has nothing on screen to repaint, so the scan is skipped.
    if (!isVisible()) 
      return;

    int lFirstIndex = getFirstVisibleIndex();
    int lLastIndex  = getLastVisibleIndex();
    ListModel lListModel = getModel();

    // With no visible rows both indices are -1, so the clamp to 0 leaves the loop empty. The
    // method returns after the first matching cell, so at most one cell is repainted for each
    // change.
    for (int i = Math.max(lFirstIndex, 0); i <= lLastIndex; i++)
    {
      ProductPart lProductPart = (ProductPart)lListModel.getElementAt(i);

      if (lProductPart != null)
      {
        BG_TURL lURL = lProductPart.getPart().getURL();

        if (lURL != null && lURL.equals(aURL))
        {
          repaint(getCellBounds(i, i));
          return;
        }
      }
    }
  }


  @Override
  protected JMenuItem[] getPopupMenuItems() 
  {
    Container lContainer = getParent();
    // Walks up the parent chain until it reaches a MainPanel; with no such ancestor the method
    // returns null.
    while (lContainer != null && !(lContainer instanceof MainPanel))
      lContainer = lContainer.getParent();

    JMenuItem[] lPopupMenuItems = null;

    if (lContainer != null)
    {
      // The root pane shows the global busy state while the operations build their menu items.
      BGUtilities.setGlobalBusyOn(getRootPane());
      lPopupMenuItems = ((MainPanel)lContainer).getOperations().getPopupMenuItems();
      BGUtilities.setGlobalBusyOff(getRootPane());
    }

    return lPopupMenuItems;
  }


  protected boolean isValidColumn(int aColumn)
  {
    // Column 1 is the only column reported as invalid.
    return aColumn != 1;
  }


  @Override
  protected int getBlockSize()
  {
    // Derived from the table's column count; a 4-column table gives a block size of 3.
    return iListTable.getColumnCount() - 1;
  }    
}
