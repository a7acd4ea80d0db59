package com.ralletor.bg.core.server.products.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.ui.OperationManager;

import java.awt.event.ActionEvent;

/**
 * This operation shows or hides the PartsPanel.
 * 
 * The output is:
 * <ul>
 * <li>The parts panel is shown or hidden.
 * <li>The text in the menu item changes between show and hide.
 * </ul>
 * This operation is shown in the product menu of the menu bar.
 */
public class PartsPanelShow extends ProductOperation
{
   public PartsPanelShow(OperationManager pOperationManager)
   {
      super(pOperationManager);
      setName(Loc.translate("Products.Operation.PartPanel.Pin.Show"));
      setActionCommand("ProductPartPanelShow");
   }

   @Override
   public EMenuType getMenuType()
   {
      return EMenuType.PRODUCT;
   }

   @Override
   public int getMenuPosition()
   {
      // Position 13 within the PRODUCT menu.
      return 13;
   }

   @Override
   public void actionPerformedImpl(ActionEvent pActionEvent) throws Exception
   {
      OperationManager iOperationManager = getManager();
      String iActionCommand    = getActionCommand();
      
      // The action command doubles as toggle state: update() sets it from the current visibility,
      // so a visible panel gets "ProductPartPanelClose" and the click hides it.
      if (iActionCommand.equals("ProductPartPanelShow"))
      {
         iOperationManager.getParentPanel().setPartsPanelVisible(2);
      }
      else
      {
         // Any command other than the show command hides the panel, including
         // "ProductPartPanelClose".
         iOperationManager.getParentPanel().setPartsPanelVisible(0);
      }
      
      iOperationManager.recalculateOperations();
   }

   @Override
   public void update()
   {
      setEnabled(true);
      
      /*
       * Set text and action command according to whether the panel is visible.
       */
      OperationManager iOperationManager = getManager();
      
      // Name and action command must change together, or the menu label would disagree with what a
      // click does.
      if (iOperationManager.getParentPanel().isPartsPanelVisible())
      {
         setName(Loc.translate("Products.Operation.PartPanel.Pin.Hide"));
         setActionCommand("ProductPartPanelClose");
      }
      else
      {
         setName(Loc.translate("Products.Operation.PartPanel.Pin.Show"));
         setActionCommand("ProductPartPanelShow");
      }
   }
}
