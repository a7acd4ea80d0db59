package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.auth.clt.A_IIF;
import com.dorviza.server.auth.clt.A_TRole;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * A dialog used to select roles.
 */
public class PL_TRolesSelectionDialog extends BG_TSelectionDialog
{
    static
    {
        // Runs once, when the class loads, so the "accounts" keys resolve before any instance
        // calls Loc.translate.
        Loc.addDatabase("accounts") ;  // Add the necessary translations.
    }

    /**
     * Create a dialog to select one or more roles.
     *
     * @param window
     *            The parent window of this dialog.
     */
    public PL_TRolesSelectionDialog(Window window)
    {
        super(window) ;

        // Modal, so the caller's setVisible(true) blocks until the dialog closes, and
        // getSelectedRoles() can be read straight after.
        setModal(true) ;

        // Set the title text.
        setTitle(Loc.translate("accounts.title.selectroles")) ;

        // Set the message text.
        setMessage(Loc.translate("accounts.message.selectmultipleroles")) ;

        mPredicateDebouncer = new BG_TPredicateDebouncer() ;

        mTable = new PL_TRolesTable() ;

        // Hide every column first and then add back only the name column, so this dialog shows
        // names alone even if the table created other columns.
        BG_TColumnUtilities.hideAllColumns(mTable) ;
        mTable.getColumnModel().addColumn(mTable.getColumnSelector().getTableColumn(PL_TRolesTable.COLUMN_NAME)) ;
        // Selecting the name header makes it the sort column for the first fetch.
        mTable.selectColumnHeader(PL_TRolesTable.COLUMN_NAME) ;

        // Setup the scroll model.
        ((BG_TScrollTableModel<A_TRole>)mTable.getModel()).addScrollPageListener(new ScrollPageHandler()) ;
        // The scroll listener is registered before this first refresh so the throbber covers the
        // initial fetch as well.
        mTable.refresh() ;

        // Initialize the role predicate editor.
        String[] columns = { A_IIF.sAERolesCols[3] } ;  // Get the columns to use on the predicate editor for roles.
        // The same column list is passed for both arguments.
        BG_TScopeEditor scopeEditor = new BG_TScopeEditor(columns, columns) ;
        scopeEditor.setSearchField(getSearchField()) ;  // Set the scope editor search field.

        // Set the role selection table.
        setSelectionComponent(new BG_TScrollPane(mTable)) ;

        // Activate the scope editor and the action buttons.
        getSearchField().setVisible(true) ;
        getYesButton().setVisible(true) ;
        getCancelButton().setVisible(true) ;

        // Update the dialog size.
        pack() ;

        // Taken after pack(), so the dialog can never be shrunk below its packed size.
        setMinimumSize(getPreferredSize()) ;

        // A null reference component centres the dialog on the screen.
        setLocationRelativeTo(null) ;

        // Add a double-click handler.
        mTable.addMouseListener(new DoubleClickHandler()) ;

        // Listen for predicate changes made in the scope editor.
        scopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler()) ;

        // Listen for filter changes.
        mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler()) ;
    }

    /**
     * Get the selected roles.
     *
     * @return The selected roles.
     */
    public List<A_TRole> getSelectedRoles()
    {
        return mTable.getSelectedRoles() ;
    }

    /**
     * The <code>ScrollPageHandler</code> object is responsible for handling events fired by a role table scroll model.
     * These events are fired whenever a new set of role remotes is fetched.
     */
    private class ScrollPageHandler implements BG_IScrollPageListener<A_TRole>
    {
        /**
         * Paired with scrollPageFetched. The throbber stays visible from the start of a page
         * request until that page arrives.
         */
        @Override
        public void scrollPageFetching(BG_TScrollPageEvent<A_TRole> event)
        {
            // Show the throbber.
            getThrobber().setVisible(true) ;
        }

        @Override
        public void scrollPageFetched(BG_TScrollPageEvent<A_TRole> event)
        {
            // Hide the throbber.
            getThrobber().setVisible(false) ;
        }
    }

    /**
     * The <code>PredicateChangeHandler</code> object is responsible for listening to predicate changes so it can set the
     * predicate on the debouncer.
     */
    private class PredicateChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // The editor's predicate goes to the debouncer, not the table. Only the debouncer's
            // own "predicate" change triggers a refresh.
            mPredicateDebouncer.setPredicate((BG_IPredicate)event.getNewValue()) ;
        }
    }

    /**
     * The <code>FilterChangeHandler</code> class is responsible for handling changes in the predicate scope or search
     * text. When the filter is changed, a new page is retrieved from the server.
     */
    private class FilterChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // Set the new filter predicate.
            BG_IPredicate predicate = (BG_IPredicate)event.getNewValue() ;
            // Store the predicate before refreshing, because the data provider reads it when the
            // next page is fetched.
            mTable.setPredicate(predicate) ;

            // Refresh the table.
            mTable.refresh() ;
        }
    }

    /**
     * The <code>DoubleClickHandler</code> object is responsible for handling double-clicks on the role table. When
     * double-clicking, the dialog is automatically closed.
     */
    private class DoubleClickHandler extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // Only a left-button double-click confirms, and only while the Yes button is enabled.
            // A double-click therefore cannot accept a state that Yes would refuse.
            if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && getYesButton().isEnabled())
            {
                yes() ;
            }
        }
    }

    /** The table used to display the roles. */
    private PL_TRolesTable mTable ;

    /** The predicate debouncer. */
    private BG_TPredicateDebouncer mPredicateDebouncer ;
}
