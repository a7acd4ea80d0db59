package com.ralletor.bg.core.server.products.ui.operations;

import com.ralletor.bg.core.server.products.ui.OperationManager;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.event.ActionEvent;

/**
 * This operation pins and unpins the PartsPanel, making it remain shown or close
 * after selecting another object or clicking somewhere on the products panel.
 * 
 * This operation is shown in the shortcut bar of the panel.
 */
public class PartsPanelPin extends ProductOperation
{
   /**
    * The 'pin' icon for this operation.
    */
   public final static BG_TImageIcon PIN = new BG_TImageIcon("pin");
   
   /**
    * The 'un-pin' icon for this operation.
    */
   public final static BG_TImageIcon UNPIN = new BG_TImageIcon("unpin");
   
   /**
    * Initialise the pin operation.
    * 
    * @param pOperationManager the manager holding all operations and setting
    *        their state (visible or not, enabled or not)
    */
   public PartsPanelPin(OperationManager pOperationManager)
   {
      super(pOperationManager);

      setActionCommand("ProductPartPanelPin");
      // The initial icon is PIN, and nothing in this class switches it.
      setIcon(PIN);
   }

   @Override
   public void actionPerformedImpl(ActionEvent pActionEvent) throws Exception
   {
      OperationManager iOperationManager = getManager();
      // Selected passes 2, the value PartsPanelShow uses to show the panel; unselected passes 1.
      iOperationManager.getParentPanel().setPartsPanelVisible(isSelected() ? 2 : 1);
      // Recalculated after the change so operations that depend on panel visibility see the new
      // state.
      iOperationManager.recalculateOperations();
   }

   @Override
   public void update()
   {
      setEnabled(true);
   }
}
