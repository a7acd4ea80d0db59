/*
 * Offers a VIEW-menu submenu for editing thumbnail-view columns, with one entry for products and
 * one for parts. The submenu is built once, on first request, and cached. Each entry carries its
 * own action command, "Product" or "Part", and forwards its event to this operation's
 * actionPerformed. That path sets the selection source and passes the event on to the parent
 * panel's column dialog. update enables the product entry only in thumbs layout, and the part
 * entry only when the parts panel is also visible.
 */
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
 * ProductsPanel if shown as thumbnail. There are separate configurations for 
 * ProductsTable and PartsTable.
 * 
 * The output is:
 * <ul>
 * <li>Opens one of the editor dialogs.
 * </ul> 
 * This operation is shown in the menu bar.
 */
public class ProductsThumbColumns extends ProductOperation
{
   /**
    * These become the action commands of the two entries, so showColumnSelectionDialog can tell
    * them apart through the forwarded event's command.
    */
   public static final String PRODUCT = "Product";
   public static final String PART = "Part";
   
   private JMenuItem iMenuItem;
   private JMenuItem iMenuItemProduct;
   private JMenuItem iMenuItemPart;
   
   public ProductsThumbColumns(OperationManager pOperationManager)
   {
      super(pOperationManager);
      
      setName(Loc.translate("Products.Operation.Columns.Thumb"));
      setActionCommand("ProductColumnsThumb");
   }
   
   /**
    * This operation should appear in the VIEW menu.
    */
   @Override
   public EMenuType getMenuType()
   {
      return EMenuType.VIEW;
   }
   
   /**
    * Position of the operation within the view menu.
    */
   @Override
   public int getMenuPosition()
   {
      return 14;
   }
   
   /**
    * @see com.ralletor.bg.core.server.products.ui.operations.ProductOperation#getMenuItem()
    */
   @Override
   public JMenuItem getMenuItem()
   {
      // Reusing the first menu keeps update working on the same two entries. Until the menu is
      // built, those entry fields are null and update skips them.
      if (iMenuItem == null)
         iMenuItem = createMenuItem();
      
      return iMenuItem;
   }
   
   private JMenuItem createMenuItem()
   {
      // A JMenu made from this operation uses its name as the submenu heading and drops down the
      // two entries added below.
      JMenuItem iMenuItem = new JMenu(this);

      iMenuItemProduct = new JMenuItem(getProductAction());
      iMenuItem.add(iMenuItemProduct);
      
      iMenuItemPart = new JMenuItem(getPartAction());
      iMenuItem.add(iMenuItemPart);
      
      return iMenuItem;
   }

   private Action getProductAction()
   {
      Action iAction = new AbstractAction()
      {
         @Override
         public void actionPerformed(ActionEvent pActionEvent)
         {
            // This calls the final actionPerformed rather than actionPerformedImpl, so the
            // selection source is set and any exception reaches the exception handler.
            ProductsThumbColumns.this.actionPerformed(pActionEvent);
         }
      };
      
      iAction.putValue(AbstractAction.ACTION_COMMAND_KEY, PRODUCT);
      iAction.putValue(AbstractAction.NAME, Loc.translate("Products.Operation.Columns.Thumb.Product"));
      
      return iAction;
   }
   
   private Action getPartAction()
   {
      Action iAction = new AbstractAction()
      {
         @Override
         public void actionPerformed(ActionEvent pActionEvent)
         {
            ProductsThumbColumns.this.actionPerformed(pActionEvent);
         }
      };
      
      iAction.putValue(AbstractAction.ACTION_COMMAND_KEY, PART);
      iAction.putValue(AbstractAction.NAME, Loc.translate("Products.Operation.Columns.Thumb.Part"));
      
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
      setEnabled(true);
      
      if (iMenuItemProduct != null)
         iMenuItemProduct.setEnabled(getManager().isThumbsLayout());
      
      // Example: in thumbs layout with the parts panel hidden, Product is enabled and Part is
      // disabled.
      if (iMenuItemPart != null)
         iMenuItemPart.setEnabled(getManager().isThumbsLayout() && getManager().getParentPanel().isPartsPanelVisible());
   }
}
