/*
 * Shows a modal dialog that lets the user pick one customer from a filterable table and returns
 * the chosen wrapper, or null after cancel. ChooseCustomer builds the dialog, restores any table
 * preferences kept in the static settings table, refreshes the rows, shows the dialog and then
 * reads iSelectedCust, which yes() fills from the table selection and cancel() clears. Filtering
 * runs as a chain: the scope editor's "predicate" change goes to the debouncer, and the
 * debouncer's own "predicate" change is turned into a filter set by the query builder and applied
 * to the table. dispose() writes the current table preferences back to the shared static settings
 * before freeing the table, so the next dialog opens with the same layout.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.dorviza.core.predicate.BG_IPredicate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CU_TSelectionDialog extends BG_TOptionDialog
{
    //
    // (key, data) pairs used to 'remember' UI settings.
    //
    private static Hashtable<String, Object>    sUserSettings;
    
    /**
     * Result of the dialog, read after the modal show() returns; yes() sets it from the table,
     * cancel() sets it to null, and a newly created customer overwrites it.
     */
    private J_TCustomerWrapper                  iSelectedCust;
    private CU_TTable                           iTable;
    
    /**
     * Bound to the yes button; enabled only while exactly one row is selected.
     */
    private Action                              iAcOpen;
    /**
     * Enabled whenever at least one row is selected.
     */
    private Action                              iAcDelete;
    /**
     * showPopup opens this menu only when it is non-null; dispose() empties it.
     */
    private JPopupMenu                          iPopupMenu;

    private BG_TPredicateDebouncer              iPredicateDebouncer;
    private SQL_TQueryBuilder                   iQueryBuilder;

    static
    {
    	// Registers the "customer" localization database before any instance translates its "cus."
    	// keys.
    	Loc.addDatabase("customer");
    }
    
    /**
     * pOwner is ignored; the table is stored in one static field shared by every dialog, and
     * dispose() replaces it again on each close.
     */
    public static void setUserSettings(Window pOwner, Hashtable<String, Object> pUserSettings)
    {   // e.g. you can use this method to override default behavior which saves current
        // dialog settings when the dialog is disposed. 
    	sUserSettings = pUserSettings;
    }

    public static Hashtable<String, Object> getUserSettings(Window pOwner)
    {
        return sUserSettings; 
    }

    public static J_TCustomerWrapper ChooseCustomer(Window pOwner)
    {
    	return ChooseCustomer(pOwner, Finder.getHost());
    }

    public static J_TCustomerWrapper ChooseCustomer(Window pOwner, String host)
    {
        // The constructor is private, so every dialog is created here.
        CU_TSelectionDialog dlg = new CU_TSelectionDialog(pOwner, host);
        //
        // Apply previous user settings if they're provided. See setUserSettings().
        //
        if ( sUserSettings != null ) 
        {
            // Preferences are applied before refresh() so the first load already uses the restored
            // table settings.
            dlg.setUserSettings(sUserSettings);
        }
        //
        // Show the dialog and return the selected customer...
        // 
        dlg.refresh();
        
        // Blocks until the dialog closes because the constructor made it modal; by then yes(),
        // cancel() or the new-customer action has set the result.
        dlg.show();
        return dlg.getSelectedCustomer();
    }

    public Dimension getPreferredSize()
	{
		// Fixed size that pack() in build() uses, whatever the content asks for.
		return new Dimension(600, 400);
	}

    public void yes() 
    {
    	// Reads the selection before the base handling runs, so the value is recorded when show()
    	// returns.
    	iSelectedCust = iTable.getSelectedCustomer();
    	super.yes();
    }
    
    public void cancel() 
    {
        iSelectedCust = null;
        super.cancel();
    }

    public void dispose()
    {
        // iTable is set to null further down, so this guard makes a second dispose() skip the
        // settings save instead of reading a freed table.
        if ( iTable != null )
        {
            Hashtable table = getUserSettings();
            // Stores the preferences statically; the next ChooseCustomer restores them through
            // setUserSettings.
            setUserSettings(getOwner(), table);
        }

        BG_TFree.BGFree(getContentPane());
        
        if ( iTable != null )
        {
            iTable.BGFree();
            iTable = null;
        }
        
        //
        // After the settings are stored, we can free up the resources...
        //
        iAcOpen = null;
        iAcDelete = null;
        
        if( iPopupMenu != null )
        {
        	iPopupMenu.removeAll();
        	iPopupMenu = null;
        }
        
        super.dispose();
    }

    private CU_TSelectionDialog(Window owner, String host)
    {
    	super(owner);

    	setTitle(Loc.translate("cus.tit.sel"));
        setModal(true);
        build(host);
        // A null argument centres the dialog on the screen; this runs after build() has packed it,
        // so its size is known.
        setLocationRelativeTo(null);
    }
    
    private void build(String host)
    {
    	// The table loads customers from the given host; refresh() fills it later.
    	iTable = new CU_TTable(host);
    	iTable.addMouseListener(new MouseHandler());
        //
        // Disable enter key on table -- the yes button is the default button
        //
        iTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0, false), "nop");
        //
        // Add the selection listener
        //
        iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        
        
        BG_TSearchField filter = new BG_TSearchField();
        
        // The two arrays pair by index: sCusCols[0] is shown as "ID" and sCusCols[1] as "Customer
        // Name".
        BG_TScopeEditor scopeEditor = new BG_TScopeEditor(
                new String[] {J_IIF.sCusCols[0], J_IIF.sCusCols[1]},
                new String[] {"ID", "Customer Name"}
        );
        scopeEditor.setSearchField(filter);
        scopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());

        iQueryBuilder = CU_TFilter.getQueryBuilder();

        iPredicateDebouncer = new BG_TPredicateDebouncer();
        // Second link of the filter chain; PredicateChangeHandler feeds this debouncer and
        // FilterChangeHandler receives what it passes on.
        iPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
        
        
        iAcOpen = new CreateCustomerAction(Loc.translate("cus.btn.sel"), null, null, "O");
        // Both actions start disabled until ListSelectionHandler sees a selection.
        iAcOpen.setEnabled(false);
        iAcDelete = new CreateCustomerAction("D", null, null, "Del");
        iAcDelete.setEnabled(false);

        JLabel label = new JLabel(Loc.translate("cus.lab.cus"));

        JPanel searchbar = new JPanel( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        searchbar.add( label, c );
        c.gridx = 2;
        searchbar.add( filter, c );
        // GridBagLayout copies the constraints on each add, so changing them now does not affect
        // the label or the search field already placed.
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;

        // An empty panel in column 1 with weight 1.0 and horizontal fill takes all spare width,
        // pushing the label left and the search field (column 2) right.
        searchbar.add( new JPanel(), c );

        // Command "N" is the only one actionPerformed acts on; it opens the new-customer dialog.
        AbstractAction acNew = new CreateCustomerAction(Loc.translate("cus.btn.new"), null, null, "N");
        BG_TButton btnNew = new BG_TButton(acNew);

        JScrollPane sp = new BG_TScrollPane( iTable );
		// Matching the viewport to the table keeps the empty area below the last row the same
		// colour as the rows.
		sp.setBackground( iTable.getBackground() );
		sp.getViewport().setBackground( iTable.getBackground() );
        JPanel   content = new JPanel( new BorderLayout(0,7) );
        content.add( searchbar, BorderLayout.NORTH );
        content.add( sp, BorderLayout.CENTER);
        setContent(content);
        //
        // And finally modify the button layout
        //
        getYesButton().setAction(iAcOpen);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
        addActionButton(btnNew);
        pack();
    }
    
    private class PredicateChangeHandler implements PropertyChangeListener
    {
        public void propertyChange( PropertyChangeEvent evt )
        {
            // Forwards each new predicate to the debouncer rather than filtering the table
            // directly.
            iPredicateDebouncer.setPredicate( (BG_IPredicate) evt.getNewValue() );
        }
    }

    private class FilterChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            BG_IPredicate predicate = (BG_IPredicate) evt.getNewValue();
            // Converts the predicate into a database filter set and applies it to the table.
            DB_TFilterSet filterSet = iQueryBuilder.createFilterSet( predicate );
            iTable.filterSelected( filterSet );
        }
    }

    private void refresh()
    {
    	iTable.refresh();
    }

    private Hashtable<String, Object> getUserSettings()
    {
       // Builds a new table on each call with the single key "TablePreferences", the same key
       // setUserSettings reads.
       Hashtable table = new Hashtable();
       //
       // Collect the table specific settings.
       //
       
       table.put("TablePreferences", iTable.getPreferences());
       return table;     
    }
    
    private class ListSelectionHandler implements ListSelectionListener 
    {
        public void valueChanged(ListSelectionEvent event) 
        {
            // Events sent while the selection is still being dragged are ignored; only the final
            // selection updates the actions.
            if (!event.getValueIsAdjusting()) 
            {
                int[] selRows =  iTable.getSelectedRows();
                if (selRows.length == 0)
                {                
                	iAcDelete.setEnabled(false);
                    iAcOpen.setEnabled(false);
                }
                else if (selRows.length == 1)
                {
                	iAcDelete.setEnabled(true);
                    iAcOpen.setEnabled(true);
                }
                else
                {
                	iAcDelete.setEnabled(true);
                    iAcOpen.setEnabled(false);
                }
                    
            }
        }
    }

    private void setUserSettings(Hashtable<String, Object> table)
    {
        // A null table leaves the table's current preferences unchanged.
        if ( table != null )
        {
            Object settings = table.get("TablePreferences");
            iTable.setPreferences(settings);
        }
    }

    private J_TCustomerWrapper getSelectedCustomer()
    {
    	return iSelectedCust;
    }
    
    private class MouseHandler extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
        	// A left double click calls yes() directly, so it does not check whether iAcOpen is
        	// enabled.
        	if (( e.getButton() == MouseEvent.BUTTON1 ) && (e.getClickCount()==2))
        	{
        		yes();
        	}
        }

        public void mouseReleased(MouseEvent e)
        {
        	// The popup trigger is tested on both press and release because Swing platforms differ
        	// on which of the two events carries it.
        	if ( e.isPopupTrigger() )
        	{
        		showPopup(e);
        	}
        }
        
        public void mousePressed(MouseEvent e)
        {
        	if ( e.isPopupTrigger() )
        	{
        		showPopup(e);
        	}
        }
    
        private void showPopup( MouseEvent e )
        {
            if( iPopupMenu != null )
            {   
            	// rowAtPoint returns -1 when the click is below the last row.
            	int row  = iTable.rowAtPoint(new Point(e.getX(),e.getY()));
            	int[] sels = iTable.getSelectedRows();
            	boolean bSelected = false;
            	for( int i=0; i < sels.length; i++ )
            	{
            		if( sels[i] == row )
            			bSelected = true;
            	}
            	// Right-clicking a row outside the current selection replaces the selection with
            	// that row, while clicking inside a multi-row selection keeps it.
            	if( !bSelected )
            	{
            		try {
            			// With row -1 this throws an IllegalArgumentException; it is printed and
            			// the menu still opens with the old selection.
            			iTable.setRowSelectionInterval(row,row);
            		} catch (Exception ex) {
            			ex.printStackTrace();
            		}           		
            	}
            	
            	iPopupMenu.show((Component)e.getSource(), e.getX(), e.getY());
            }
         }
    }
    
    private class CreateCustomerAction extends AbstractAction 
    {
        public CreateCustomerAction(String text, Icon icon, String desc, String command) {

            super(text);
            // The command is kept under ACTION_COMMAND_KEY, which Swing buttons pass as the
            // event's action command that actionPerformed switches on.
            putValue(Action.ACTION_COMMAND_KEY, command);

            if (icon != null) {
               putValue(Action.SMALL_ICON, icon);
            }
            if (desc != null) {
               putValue(Action.SHORT_DESCRIPTION, desc);
            }
        }

        public void actionPerformed(ActionEvent e) 
        {
        	String cmd = e.getActionCommand();
        	if( cmd.equals("N") )
        	{
        		J_TCustomerWrapper newCustomer = CU_TNewCustDlg.createCustomer(CU_TSelectionDialog.this);
        		if( newCustomer != null )
        		{
        			// yes() first stores the table selection, so the new customer must be assigned
        			// after it to become the returned result.
        			yes();
        			iSelectedCust = newCustomer;
        		}
        		
        	}
        }
    }
    
}
