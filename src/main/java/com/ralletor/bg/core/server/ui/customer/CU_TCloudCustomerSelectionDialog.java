/*
 * Lets the user pick one customer from a filterable cloud table in a modal dialog and returns the
 * chosen CM_TIAMPartner. Search input flows from the search field into the scope editor, whose
 * "predicate" changes go to a debouncer; the debouncer's own "predicate" change sets the table's
 * predicate and refreshes it. The static ChooseCustomer methods build the dialog, restore saved
 * table preferences, show it and return what yes() stored, or null after cancel(). Table
 * preferences live in one static Hashtable shared by every instance and are written back when a
 * dialog is disposed.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.cloud.map.clt.CM_TIAMPartner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CU_TCloudCustomerSelectionDialog extends BG_TOptionDialog
{
   static
   {
      // Registers the "customer" localization database once, at class load, before any
      // Loc.translate call made by this class.
      Loc.addDatabase( "customer" );
   }

   /**
    * Store userSettings in the container
    */
   public static void setUserSettings( Window aParent, Hashtable<String, Object> aUserSettings )
   {
      // Writes the single static field, so every dialog shares the same settings whatever parent
      // window is passed.
      sUserSettings = aUserSettings;
   }

   /**
    * Retrieve userSettings from the container
    */
   public static Hashtable<String, Object> getUserSettings( Window aParent )
   {
      return sUserSettings;
   }

   /**
    * Null until a dialog is disposed or setUserSettings is called; holds the "TablePreferences"
    * entry.
    */
   private static Hashtable<String, Object> sUserSettings;

   /**
    * Set by yes() from the selected row, cleared by cancel(), and returned by ChooseCustomer once
    * the dialog closes.
    */
   private CM_TIAMPartner iSelectedCust;
   private CU_TCloudTable iTable;
   /**
    * Receives each predicate from the scope editor and fires its own "predicate" change, which
    * FilterChangeHandler applies to the table.
    */
   private BG_TPredicateDebouncer iPredicateDebouncer;
   private JPopupMenu iPopupMenu;

   public static CM_TIAMPartner ChooseCustomer( Window aParent )
   {
      return ChooseCustomer( aParent, Finder.getHost() );
   }

   public static CM_TIAMPartner ChooseCustomer( Window aParent, String aClusterId )
   {
      CU_TCloudCustomerSelectionDialog dialog = new CU_TCloudCustomerSelectionDialog( aParent, aClusterId );
      // Preferences are applied before refresh so the table loads with the saved settings.
      if( sUserSettings != null )
      {
         dialog.setUserSettings( sUserSettings );
      }
      dialog.refresh();
      // The dialog is modal, so show() blocks here and getSelectedCustomer reads the result only
      // after the user has closed it.
      dialog.show();
      return dialog.getSelectedCustomer();
   }

   @Override
   public Dimension getPreferredSize()
   {
      return new Dimension( 600, 400 );
   }

   @Override
   public void yes()
   {
      // getSelectedRow gives the lowest selected index, and the customer is read from the
      // BG_TScrollTableModel's cached element at that row.
      int selectedRow = iTable.getSelectedRow();
      iSelectedCust = (CM_TIAMPartner)((BG_TScrollTableModel)iTable.getModel()).getCachedElementAt(selectedRow);
      super.yes();
   }

   @Override
   public void cancel()
   {
      iSelectedCust = null;
      super.cancel();
   }

   @Override
   public void dispose()
   {
      // Saving only while iTable is set means a second dispose, after iTable was nulled below,
      // leaves the stored settings unchanged.
      if( iTable != null )
      {
         // Packs the current table preferences into a new Hashtable and publishes it to the static
         // store for the next ChooseCustomer call.
         Hashtable userSettings = getUserSettings();
         setUserSettings( getOwner(), userSettings );
      }
      BG_TFree.BGFree( getContentPane() );
      if( iTable != null )
      {
         iTable = null;
      }
      if( iPopupMenu != null )
      {
         iPopupMenu.removeAll();
         iPopupMenu = null;
      }
      super.dispose();
   }

   private CU_TCloudCustomerSelectionDialog( Window aParent, String aClusterId )
   {
      super( aParent );
      setTitle( Loc.translate("cus.tit.sel") );
      setModal( true );
      build( aClusterId );
      // Runs after build has called pack(), so the packed size is used when centring on the
      // screen.
      setLocationRelativeTo( null );
   }

   private void build( String aClusterId )
   {
      iTable = new CU_TCloudTable();
      iTable.addMouseListener( new MouseHandler() );
      // Maps Enter in the table's ancestor-focused input map to the action name "nop", so Enter no
      // longer fires whatever the table had bound to it.
      iTable.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0, false ), "nop" );
      // Keeps the select button in step with the selection.
      iTable.getSelectionModel().addListSelectionListener( new ListSelectionHandler() );

      // Search components
      BG_TSearchField searchField = new BG_TSearchField();
      // The first array holds the searchable field keys and the second their localized labels,
      // matched by position; "address" and "contacts" are the keys CU_TCloudCustomersFilter
      // expands with its own converters.
      BG_TScopeEditor scopeEditor = new BG_TScopeEditor( new String[] {
         "ec_s@partnerId",
         "ec_s@partnerName",
         "address",
         "contacts"
      }, new String[] {
         Loc.translate("cus.col.id"),
         Loc.translate("cus.col.nam"),
         Loc.translate("cus.col.address"),
         Loc.translate("cus.col.contacts")
      } );
      scopeEditor.setSearchField( searchField );
      // Predicates are not applied to the table here; they go to the debouncer first.
      scopeEditor.addPropertyChangeListener( "predicate", new PredicateChangeHandler() );
      iPredicateDebouncer = new BG_TPredicateDebouncer();
      iPredicateDebouncer.addPropertyChangeListener( "predicate", new FilterChangeHandler() );
      JLabel customers = new JLabel( Loc.translate("cus.lab.cus") );
      JPanel searchPanel = new JPanel( new GridBagLayout() );
      GridBagConstraints gbc = new GridBagConstraints();
      // Label at column 0, search field at column 2, and an empty panel at column 1 with weightx 1
      // and horizontal fill that takes the spare width, pushing the field to the right edge.
      gbc.gridx = 0;
      searchPanel.add( customers, gbc );
      gbc.gridx = 2;
      searchPanel.add( searchField, gbc );
      gbc.weightx = 1.0f;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 1;
      searchPanel.add( new JPanel(), gbc );

      JScrollPane scrTable = new BG_TScrollPane( iTable );
      // Scroll pane and viewport take the table's background so the area below the last row
      // matches the table.
      scrTable.setBackground( iTable.getBackground() );
      scrTable.getViewport().setBackground( iTable.getBackground() );

      JPanel content = new JPanel( new BorderLayout( 0,7 ) );
      content.add( searchPanel, BorderLayout.NORTH );
      content.add( scrTable, BorderLayout.CENTER );
      setContent( content );

      getYesButton().setText( Loc.translate("cus.btn.sel") );
      // Stays disabled until ListSelectionHandler sees a selection.
      getYesButton().setEnabled( false );
      getYesButton().setVisible( true );
      getCancelButton().setVisible( true );

      // Resumes the table model before the first refresh and before pack() sizes the dialog.
      iTable.setModelSuspended( false );
      iTable.refresh();
      pack();
   }

   private class FilterChangeHandler implements PropertyChangeListener
   {
      @Override
      public void propertyChange( PropertyChangeEvent aEvent )
      {
         // The table is refreshed straight after setting the predicate so the new filter shows at
         // once.
         BG_IPredicate predicate = (BG_IPredicate)aEvent.getNewValue();
         iTable.setPredicate( predicate );
         iTable.refresh();
      }
   }

   private class PredicateChangeHandler implements PropertyChangeListener
   {
      @Override
      public void propertyChange( PropertyChangeEvent aEvent )
      {
         iPredicateDebouncer.setPredicate( (BG_IPredicate)aEvent.getNewValue() );
      }
   }

   private class ListSelectionHandler implements ListSelectionListener
   {
      @Override
      public void valueChanged( ListSelectionEvent aEvent )
      {
         int nrSelectedRows = iTable.getSelectedRowCount();
         // Zero selected rows disables the button; one or more enables it.
         getYesButton().setEnabled( nrSelectedRows > 0 );
      }
   }

   private void refresh()
   {
      // Called by ChooseCustomer after saved preferences are applied, so the table reloads with
      // them.
      iTable.refresh();
   }

   private Hashtable<String, Object> getUserSettings()
   {
      // Only "TablePreferences" is written, the same key setUserSettings reads back.
      Hashtable result = new Hashtable<>();
      result.put( "TablePreferences", iTable.getPreferences() );
      return result;
   }

   private void setUserSettings( Hashtable<String, Object> aUserSettings )
   {
      // Null settings leave the table as it is; a map without the key passes null to
      // setPreferences.
      if( aUserSettings != null )
      {
         // preferences
         Object userPreferences = aUserSettings.get( "TablePreferences" );
         iTable.setPreferences( userPreferences );
      }
   }

   private CM_TIAMPartner getSelectedCustomer()
   {
      return iSelectedCust;
   }

   private class MouseHandler extends MouseAdapter
   {
      @Override
      public void mouseReleased( MouseEvent aEvent )
      {
         // The popup trigger is checked on release and, below, on press, since the triggering
         // event differs by platform.
         if( aEvent.isPopupTrigger() )
         {
            showPopup( aEvent );
         }
      }

      @Override
      public void mousePressed( MouseEvent aEvent )
      {
         if( aEvent.isPopupTrigger() )
         {
            showPopup( aEvent );
         }
      }

      @Override
      public void mouseClicked( MouseEvent aEvent )
      {
         // A left double-click confirms through yes(), the same path as the select button.
         if( aEvent.getButton() == MouseEvent.BUTTON1 && aEvent.getClickCount() == 2 )
         {
            yes();
         }
      }

      /**
       * Shows popup menu
       *
       * @param aEvent click event
       */
      private void showPopup( MouseEvent aEvent )
      {
         // Does nothing while no popup menu is set.
         if( iPopupMenu != null )
         {
            // check if click was on one of the selected items
            int row = iTable.rowAtPoint( new Point( aEvent.getX(), aEvent.getY() ) );
            // A click inside the current selection keeps it; elsewhere it selects only the clicked
            // row, e.g. with rows 2 and 3 selected, clicking row 3 keeps both and clicking row 5
            // selects only 5.
            int[] selectedRows = iTable.getSelectedRows();
            boolean wasSelected = false;
            for( int i = 0; i < selectedRows.length; i++ )
            {
               if( selectedRows[i] == row )
               {
                  wasSelected = true;
               }
            }
            // right click on item...
            if( !wasSelected )
            {
               try
               {
                  // rowAtPoint returns -1 below the last row; any exception from selecting it is
                  // printed and the popup is still shown.
                  iTable.setRowSelectionInterval( row, row );
               }
               catch( Exception e )
               {
                  e.printStackTrace();
               }
            }
            // show popupmenu
            iPopupMenu.show( (Component)aEvent.getSource(), aEvent.getX(), aEvent.getY() );
         }
      }
   }
}
