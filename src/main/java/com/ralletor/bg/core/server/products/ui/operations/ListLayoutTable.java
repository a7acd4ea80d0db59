package com.ralletor.bg.core.server.products.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.comps.RadioBtnMenuItem;
import com.ralletor.bg.core.server.products.ui.OperationManager;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

/**
 * Radio-style VIEW menu operation for the table layout, paired with ListLayoutThumbs through the
 * "ListLayout" group.
 */
public class ListLayoutTable extends ProductOperation
{
   public ListLayoutTable(OperationManager pOperationManager)
   {
      super(pOperationManager);
      // On macOS the label comes from the "AsList" translation key instead of "Table".
      if (BG_TSystem.MAC_OS_X)
      {
         setName(Loc.translate("Products.Operation.ListLayout.AsList"));
      }
      else
      {
         setName(Loc.translate("Products.Operation.ListLayout.Table"));
      }
      setIcon (new BG_TImageIcon("list_view_template"));
      setActionCommand("ListLayoutTable");
      setTooltip(Loc.translate("Products.Operation.ListLayout.Table.Tooltip"));

      // The group name must match the one used in actionPerformedImpl and in ListLayoutThumbs, or
      // the two will not act as one radio group.
      pOperationManager.addGroupOperation("ListLayout", this);
   }

   /**
    * The table view menu item is specialised: a radio button item without icon.
    */
   @Override
   public JMenuItem getMenuItem()
   {
      JMenuItem iMenuItem = new RadioBtnMenuItem(this);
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
    * Place the table view menu item after the icon view menu item.
    */
   @Override
   public int getMenuPosition()
   {
      return 1;
   }

   /**
    * Place a separator behind the changing view options.
    */
   @Override
   public boolean getInsertSeparatorAfterMenuItem()
   {
      return true;
   }

   @Override
   public void actionPerformedImpl(ActionEvent pE) throws Exception
   {
      OperationManager iOperationManager = getManager();
      // setListLayout takes no argument and ListLayoutThumbs makes the same call, so the group
      // selection set just before is the only thing here that tells the two layouts apart.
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
