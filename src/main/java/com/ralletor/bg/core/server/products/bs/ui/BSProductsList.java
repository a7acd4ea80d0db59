/*
 * Thumbnail list of products in which each product is represented by the thumbnail of its first
 * part. A cell is repainted when that part's thumbnail changes, and popup menu items come from the
 * operations of the enclosing MainPanel.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.comps.ProductsList;
import com.ralletor.bg.core.server.products.thumbs.P_ThumbnailProxy;
import com.ralletor.bg.core.server.products.ui.MainPanel;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.Container;
import java.util.Collection;

import javax.swing.JMenuItem;
import javax.swing.ListModel;

public class BSProductsList extends ProductsList
{

  /**
   * Creates a new instance of BSProductsList.
   */
  public BSProductsList(ListModel aListModel, P_ThumbnailProxy aThumbnailProxy)
  {
    super(aListModel, aThumbnailProxy);
  }


  @Override
  protected void thumbnailChanged(BG_TURL aURL)
  {
    if (!isVisible()) 
      return;

    // When nothing is visible both indices are -1, so after the clamp to 0 the loop does not run.
    int lFirstIndex = getFirstVisibleIndex();
    int lLastIndex  = getLastVisibleIndex();
    ListModel lListModel = getModel();

    for (int i = Math.max(lFirstIndex, 0); i <= lLastIndex; i++)
    {
      Product lProduct = (Product)lListModel.getElementAt(i);

      if (lProduct != null)
      {
        BG_TURL lURL = null;
        Collection lProductParts = lProduct.getParts();
        // Only the URL of the first part returned by getParts is compared, so a product with no
        // parts never matches.
        if ( ! lProductParts.isEmpty()) 
        {
          lURL = ((ProductPart)lProductParts.iterator().next()).getPart().getURL();
        }

        if (lURL != null && lURL.equals(aURL))
        {
          repaint(getCellBounds(i, i));
          // Stops at the first matching cell, so at most one cell is repainted for each change.
          return;
        }
      }
    }
  }


  @Override
  protected JMenuItem[] getPopupMenuItems() 
  {
    Container lContainer = getParent();
    // Climbs the parent chain to the nearest MainPanel; if there is none, null is returned.
    while (lContainer != null && !(lContainer instanceof MainPanel))
      lContainer = lContainer.getParent();

    JMenuItem[] lPopupMenuItems = null;

    if (lContainer != null)
    {
      // The root pane is marked busy while the operations build the menu items.
      BGUtilities.setGlobalBusyOn(getRootPane());
      lPopupMenuItems = ((MainPanel)lContainer).getOperations().getPopupMenuItems();
      BGUtilities.setGlobalBusyOff(getRootPane());
    }

    return lPopupMenuItems;
  }
}
