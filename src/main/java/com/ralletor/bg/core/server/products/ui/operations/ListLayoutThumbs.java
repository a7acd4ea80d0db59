/*
 * Defines the thumbnails choice for the list layout. At construction it registers itself in the
 * manager's "ListLayout" group, the same group name the table operation uses, and it shows as an
 * icon-less radio item at the top of the VIEW menu. When triggered, it marks itself as the group's
 * selected member, then calls the parent panel's setListLayout.
 */
package com.ralletor.bg.core.server.products.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.comps.RadioBtnMenuItem;
import com.ralletor.bg.core.server.products.ui.OperationManager;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

public class ListLayoutThumbs extends ProductOperation
{
   public ListLayoutThumbs(OperationManager pOperationManager)
   {
      super(pOperationManager);
      
      // On Mac OS X a different translated label is used. The tooltip is the same on every
      // platform.
      if (BG_TSystem.MAC_OS_X)
      {
         setName(Loc.translate("Products.Operation.ListLayout.AsThumbnails"));
      }
      else
      {
         setName(Loc.translate("Products.Operation.ListLayout.Thumbs"));
      }
      setIcon (new BG_TImageIcon("icon_view_template"));
      setActionCommand("ListLayoutThumbs");
      setTooltip(Loc.translate("Products.Operation.ListLayout.Thumbs.Tooltip"));
      
      pOperationManager.addGroupOperation("ListLayout", this);
   }

   /**
    * The thumbnails view menu item is specialised: a radio button item without icon.
    */
   @Override
   public JMenuItem getMenuItem()
   {
      JMenuItem iMenuItem = new RadioBtnMenuItem(this);
      // A menu item built from an action takes its small icon; clearing it leaves only the label
      // in the menu.
      iMenuItem.setIcon(null);
      return iMenuItem;
   }

   /**
    * This menu operation should appear in the VIEW menu.
    */
   @Override
   public EMenuType getMenuType()
   {
      return EMenuType.VIEW;
   }

   /**
    * Place the thumbnails view menu item before the table view menu item.
    */
   @Override
   public int getMenuPosition()
   {
      // Position 0 puts this item above the table item, which returns 1.
      return 0;
   }

   @Override
   public void actionPerformedImpl(ActionEvent pE) throws Exception
   {
      OperationManager iOperationManager = getManager();
      // The group selection is updated first, so it already names this operation when the panel's
      // layout is changed.
      iOperationManager.setGroupSelected("ListLayout", this);
      iOperationManager.getParentPanel().setListLayout();
   }
   
   @Override
   public void update()
   {
      // Always enabled, whatever the selection.
      setEnabled(true);
   }
}
