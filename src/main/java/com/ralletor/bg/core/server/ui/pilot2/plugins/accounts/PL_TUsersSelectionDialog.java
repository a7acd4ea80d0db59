/*
 * Shows a modal dialog for picking users from a paged users table showing two columns. Text typed
 * in the search field is turned into a predicate by a scope editor over three user columns; the
 * predicate passes through a debouncer, and only the debounced value filters and refreshes the
 * table. A throbber is shown while a page is being fetched, and a double click on a row acts like
 * the Yes button. getSelectedUsers returns the table's selection once the dialog has closed.
 */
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
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * A dialog for selecting users.
 */
public class PL_TUsersSelectionDialog extends BG_TSelectionDialog
{
	static
	{
		Loc.addDatabase("accounts");
	}

	private PL_TUsersTable mTable;
	private BG_TPredicateDebouncer mPredicateDebouncer;
	
	@SuppressWarnings("unchecked")
	public PL_TUsersSelectionDialog(Window owner)
	{
		super(owner);
		setModal(true);
		setTitle(Loc.translate("accounts.title.selectusers"));
		setMessage(Loc.translate("accounts.message.selectmultipleusers"));
		
		mPredicateDebouncer = new BG_TPredicateDebouncer();
		mTable = new PL_TUsersTable();
		
		// All columns are hidden first so that exactly the two columns added next are shown.
		BG_TColumnUtilities.hideAllColumns(mTable);
		
		mTable.getColumnModel().addColumn(mTable.getColumnSelector().getTableColumn(0));
		mTable.getColumnModel().addColumn(mTable.getColumnSelector().getTableColumn(1));
		
		mTable.selectColumnHeader(0);
		
		((BG_TScrollTableModel<A_TUser>) mTable.getModel()).addScrollPageListener(new ScrollPageHandler());
		
		// force a first refresh
		mTable.refresh();
		
		// The same column names serve as both the searchable columns and the names shown by the
		// scope editor.
		String[] searchableColumns = new String[]
		{
			A_IIF.sAEUsersCols[7],
			A_IIF.sAEUsersCols[10],
			A_IIF.sAEUsersCols[5]
		};
			
		String[] columnsName = searchableColumns;
		
		BG_TScopeEditor scopeEditor;
		scopeEditor = new BG_TScopeEditor(searchableColumns, columnsName);
		scopeEditor.setSearchField(getSearchField());
		
		setSelectionComponent(new BG_TScrollPane(mTable));

		getSearchField().setVisible(true);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		
		pack();
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(null);
		
		// The listeners are attached only after the layout is complete.
		mTable.addMouseListener(new DoubleClickHandler());
		scopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());
		mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
	}
	
	/**
	 * Returns a list of the selected users.
	 * 
	 * @return a list of the selected users.
	 */
	public List<A_TUser> getSelectedUsers()
	{
		return mTable.getSelectedUsers();
	}
	
	// ==============================================================================
	
	private class ScrollPageHandler implements BG_IScrollPageListener<A_TUser>
	{
		@Override
		public void scrollPageFetching(BG_TScrollPageEvent<A_TUser> event)
		{
			// put up a throbber
			getThrobber().setVisible(true);
		}

		@Override
		public void scrollPageFetched(BG_TScrollPageEvent<A_TUser> event)
		{
			// remove a throbber
			getThrobber().setVisible(false);					
		}
	}
	
	// ==============================================================================
	
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			// Predicates are not applied here; they are passed to the debouncer, which reports
			// them through FilterChangeHandler.
			mPredicateDebouncer.setPredicate((BG_IPredicate) e.getNewValue());
		}
	}
	
	// ==============================================================================

	private class FilterChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			BG_IPredicate filter = (BG_IPredicate) e.getNewValue();
			// The predicate is applied and then the table is refreshed so the new filter takes
			// effect.
			mTable.setPredicate(filter);
			mTable.refresh();
		}
	}
	
	// ==============================================================================
	
	private class DoubleClickHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Only a left double click counts, and only while the Yes button is enabled, so a
			// double click cannot accept the dialog when Yes would not.
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && getYesButton().isEnabled())
			{
				yes();
			}
		}
	}
}
