package com.ralletor.bg.core.server.products.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.ui.OperationManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * This operation allows the user to configure the table columns of the
 * ProductsPanel. There are separate configurations for ProductsTable and
 * PartsTable.
 * 
 * The output is:
 * <ul>
 * <li>Opens one of the editor dialogs.
 * </ul> 
 * This operation is shown in the menu bar.
 */
public class ProductsTableColumns extends ProductOperation
{
   /**
    * Action commands of the two sub-items; showColumnSelectionDialog gets the event carrying one
    * of them.
    */
   public static final String PRODUCT = "Product";
   public static final String PART    = "Part";
   
   private JMenuItem iMenuItem;
   private Action    iActionProduct;
   private Action    iActionPart;
   
   /**
    * Initialise the switch column operation.
    * 
    * @param pOperationManager the manager holding all operations and setting
    *        their state (visible or not, enabled or not)
    */
   public ProductsTableColumns(OperationManager pOperationManager)
   {
      super(pOperationManager);
      
      setName(Loc.translate("Products.Operation.Columns.Table"));
      setActionCommand("columns");
   }
   
   /**
    * @return A sub menu with column editors for the products and the parts
    * console.
    */
   @Override
   public JMenuItem getMenuItem()
   {
      // Built once and cached so iActionProduct and iActionPart, which update() enables, belong to
      // the menu actually shown.
      if (iMenuItem == null)
         iMenuItem = createMenuItem();
      
      return iMenuItem;
   }
   
   /**
    * @return A menu that allows the user to choose one of two table column
    * editors.
    */
   private JMenuItem createMenuItem()
   {
      // A JMenu built from this action drops down to its two items instead of running the action
      // directly.
      JMenuItem iMenuItem = new JMenu(this);

      iActionProduct = getProductAction();
      iMenuItem.add(new JMenuItem(iActionProduct));
      
      iActionPart = getPartAction();
      iMenuItem.add(new JMenuItem(iActionPart));
      
      return iMenuItem;
   }

   /**
    * @return an Action that is used to select the column editor for the product
    * console.
    */
   private Action getProductAction()
   {
      Action iAction = new AbstractAction()
      {
         @Override
         public void actionPerformed(ActionEvent pActionEvent)
         {
            // Goes through the outer final actionPerformed so the selection source and error
            // handling apply; the event carries this sub-action's command, "Product".
            ProductsTableColumns.this.actionPerformed(pActionEvent);
         }
      };
      
      iAction.putValue(AbstractAction.ACTION_COMMAND_KEY, PRODUCT);
      iAction.putValue(AbstractAction.NAME, Loc.translate("Products.Operation.Columns.Table.Product"));
      
      return iAction;
   }
   
   /**
    * @return an action that is used to select the column editor for the parts
    * console.
    */
   private Action getPartAction()
   {
      Action iAction = new AbstractAction()
      {
         @Override
         public void actionPerformed(ActionEvent pActionEvent)
         {
            // Same routing as the product action; the event's command here is "Part".
            ProductsTableColumns.this.actionPerformed(pActionEvent);
         }
      };
      
      iAction.putValue(AbstractAction.ACTION_COMMAND_KEY, PART);
      iAction.putValue(AbstractAction.NAME, Loc.translate("Products.Operation.Columns.Table.Part"));
      
      return iAction;
   }
   
   @Override
   public void actionPerformedImpl(ActionEvent pActionEvent) throws Exception
   {
      getManager().getParentPanel().showColumnSelectionDialog(pActionEvent);
   }

   @Override
   public void update()
   {
      // The submenu itself stays enabled; only its two items follow the layout.
      setEnabled(true);
      
      // Null until the menu is first built, since update() may run earlier.
      if (iActionProduct != null)
         iActionProduct.setEnabled(getManager().isTableLayout());
      
      // The parts editor needs both the table layout and a visible parts panel.
      if (iActionPart != null)
         iActionPart.setEnabled(getManager().isTableLayout() && getManager().getParentPanel().isPartsPanelVisible());
   }
}
