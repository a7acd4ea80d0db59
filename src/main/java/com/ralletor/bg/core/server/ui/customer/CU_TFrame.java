/*
 * Builds and runs the customer list screen for a plugin host. init creates a shared set of named
 * actions, getPanel lazily builds the table, search bar and popup menu, and the host then pulls
 * menus, toolbar items, preferences and the search handler from it. Popup and menu items are built
 * from the same Action objects kept in iActions, so enabling or renaming one action changes each
 * of those items. Search input flows from the scope bar through a predicate debouncer into a query
 * builder whose filter set narrows the table, while table selection and model events drive action
 * states, the status bar and the busy state. init must run before getPanel, and getPanel before
 * show, getToolMenus and getToolbarItems, because those read fields that only the panel build
 * sets.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * The customer plugin frame.<br> Manages the customer table, its
 * actions, menus, toolbar items and search bar.<p>
 *
 */
public class CU_TFrame extends PL_IPlugin implements BG_IFreeable
{
    
	/**
	 * Action command strings. Each one is both the key under which init registers the action in
	 * iActions and the string actionPerformed compares against, so one constant keeps the two in
	 * step.
	 */
	private static final String sAcAdd        = "new";
    private static final String sAcRem        = "delete";
    private static final String sAcProp       = "open";
    private static final String sAcMatch     	= "match";
    private static final String sAcImportCloudCustomer = "importCloudCustomers";
    private static final String sAcShowOnEskoCloud   =  "showOnEskoCloud";
    private static final String sAcGetLatestRevisionFromEskoCloud   =  "getLatestRevisionFromEskoCloud";
    private static final String sAcSubmitToEskoCloud   =  "submitToEskoCloud";
    private static final String sAcImportAllCloudCustomers = "importAllCloudCustomers";
    private static final String sAcUploadAllCustomers = "uploadAllCustomers";
    
    /**
     * Command of the column chooser action, which is enabled from the start and shown only in the
     * View menu.
     */
    private static final String sAcColumns = "columns";

    private JPanel iPanel;

    /**
     * Every action registered by init, keyed by its command string; getAction reads it, and the
     * popup, the menus and the toolbar all take their entries from it.
     */
    private Map<String, Action>				iActions;
    private CU_TTable						iTable;
    private BG_TSearchField iSearchField;
    private PL_TScopeBar 					iScopeBar;
    private PL_TSearchHandler 				iSearchHandler; 
    private BG_TPredicateDebouncer 			iPredicateDebouncer;
    private SQL_TQueryBuilder iQueryBuilder;
    /**
     * Kept in a field, with the selection handler below, so destroy can detach the same instances
     * it attached in createPanel.
     */
    private DoubleClickHandler 				iDoubleClickHandler;    
    private ListSelectionHandler 			iListSelectionHandler;
    private PL_TProxyProvider				iProxyProvider;
    /**
     * Toolbar entries built on the first getToolbarItems call and returned unchanged on every
     * later call.
     */
    private Object[]						iToolbarItems;

    /**
     * Runs once when the class loads, so the customer dictionary is registered before init or any
     * dialog translates keys such as "cus.ac.add".
     */
    static
    {
        //
        // Customer localization dictionary
        //
        Loc.addDatabase("customer");
    }

    //============================================================================================
    // CONSTRUCTOR SEGMENT 
    //============================================================================================


    /**
     * Create the actions.
     */
    @Override
	public void init(PL_IFrameContext ifc)
    {
        // Twelve actions are registered below, so this table grows past its initial capacity.
        // Being a Hashtable, it rejects null keys and values.
        iActions = new Hashtable<String, Action>(4);
        iProxyProvider = ifc.GetProxyProvider();

        CustomerAction acAdd = new CustomerAction(Loc.translate("cus.ac.add"),
                                              BG_TImageIcon.LoadImageFor("customer_new"), Loc.translate("cus.actt.add"), sAcAdd);
        // getMenuShortcutKeyMask returns the platform's menu modifier, so this is Ctrl+N on most
        // systems and Command+N on macOS.
        acAdd.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        registerAction(sAcAdd, acAdd);
        CustomerAction acRem = new CustomerAction(Loc.translate("cus.ac.rem"),
                                              BG_TImageIcon.LoadImageFor("delete_button"), Loc.translate("cus.actt.rem"), sAcRem);
        // Delete with no modifier. The action stays disabled until ListSelectionHandler sees at
        // least one selected row.
        acRem.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        registerAction(sAcRem, acRem);
        acRem.setEnabled(false);
        // Open has no icon and is enabled only while exactly one row is selected. The same action
        // is also reached by a double click.
        CustomerAction acProp = new CustomerAction(Loc.translate("cus.ac.mdf"), null, Loc.translate("cus.actt.mdf"), sAcProp);
        acProp.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        registerAction(sAcProp, acProp);
        acProp.setEnabled(false);
        // Starts disabled. The selection handler enables it for any non-empty selection and
        // switches its label between match and fix-match.
        CustomerAction acMatch = new CustomerAction(Loc.translate("cus.ac.match"),
                                                BG_TImageIcon.LoadImageFor("Link_to_cloud_button"), Loc.translate("cus.actt.match"), sAcMatch);
        acMatch.setEnabled(false);
        registerAction(sAcMatch, acMatch);
        
        // The import actions do not depend on the selection, so they are enabled from the start.
        CustomerAction acImportCloudCustomer = new CustomerAction(Loc.translate("cus.ac.import"),
                BG_TImageIcon.LoadImageFor("Import_from_cloud_button"), Loc.translate("cus.actt.import"), sAcImportCloudCustomer);
        registerAction(sAcImportCloudCustomer, acImportCloudCustomer);
        acImportCloudCustomer.setEnabled(true);
        
        // This and the next two cloud actions start disabled and are enabled only when exactly one
        // selected customer already has a cloud id. A null tooltip leaves SHORT_DESCRIPTION unset.
        CustomerAction acGetLatestRevisionFromEskoCloud = new CustomerAction(Loc.translate("cus.ac.getlatestrevision"), null, null, sAcGetLatestRevisionFromEskoCloud);
        acGetLatestRevisionFromEskoCloud.setEnabled(false);
        registerAction(sAcGetLatestRevisionFromEskoCloud, acGetLatestRevisionFromEskoCloud);
        
        CustomerAction acSubmitToEskoCloud = new CustomerAction(Loc.translate("cus.ac.submit"), null, null, sAcSubmitToEskoCloud);
        acSubmitToEskoCloud.setEnabled(false);
        registerAction(sAcSubmitToEskoCloud, acSubmitToEskoCloud);
        
        CustomerAction acShowOnEskoCloud = new CustomerAction(Loc.translate("cus.ac.showoneskocloud"), null,Loc.translate("cus.actt.showoneskocloud"), sAcShowOnEskoCloud);
        acShowOnEskoCloud.setEnabled(false);
        registerAction(sAcShowOnEskoCloud, acShowOnEskoCloud);
        
        registerAction(sAcColumns, new CustomerAction(Loc.translate("cus.ac.cols"), null, Loc.translate("cus.actt.cols"), sAcColumns));
        
        // Refresh uses the literal "refresh" rather than a constant, so the same literal must
        // match in actionPerformed and in the key bindings of getToolMenus.
        CustomerAction acRefresh = new CustomerAction(Loc.translate("p.m.REFRESH"), null,
                Loc.translate("p.tt.REFRESH"), "refresh");
        acRefresh.putValue(AbstractAction.ACCELERATOR_KEY, BG_TSwingUtilities.getRefreshKeyStroke());
        registerAction("refresh", acRefresh);
        
        CustomerAction acImportAllCloudCustomers = new CustomerAction(Loc.translate("cus.ac.importAll"), null,
                Loc.translate("cus.actt.importAll"), sAcImportAllCloudCustomers);
        registerAction(sAcImportAllCloudCustomers, acImportAllCloudCustomers);
        acImportAllCloudCustomers.setEnabled(true);
        
        CustomerAction acUploadAllCustomers = new CustomerAction(Loc.translate("cus.ac.uploadAll"), null,
                Loc.translate("cus.actt.uploadAll"), sAcUploadAllCustomers);
        registerAction(sAcUploadAllCustomers, acUploadAllCustomers);
        acUploadAllCustomers.setEnabled(true);
    }

    //===========================================================================
    // Interface PL_IPlugin implementation
    //===========================================================================

    /**
     * Refresh the table when the frame gets shown.
     */
	@Override
	public void show()
    {
        // Reloads the rows each time the host shows the frame. iTable exists only after getPanel
        // has run.
        iTable.refresh();
    }

    /**
     * Does nothing.
     */
	@Override
	public void hide()
    {
    }

    /**
     * Free the panel, detach the table listeners and release the table.
     */
	@Override
	public void destroy()
    {
    	// Frees the panel first, then detaches both listeners and frees the table. Nulling iTable
    	// lets SetUserPreferences skip its work afterwards.
    	BGFree();
        if (iTable != null)
        {
        	if (iDoubleClickHandler != null)
                iTable.removeMouseListener(iDoubleClickHandler);
            
        	if (iListSelectionHandler != null)
                iTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
            iTable.BGFree();
        }
        iListSelectionHandler = null;
        iTable = null;
    }

    /**
     * @return JPanel: a JPanel with the list in it.
     */
	@Override
	public JPanel getPanel()
    {
        // Built once. Later calls return the same panel, so createPanel never registers its
        // listeners twice.
        if (iPanel == null)
        {
            iPanel = createPanel();
        }
        return iPanel;
    }

    /**
     * @return boolean: false.
     */
	@Override
	public boolean usePanelBorder()
    {
        return false;
    }

	@Override
    public boolean useNativeToolbar() {
	    return true;
	}

	
	@Override
	public boolean useStatusBar() {        
        return true;
	}
	
	@Override
	public Object GetUserPreferences() {
		  // Wraps the table preferences under "TablePreferences" in a Hashtable, which is the
		  // exact type SetUserPreferences checks for, so the object round-trips.
		  Map ret = new Hashtable();
	      ret.put("TablePreferences", iTable.getPreferences());
	      return ret;
	}
	
	@Override
	public void SetUserPreferences(Object prefs) {

		// Only a Hashtable is accepted, so any other map type or null is ignored. The table
		// preferences are applied only once the table exists.
		if (prefs instanceof Hashtable)
        {
            Map map  = (Map)prefs;
            if (iTable != null)
            {
                Object tprefs = map.get("TablePreferences");
                iTable.setPreferences(tprefs);
            }
        }
	}
	

	@Override
	public void BGFree()
	{
		try
		{
			// Exceptions from freeing are printed and swallowed, so destroy still goes on to
			// detach listeners and free the table.
			BG_TFree.BGFree(iPanel);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}						
	}
	//============================================================================================
    // LISTENER SEGMENT 
    //============================================================================================

	private class FilterChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent inEvent)
		{
			// Last step of the search path (scope bar, PredicateChangeHandler, debouncer, here):
			// the query builder turns the debouncer's predicate into a database filter set, which
			// the table then applies.
			DB_TFilterSet fs = null;
			BG_IPredicate iPredicate = (BG_IPredicate) inEvent.getNewValue();
			fs = iQueryBuilder.createFilterSet(iPredicate);
			iTable.filterSelected(fs);			
		}
		
	}
	
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent theEvent)
		{
			// Hands each scope bar predicate to the debouncer instead of filtering directly. The
			// table is filtered only when the debouncer fires its own "predicate" event to
			// FilterChangeHandler.
			iPredicateDebouncer.setPredicate((BG_IPredicate) theEvent.getNewValue());	
		}
		
	}
	
	

    /**
     * An extended action. We use this to have identifiable actions linked to
     * native menu-items or toolbar items.<br> The action command is also
     * copied in order to have a reliable String representing this action.
     *
     */
    private class CustomerAction extends AbstractAction
    {
        /**
         * A null tooltip or icon leaves that key unset. The action command is always stored, so
         * events carry the registered key that actionPerformed dispatches on.
         */
        public CustomerAction(String inText, Icon inIcon, String inToolTip, String inActionCommand)
        {
            super(inText);
            if (inToolTip != null)
                putValue(SHORT_DESCRIPTION, inToolTip);
            if (inIcon != null)
                putValue(SMALL_ICON, inIcon);
            putValue(ACTION_COMMAND_KEY, inActionCommand);
        }

		@Override
        public void actionPerformed(ActionEvent inEvent)
        {
            // Dispatches on the command string. A command that matches no branch does nothing.
            String aString = inEvent.getActionCommand();
            if (aString.equals(sAcProp))
            {
                performActionProp();
            }
            else if (aString.equals(sAcAdd))
            {
                performActionAdd();
            }
            else if (aString.equals(sAcRem))
            {
                performActionRem();
            }
            else if (aString.equals(sAcMatch))
            {
            	performActionMatch();
            }
            else if (aString.equals(sAcGetLatestRevisionFromEskoCloud))
            {
            	performActionGetLatestRevision();
            }
            else if (aString.equals(sAcSubmitToEskoCloud))
            {
            	performActionSubmit();
            }
            else if (aString.equals(sAcImportCloudCustomer))
            {
            	performActionImportCloudCustomer();
            }
            else if (aString.equals(sAcShowOnEskoCloud))
            {
            	performActionShowOnEskoCloud();
            }
            else if (aString.equals(sAcImportAllCloudCustomers))
            {
            	performActionImportAllCloudCustomers();
            }
            else if (aString.equals(sAcUploadAllCustomers))
            {
            	performActionUploadAllCustomers();
            }
            else if (aString.equals(sAcColumns))
            {
            	performActionCols();
            }
            else if (aString.equals("refresh"))
            {
            	iTable.refresh();
            }
        }
    }

    /**
     * A DoubleClick on the table
     * starts the performActionProp() call.
     *
     */
    private class DoubleClickHandler extends MouseAdapter
    {
		@Override
        public void mouseClicked(MouseEvent inEvent)
        {
            // Reacts only to the left button with a click count of exactly 2. A triple click
            // reaches count 3 and opens the dialog only once.
            if (inEvent.getButton() == MouseEvent.BUTTON1 && inEvent.getClickCount() == 2)
            	CU_TFrame.this.performActionProp();
        }
    }

    /**
     * Updates the action states and the status message
     * when the selection changes in the table.
     * 
     */
    private class ListSelectionHandler implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent inEvent)
        {
            // Action states are recomputed only after the selection settles. updateStatus below
            // runs on every event, including adjusting ones, so the count follows a drag.
            if (!inEvent.getValueIsAdjusting())
            {
                int[] selRows = iTable.getSelectedRows();
                J_TCustomerWrapper selCustomer = null;
                // The customer is fetched only for a single-row selection. With two rows selected,
                // delete and match are enabled, open is disabled, the match label resets, and the
                // three cloud actions are disabled.
                if (selRows.length == 1)
                	selCustomer = iTable.GetSelectedCustomer();
                getAction(sAcRem).setEnabled(selRows.length > 0);
                getAction(sAcMatch).setEnabled(selRows.length > 0);
                // A selected customer with a cloud id shows the fix-match label. Because the menu
                // items are bound to this action, the new name appears in the popup and in the
                // File menu.
                if (selCustomer != null)
                	getAction(sAcMatch).putValue(AbstractAction.NAME,selCustomer.getCloudId() != null ? Loc.translate("cus.ac.fixmatch") : Loc.translate("cus.ac.match"));
                else
                	getAction(sAcMatch).putValue(AbstractAction.NAME,Loc.translate("cus.ac.match"));
                getAction(sAcProp).setEnabled(selRows.length == 1);
                getAction(sAcGetLatestRevisionFromEskoCloud).setEnabled(selCustomer != null && selCustomer.getCloudId() != null);
                getAction(sAcSubmitToEskoCloud).setEnabled(selCustomer != null && selCustomer.getCloudId() != null);
                getAction(sAcShowOnEskoCloud).setEnabled(selCustomer != null && selCustomer.getCloudId() != null);
            }
            updateStatus();
        }
    }
    
    /**
     * After changes made to the table, update the
     * status bar accordingly. 
     * 
     */
    private class TableModelHandler implements TableModelListener
    {
		@Override
        public void tableChanged(TableModelEvent inEvent)
        {
            // Any model change, such as loaded, inserted or removed rows, recomputes the counts in
            // the status bar.
            updateStatus();
        }
    }
    
    /**
     * Toggles the busy state according to the query state codes
     * reported by the table model.
     */
    private class ScrollPageHandler implements PropertyChangeListener 
    {

		@Override
		public void propertyChange(PropertyChangeEvent theEvent) 
		{
			// Only "QUERY" events with the listed codes change the busy state. Every other code
			// leaves it as it is.
			if("QUERY".equals(theEvent.getPropertyName()))
			{
				switch ((Integer)theEvent.getNewValue()) 
				{
					case -10:
					case -9:
					case -6:
						CU_TFrame.this.setBusy(false);
						break;
	
					case -7:
					case -3:
						CU_TFrame.this.setBusy(true);
						break;
	
					default:
						break;
				}
			}
			
		}
    	
    }
    
    /**
     * One-shot listener attached to the model after an add or an import. On the next "QUERY" event
     * with code -3 (the same code ScrollPageHandler uses to turn busy on), it removes itself so
     * later queries leave the selection alone, selects the row with the stored unique id, and
     * focuses the table.
     */
    private class SelectAfterRefreshHandler implements PropertyChangeListener
    {
        private String mUniqueId;
        
        public SelectAfterRefreshHandler(String inUniqueID)
        {
            mUniqueId = inUniqueID;
        }

		@Override
		public void propertyChange(PropertyChangeEvent inEvent) 
		{
            if ("QUERY".equals(inEvent.getPropertyName()) && ((Integer)inEvent.getNewValue()).intValue() == -3)
            {
                ((BG_TTableModel) iTable.getModel()).removePropertyChangeListener(this);
                BG_TScrollableTableUtilities.selectRowForUniqueID(iTable, mUniqueId);
                iTable.requestFocusInWindow();
            }
			
		}
    	
    }

    //============================================================================================
    // ASSISTANT METHOD SEGMENT 
    //============================================================================================

    /**
     * Show the customer count, or the selected customer count,
     * in the status bar.
     * 
     */
    private void updateStatus()
    {
        // With no selection, 1 row gives the singular text and any other count, including 0, gives
        // the plural text with the count. With 3 of 40 rows selected, the text is built from 3 and
        // 40.
        if (iTable.getSelectedRowCount() == 0)
        {
            if (iTable.getModel().getRowCount() == 1)
            {
                setStatus(Loc.translate("customer.status.onecustomer"));
            }
            else
            {
                setStatus(Loc.translate("customer.status.multiplecustomers", iTable.getModel().getRowCount()));
            }
        }
        else
        {
            setStatus(Loc.translate("customer.status.selectedcustomers", iTable.getSelectedRowCount(), iTable.getModel().getRowCount()));
        }
    }

    /**
     * Registering a second action under the same key replaces the first one.
     */
    private void registerAction(String inType, Action inAction)
    {
        iActions.put(inType, inAction);
    }

    /**
     * Retrieve a stored action for the given String.
     *
     * @param inType String, for example sAcAdd.
     * @return Action, for example a CustomerAction object.
     */
    private Action getAction(String inType)
    {
        // A registered key returns its action. "viewsearchcriteria" is served by the scope bar's
        // toggle action and so needs createPanel to have run. Any other unknown key returns null.
        Action ok = null;
        if (iActions.containsKey(inType))
        {
            ok = iActions.get(inType);
        }
        else if (inType.equals("viewsearchcriteria")) {
        	return iScopeBar.getToggleSearchCriteriaAction();
        }
        return ok;
    }

    //============================================================================================
    // ACTION CALL SEGMENT
    //  each method will be called by a CustomerAction object.
    //============================================================================================

    private void performActionAdd()
    {
        // The busy indicator goes on before the dialog and off in finally, so an exception from
        // the dialog still clears it.
        BGUtilities.setGlobalBusyOn(iPanel);
        try
        {
            J_TCustomerWrapper customer = CU_TNewCustDlg.createCustomer(BGUtilities.WindowForComponent(iPanel));
            if (customer != null)
            {
                // Selecting the new customer is deferred: its id goes to
                // SelectAfterRefreshHandler, which selects the row once the model reports code -3.
                // A null result from the dialog attaches nothing.
                String uniqueID = customer.getId();
                BG_TTableModel model = (BG_TTableModel) iTable.getModel();
                model.addPropertyChangeListener(new SelectAfterRefreshHandler(uniqueID));
            }
        }
        finally
        {
            BGUtilities.setGlobalBusyOff(iPanel);
        }
    }

    private void performActionCols()
    {
        if (iTable != null)
        {
            // Guarded because the table exists only after getPanel has run.
            iTable.ShowColumnSelectionDialog();
        }
    }

    private void performActionProp()
    {
        BGUtilities.setGlobalBusyOn(iPanel);
        try
        {
            Window wnd = BGUtilities.WindowForComponent(iPanel);
            
            J_TCustomerWrapper customer = iTable.GetSelectedCustomer();
            if (customer != null)
            {
            	// After the dialog, only the selected row is reported as updated, so the table
            	// redraws that row from its model.
            	CU_TNewCustDlg.modifyCustomer(wnd, customer);                
            	// Refresh row
        		int rowNr = iTable.getSelectedRow();
        		((AbstractTableModel) iTable.getModel()).fireTableRowsUpdated(rowNr, rowNr);    
            }
        }
        finally
        {
            BGUtilities.setGlobalBusyOff(iPanel);
        }
    }
    
	private void performActionMatch() {
		Window wnd = BGUtilities.WindowForComponent(iPanel);
		// Several ids can be passed at once to the match dialog. A null or empty list skips the
		// dialog.
		List<String> selCustomerIds = iTable.getSelectedCustomerIds();
		if (selCustomerIds != null && !selCustomerIds.isEmpty())
			CU_TMatchMultipleDialog.matchAll(wnd, selCustomerIds);
	}
	
	private void performActionGetLatestRevision() {
		J_TCustomerWrapper customer = iTable.GetSelectedCustomer();
		if (customer != null) {
			try {
				// Passes the local id, not the cloud id, together with the current user's string.
				// A failure is printed and shown with the customer's name so the user can see
				// which customer failed.
				getCloudProxy().ImportCustomerFromCloud(customer.getId(), UserInfo.Who().toString2());
			} catch (Exception e) {
				e.printStackTrace();
				Msg.err(getPanel(),Loc.translate("cus.error.getlatestrevisionfailed", customer.getName()),e.getLocalizedMessage());
			}
		}
	}
	
	private void performActionSubmit() {
		J_TCustomerWrapper customer = iTable.GetSelectedCustomer();
		if (customer != null) {
			try {				
				// Follows the same pattern as fetching the latest revision, with the third
				// argument passed as true.
				getCloudProxy().UploadCustomer2Cloud(customer.getId(), UserInfo.Who().toString2(), true);
			} catch (Exception e) {
				e.printStackTrace();
				Msg.err(getPanel(),Loc.translate("cus.error.submitcustomerfailed", customer.getName()),e.getLocalizedMessage());
			}
		}
	}
	
	private void performActionImportCloudCustomer() {
		// Uses the same deferred selection as performActionAdd, but without turning on the busy
		// indicator.
		J_TCustomerWrapper customer = CU_TImportDialog.importCustomer(BGUtilities.WindowForComponent(iPanel));
		if (customer != null) {
			String uniqueID = customer.getId();
			BG_TTableModel model = (BG_TTableModel) iTable.getModel();
			model.addPropertyChangeListener(new SelectAfterRefreshHandler(uniqueID));
		}
	}
	
	private void performActionImportAllCloudCustomers() {
		try {
			// Asks for confirmation first, and any answer other than 0 stops here. Failures,
			// including a failed proxy lookup, are only printed and no message is shown.
			int answer = Msg.yesc(getPanel(), Loc.translate("cus.message.importall"), Loc.translate("cus.info.importall"),Loc.translate("cus.button.importall"));
			if (answer != 0)
				return;
			getCloudProxy().QuickStartCloud2LocalCustomers(UserInfo.Who().toString2());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void performActionUploadAllCustomers() {
		try {
			// The same confirm-then-call pattern as importing all customers, calling the
			// local-to-cloud method instead.
			int answer = Msg.yesc(getPanel(), Loc.translate("cus.message.uploadall"), Loc.translate("cus.info.uploadall"),Loc.translate("cus.button.uploadall"));
			if (answer != 0)
				return;
			getCloudProxy().QuickStartLocal2CloudCustomers(UserInfo.Who().toString2());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private void performActionShowOnEskoCloud() {
		J_TCustomerWrapper customer = iTable.GetSelectedCustomer();
		if (customer != null) {
			try {
				// Uses the cloud id. The action is enabled only when that id is non-null, so the
				// URI points at a linked cloud record; the result is passed to OpenURL as a
				// string.
				final String id = customer.getCloudId();		        
				BGUtilities.OpenURL(getCloudProxy().getSAUri("customers", id).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    private void performActionRem()
    {
        BGUtilities.setGlobalBusyOn(iPanel);
        try
        {
            // An empty selection only beeps. A single id is shown in the question, while several
            // ids get a generic question. All ids go to a single DeleteCustomer call, and only
            // when the answer equals Msg.YES.
            List<String> selCustomerIds = iTable.getSelectedCustomerIds();
            if (!selCustomerIds.isEmpty())
            {
                String title;
                String question;
                if (selCustomerIds.size() == 1)
                    question = Loc.translate("cus.msg.CUSTOMER_DELETE_CONFIRM",selCustomerIds.get(0));
                else
                    question = Loc.translate("cus.msg.CUSTOMERS_DELETE_CONFIRM");
                title = Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE");

                if (Msg.yesc(iPanel, question, title, Loc.translate("applications.caption.DELETE")) == Msg.YES)
                    iProxyProvider.GetJobProxy().DeleteCustomer(selCustomerIds);
            }
            else
                Toolkit.getDefaultToolkit().beep();
        }
        catch (Exception ex)
        {
            // Any failure, including one inside DeleteCustomer, is printed and shown in an error
            // dialog. The busy indicator is still cleared in finally.
            ex.printStackTrace();
            Msg.err(iPanel, Loc.translate("cus.msg.COULD_NOT_DELETE_CUSTOMERS"), ex.getLocalizedMessage());
        }
        finally
        {
            BGUtilities.setGlobalBusyOff(iPanel);
        }
    }

    //============================================================================================
    // GUI BUILD METHOD SEGMENT 
    //============================================================================================

    private PL_TScopeBar createScopeBar(BG_TSearchField inSearchField) 
    {
        // Copies the customer filter templates into the array form the predicate editor takes.
        BG_TTemplate[] templates;
        List<BG_TTemplate> templateList = CU_TFilter.getTemplates();
        templates = new BG_TTemplate[templateList.size()];
        templateList.toArray(templates);

        BG_TPredicateEditor predicateEditor;
        predicateEditor = new BG_TPredicateEditor();
        predicateEditor.setTemplates(templates);

        // Parallel arrays in which index i pairs a field key with its label, for example index 2
        // pairs "address" with "cus.col.address". They must keep the same length and order.
        String[] fields = new String[] { J_IIF.sCusCols[0], J_IIF.sCusCols[1], "address","contacts"};
        String[] names = new String[] { Loc.translate("cus.col.id"), Loc.translate("cus.col.nam"),Loc.translate("cus.col.address"), Loc.translate("cus.col.contacts")};
        BG_TScopeEditor scopeEditor = new BG_TScopeEditor(fields, names);
        scopeEditor.setSearchField(inSearchField);

        
        // The default predicate is an AND over a single comparison on the third customer column,
        // using the default string rule.
        BG_IPredicate[] preds = new BG_IPredicate[1];
        preds[0] = new BG_TComparisonPredicate(J_IIF.sCusCols[2], BG_IRule.createDefaultRule(BG_TStringRule.class));
        BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, preds);

        PL_TScopeBar searchBar = new PL_TScopeBar();
        searchBar.setScopeEditor(scopeEditor);
        searchBar.setSearchField(inSearchField);
        searchBar.setPredicateEditor(predicateEditor);
        searchBar.setDefaultPredicate(defaultPredicate);
    	// This listener starts the search path that ends in FilterChangeHandler.
    	searchBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
    	
        return searchBar;
    }

    /**
     * Create the panel, the popup menu, the scroll pane and the
     * customer table.
     *
     * @return JPanel: the panel with the scrolled table in it.
     */
    private JPanel createPanel()
    {
    	// The search field must exist before the scope bar, because createScopeBar gives it to
    	// both the scope editor and the bar. The bar starts hidden, is shown through the
    	// "viewsearchcriteria" toggle, and is wrapped by the search handler that getSearchHandler
    	// returns.
    	iSearchField = new BG_TSearchField();
    	iScopeBar = createScopeBar(iSearchField);
    	iScopeBar.setVisible(false);
    	iSearchHandler = new PL_TSearchHandler(iScopeBar);    	

    	// The query builder and the debouncer are created before any predicate can arrive, since
    	// both handlers use them directly.
    	iQueryBuilder = CU_TFilter.getQueryBuilder();    	
        iPredicateDebouncer = new BG_TPredicateDebouncer();
    	iPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

    	
    	// Each item is bound to a shared action. setIcon(null) removes the icon from this menu
    	// item only, while the action keeps its icon for the toolbar.
    	JMenuItem mOpen = new JMenuItem(getAction(sAcProp));
    	mOpen.setIcon(null);
    	JMenuItem mNew = new JMenuItem(getAction(sAcAdd));
    	mNew.setIcon(null);
    	JMenuItem mImport = new JMenuItem(getAction(sAcImportCloudCustomer));
        mImport.setIcon(null);
    	JMenuItem mDelete = new JMenuItem(getAction(sAcRem));
    	mDelete.setIcon(null);
    	JMenuItem mMatch = new JMenuItem(getAction(sAcMatch));
    	mMatch.setIcon(null);
    	JMenuItem mShowOnCloud = new JMenuItem(getAction(sAcShowOnEskoCloud));
    	mShowOnCloud.setIcon(null);
    	JMenuItem mGetLatestRevision = new JMenuItem(getAction(sAcGetLatestRevisionFromEskoCloud));
    	mGetLatestRevision.setIcon(null);
    	JMenuItem mUpload = new JMenuItem(getAction(sAcSubmitToEskoCloud));
    	mUpload.setIcon(null);
    	JMenuItem mImportAll = new JMenuItem(getAction(sAcImportAllCloudCustomers));
    	mImportAll.setIcon(null);
    	JMenuItem mUploadAll = new JMenuItem(getAction(sAcUploadAllCustomers));
    	mUploadAll.setIcon(null);
    	
    	JPopupMenu popupMenu = new JPopupMenu();
    	popupMenu.add(mOpen);
    	popupMenu.addSeparator();
    	popupMenu.add(mNew);
    	popupMenu.add(mDelete);
        // The cloud entries appear only when the "aecloudenable" flag is set. The show-on-cloud
        // entry also needs the system property checked here to equal "1". Open, new and delete are
        // always present.
        if (BG_TPerm.FlexInfo("aecloudenable")) {
            popupMenu.addSeparator();
            popupMenu.add(mMatch);
            popupMenu.addSeparator();
            popupMenu.add(mGetLatestRevision);
            popupMenu.add(mUpload);
            if ("1".equals(System.getProperty("pilot.showoneskocloud")))
                popupMenu.add(mShowOnCloud);
            popupMenu.addSeparator();
            popupMenu.add(mImport);
            popupMenu.add(mImportAll);
            popupMenu.add(mUploadAll);

        } 
      
        // The handlers are created here, kept in fields for destroy, and attached only after the
        // panel is assembled.
        iDoubleClickHandler = new DoubleClickHandler();
        iListSelectionHandler = new ListSelectionHandler();

        // The table is built against the host given by the proxy provider. setComponentPopupMenu
        // lets Swing show the popup on the platform's popup trigger.
        iTable = new CU_TTable(iProxyProvider.GetHost());
        iTable.setComponentPopupMenu(popupMenu);

        // Assumes the CU_TTable model is a BG_TTableModel. The two listeners keep the status bar
        // and the busy state current.
        BG_TTableModel tableModel = (BG_TTableModel)iTable.getModel();
        tableModel.addTableModelListener(new TableModelHandler());
        tableModel.addPropertyChangeListener(new ScrollPageHandler());
        
        BG_TScrollPane scrollPane = new BG_TScrollPane(iTable);
        scrollPane.setBackground(iTable.getBackground());
        scrollPane.getViewport().setBackground(iTable.getBackground());
        scrollPane.setBorder(BorderFactory.createEmptyBorder());


        JPanel ok = new JPanel(new BorderLayout());
        ok.add(iScopeBar, BorderLayout.NORTH);
        ok.add(scrollPane, BorderLayout.CENTER);

        iTable.addMouseListener(iDoubleClickHandler);
        iTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);

        // Sets the initial status text before any model event arrives.
        updateStatus();

        return ok;
    }
    //===========================================================================
    // Interface PL_IPlugin implementation
    //===========================================================================
	@Override
	public JMenu[] getToolMenus() {
	    //
        // Prepare the file menu
        //
        JMenu mFile = new JMenu(Loc.translate("cus.m.file"));
        
        // JMenu.add(Action) returns the item it creates, which is then stripped of its icon. The
        // open item is not stripped because its action has no icon.
        JMenuItem acAdd = mFile.add(getAction(sAcAdd));

        acAdd.setIcon(null);

        
        JMenuItem acProp = mFile.add(getAction(sAcProp));
        mFile.addSeparator();

        
        JMenuItem acRem = mFile.add(getAction(sAcRem));
        acRem.setIcon(null);

        // Binds the alternate delete keystroke, if there is one, to the shared delete action in
        // the File menu's focused-window map, so a second key deletes while that window has focus.
        KeyStroke pilotKS = BG_TSwingUtilities.getAlternateDeleteKeyStroke();
        if (pilotKS != null)
        {
        	mFile.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(pilotKS, sAcRem);
        	mFile.getActionMap().put(sAcRem, getAction(sAcRem));
        }
        
        mFile.addSeparator();
        // Both cloud blocks test the same flag, so with it off the File menu has no cloud entries.
        if (BG_TPerm.FlexInfo("aecloudenable")) {
            JMenuItem acMatch = mFile.add(getAction(sAcMatch));
            acMatch.setIcon(null);
            mFile.addSeparator();

        } 
     
        if (BG_TPerm.FlexInfo("aecloudenable")) {
            JMenuItem acImportCloudCustomer = mFile.add(getAction(sAcImportCloudCustomer));
            acImportCloudCustomer.setIcon(null);
            JMenuItem acImportAllCloudCustomers = mFile.add(getAction(sAcImportAllCloudCustomers));
            acImportAllCloudCustomers.setIcon(null);
            JMenuItem acUploadAll = mFile.add(getAction(sAcUploadAllCustomers));
            acUploadAll.setIcon(null);

        } 
		
		JMenu mView = new JMenu(Loc.translate("cus.m.view"));
		JMenuItem acColumns = mView.add(getAction(sAcColumns));
		acColumns.setIcon(null);
		mView.addSeparator();
		// This action comes from the scope bar, so getToolMenus needs getPanel to have run first.
		mView.add(getAction("viewsearchcriteria"));
		mView.addSeparator();
		mView.add(getAction("refresh"));
		// Binds the alternate refresh keystroke the same way as the alternate delete key, under
		// the "refresh" key.
		KeyStroke pilotRefreshKS = BG_TSwingUtilities.getAlternateRefreshKeyStroke();
        if (pilotRefreshKS != null)
        {
        	mView.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(pilotRefreshKS, "refresh");
        	mView.getActionMap().put("refresh", getAction("refresh"));
        }

		return new JMenu[]{mFile, mView};
	}
	
	@Override
	public Object[] getToolbarItems() {
		// The list is built and cached once, so the cloud flag is read only on the first call.
		// iSearchField is set in createPanel, so getPanel must already have run.
		if (iToolbarItems == null) {
			List<Object> elements = new ArrayList<Object>();
			elements.add(new BG_TActionAdapter(getAction(sAcAdd),Loc.translate("customer.tbi.NEW_CUSTOMER")));
			if (BG_TPerm.FlexInfo("aecloudenable"))
				elements.add(new BG_TActionAdapter(getAction(sAcImportCloudCustomer),Loc.translate("customer.tbi.IMPORT_CUSTOMER")));
			elements.add(null);
			if (BG_TPerm.FlexInfo("aecloudenable"))
				elements.add(new BG_TActionAdapter(getAction(sAcMatch),Loc.translate("customer.tbi.LINK_CUSTOMER")));
			elements.add(getAction(sAcRem));
			elements.add(Box.createHorizontalGlue());
			elements.add(iSearchField);
			iToolbarItems = new Object[elements.size()];
			elements.toArray(iToolbarItems);
		}
		return iToolbarItems;
	}
	
	@Override
	public Action GetActionForMenuItem(String inOperation) {
		// "find" and "search" are served by the scope bar. Every other operation goes through
		// getAction, which returns null for an unknown key.
		if("find".equals(inOperation))
        {
		    return iScopeBar.getFindAction();
        }
        else if("search".equals(inOperation))
        {
        	return iScopeBar.getSearchAction();
        }
		return getAction(inOperation);
		
	}
	
	@Override
	public PL_ISearchHandler getSearchHandler() {
		// Set in createPanel, so this returns null before the panel is built.
		return iSearchHandler;
	}
	
	private CM_TProxy getCloudProxy() throws Exception {
		// Looks the proxy up by class on every call. The lookup may throw, which is why each cloud
		// action wraps its call in a try block.
		return iProxyProvider.getResource(CM_TProxy.class);
	}
	
}
