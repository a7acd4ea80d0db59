package com.ralletor.bg.core.server.products.ui.operations;

import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.base.IProducts;
import com.ralletor.bg.core.server.products.base.ISelectionSource;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.comps.ActionCheck;
import com.ralletor.bg.core.server.products.ui.OperationManager;
import com.ralletor.bg.core.server.products.ui.Selection;
import com.ralletor.bg.core.server.products.ui.dialogs.PD_ExceptionHandler;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Base for products panel operations: it holds the manager, records the selection source on every
 * action, and turns failures of actionPerformedImpl into a logged error dialog.
 */
public abstract class ProductOperation extends
      ActionCheck implements
      BG_IFreeable
{
   /**
    * The menu this operation should appear in.
    */
   public enum EMenuType
   {
      /**
       * The main menu File
       */
      FILE("FileMenu"),
      /**
       * The main menu Edit
       */
      EDIT("EditMenu"),
      /**
       * The main menu View
       */
      VIEW("ViewMenu"),
      /**
       * The main menu Go
       */
      GO("GoMenu"),
      /**
       * The main menu Job
       */
      JOB("JobMenu"),
      /**
       * The main menu Advanced
       */
      ADV("AdvMenu"),
      /**
       * The main menu Help
       */
      HELP("HelpMenu"),
      /**
       * The main menu Tools
       */
      TOOLS("ToolsMenu"),
      /**
       * The Product menu
       */
      PRODUCT("ProductMenu"),;

      /**
       * The Name of this menu type.
       */
      private String iDescription;

      /**
       * Initialise this menu type.
       */
      EMenuType(String pDescription)
      {
         iDescription = pDescription;
      }

      @Override
      public String toString()
      {
         return iDescription;
      }
   }

   public ProductOperation(OperationManager pOperationManager)
   {
      // Most helpers dereference the manager, so it must be non-null until BGFree.
      iOperationManager = pOperationManager;
   }
   
   /**
    * After this getManager returns null, and getFrame, getSel and getProducts throw
    * NullPointerException.
    */
   public void BGFree()
   {
      iOperationManager = null;
   }

   protected Frame getFrame()
   {
      return iOperationManager.getFrame();
   }

   protected Vector<Object>[] getSelection()
   {
      return getSel().getSelectedElements();
   }

   protected ISelectionSource getSelectionSource()
   {
      return iSelectionSource;
   }
   
   protected void setSelectionSource()
   {
      // Recorded at action time, so getSelectionSource reports the source that triggered the
      // current action.
      iSelectionSource = getSel().getSource();
   }

   /**
    * Returns the selected element of the (current) selection, if there is
    * exactly one element selected.
    */
   protected Object getSelectedElem()
   {
      Vector<Object>[] iSelection = getSelection();

      // Non-null only for exactly one group with exactly one element; one group of two elements
      // gives null.
      return iSelection == null ? null :
         (iSelection.length == 1 ?
            (iSelection[0].size() == 1 ? iSelection[0].get(0) : null) : null);
   }

   /**
    * Returns a vector of all selected elements, if the selection consists of
    * exactly one group. If there is no selection, more than one group, or the
    * group is empty, it will return null.
    */
   protected Vector<Object> getSelectedElems()
   {
      Vector<Object>[] iSelection = getSelection();

      return iSelection == null ? null :
         (iSelection.length == 1 ?
            (iSelection[0].isEmpty() ? null : iSelection[0]) : null);
   }

   protected Vector<IProduct> getSelectedProducts()
   {
      Vector<Object> iElems = getSelectedElems();

      // Only the first element is type-checked; the cast assumes the whole group is IProduct, so a
      // later element of another type fails with ClassCastException only when read.
      return iElems == null ? null : (iElems.get(0) instanceof IProduct ?
         (Vector<IProduct>) (Vector) iElems : null);
   }
   
   protected OperationManager getManager()
   {
      return iOperationManager;
   }

   protected IProducts getProducts()
   {
      return getManager().getProducts();
   }

   protected Selection getSel()
   {
      return getManager().getSelection();
   }

   /**
    * Returns the name of this operation
    */
   public String getName()
   {
      return (String)getValue(Action.NAME);
   }

   /**
    * Set the name of this operation
    */
   public void setName(String pName)
   {
      putValue(Action.NAME, pName);
   }

   /**
    * Set the small icon
    */
   public void setIcon(Icon pIcon)
   {
      putValue(Action.SMALL_ICON, pIcon);
   }

   public Icon getIcon()
   {
      return (Icon)getValue(Action.SMALL_ICON);
   }

   /**
    * Retrieve the action command of this operation
    */
   public String getActionCommand()
   {
      return (String)getValue(Action.ACTION_COMMAND_KEY);
   }

   /**
    * Set an action command
    */
   public void setActionCommand(String pActionCommand)
   {
      putValue(Action.ACTION_COMMAND_KEY, pActionCommand);
   }

   /**
    * Set the short key of this operations
    */
   public void setShortKey(KeyStroke pData)
   {
      putValue(Action.ACCELERATOR_KEY, pData);
   }

   /**
    * Get the short key of this operation
    */
   public KeyStroke getShortKey()
   {
      return (KeyStroke)getValue(Action.ACCELERATOR_KEY);
   }

   /**
    * Add a tooltip to this operation
    */
   public void setTooltip(String pString)
   {
      putValue(Action.SHORT_DESCRIPTION, pString);
   }

   /**
    * Get the tooltip of this action
    */
   public String getTooltip()
   {
      return (String)getValue(Action.SHORT_DESCRIPTION);
   }

   /**
    * Return the type of the menu this item is referencing.
    */
   public EMenuType getMenuType()
   {
      // By default there is no menu type; subclasses placed in a menu override this.
      return null;
   }

   /**
    * Return the position this item should appear within the menu.
    */
   public int getMenuPosition()
   {
      // -1 by default; the overriding operations here use positions from 0 upward.
      return -1;
   }

   /**
    * Return true if a separator should be added behind this menu item.
    */
   public boolean getInsertSeparatorAfterMenuItem()
   {
      return false;
   }

   /**
    * Return a menu that creates a menu item for this operation. Usually a
    * standard menu item will do. If a menu is returned, it will drop
    * down.
    */
   public JMenuItem getMenuItem()
   {
      return new JMenuItem(this);
   }

   /**
    * Return the item to be shown as a toolbar button
    */
   public Object getToolBarItem()
   {
      return this;
   }

   /**
    * Return true if this item shall appear in the popup menu.
    */
   public boolean isPopupMenuItem()
   {
      // By default the item appears in the popup only while enabled.
      return isEnabled();
   }
   
   public abstract void actionPerformedImpl(ActionEvent pE) throws Exception;

   public abstract void update();
      
   /**
    * Actions default implementation. After setting the current selection source,
    * this method will call the standard action performed. Overwrite
    * actionPerformedImpl for action specific operations
    */
   @Override
   public final void actionPerformed(ActionEvent pE)
   {
      // The source is recorded before the superclass handler and the implementation run, so both
      // can read it.
      setSelectionSource();
      
      // Only exceptions from actionPerformedImpl are caught below; anything thrown here
      // propagates.
      super.actionPerformed(pE);
      
      try
      {
         actionPerformedImpl(pE);
      }
      catch (Exception e)
      {
         // Checked and runtime exceptions from the implementation end in the logged error dialog
         // instead of reaching the event dispatch.
         PD_ExceptionHandler.handleException(getFrame(), e);
      }
   }

   protected void msgError(Exception pException, String pMsg)
   {
      // When an exception is given only it is logged, not pMsg; the dialog always shows pMsg.
      if (pException != null)
      {
         ProductLog.error(pException);
      }
      else
      {
         ProductLog.error(pMsg);
      }
      Msg.error(getFrame(), pMsg, new Object[0]);
   }

   /**
    * -1 marks the value as not yet read; once a positive value is read it is cached.
    */
   private int iBunchLimit = -1;

   /**
    * Get the maximum number of objects that will be handled at the same time
    * in a single operation, as read from the server configuration.
    *
    * @return The configured maximum, or 100 if it is not configured or
    * cannot be read
    */
   protected int getBunchLimit()
   {
      // Any value of 0 or below is read again on each call, so a configured "0" is re-read and
      // returned every time.
      if (iBunchLimit <= 0)
      {
         try
         {
            String tmp = (String)Finder.getConfigServer().Get(
               "Servers/ElemServer/PlugIns/com.ralletor.bg.core.server.products.bs.bgmware.Plugin/Properties/productmanager.MaxObjectsPerOperation");

            // A missing key gives 100, and "250" gives 250; a non-numeric value throws
            // NumberFormatException, which the catch below also turns into 100.
            iBunchLimit = tmp != null ? Integer.parseInt(tmp) : 100;
         }
         catch (Exception e)
         {
            ProductLog.error(e);
            iBunchLimit = 100;
         }
      }

      return iBunchLimit;
   }

   //______________________________________________________
   // Data members

   protected OperationManager iOperationManager = null;

   private ISelectionSource iSelectionSource = null;
}
