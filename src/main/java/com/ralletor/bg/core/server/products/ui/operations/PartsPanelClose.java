package com.ralletor.bg.core.server.products.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.ui.OperationManager;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.event.ActionEvent;

/**
 * This operation hides the PartsPanel. This operation is visible as an X in the 
 * toolbar when the PartsPanel is visible and pinned.
 * 
 * The output is:
 * <ul>
 * <li>The parts panel is hidden.
 * </ul>
 * This operation is shown in the shortcut bar of the panel.
 */
public class PartsPanelClose extends ProductOperation
{
   /**
    * Initialise the close operation.
    * 
    * @param pOperationManager the manager holding all operations and setting
    *        their state (visible or not, enabled or not)
    */
   public PartsPanelClose(OperationManager pOperationManager)
   {
      super(pOperationManager);

      setName(Loc.translate("Products.Operation.PartPanel.Pin.Hide"));
      setActionCommand("ProductPartPanelClose");
      setIcon(BG_TImageIcon.LoadImageFor("close"));
   }

   @Override
   public void actionPerformedImpl(ActionEvent pActionEvent) throws Exception
   {
      OperationManager iOperationManager = getManager();
      // 0 hides the panel, the same value the hide branch of PartsPanelShow passes.
      iOperationManager.getParentPanel().setPartsPanelVisible(0);
      // Recalculated after the change so operations that depend on panel visibility see the new
      // state.
      iOperationManager.recalculateOperations();
   }

   @Override
   public void update()
   {
      // Always enabled, whatever the selection.
      setEnabled(true);
   }
}
