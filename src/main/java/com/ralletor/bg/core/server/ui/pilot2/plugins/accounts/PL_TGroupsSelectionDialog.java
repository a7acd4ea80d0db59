/*
 * Shows a modal dialog in which the user picks one or more groups from a paged, server-backed
 * PL_TGroupsTable. Typing in the search field drives a BG_TScopeEditor. Its predicate goes through
 * a BG_TPredicateDebouncer, and FilterChangeHandler then sets the debounced predicate on the table
 * and refreshes it. Page fetches toggle the throbber, and a double click acts like the yes button.
 * Callers read the choice with getSelectedGroups once the dialog is closed.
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
import com.dorviza.server.auth.clt.A_TGroup;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class
	PL_TGroupsSelectionDialog
	extends
		BG_TSelectionDialog
{
	private PL_TGroupsTable mTable;
	private BG_TPredicateDebouncer mPredicateDebouncer;

	static
	{
		// Registered in the static initializer so the accounts translations are loaded before the
		// constructor's Loc.translate calls run.
		Loc.addDatabase("accounts");
	}

	public PL_TGroupsSelectionDialog(Window parent)
	{
		super(parent);

		setModal(true);
		setTitle(Loc.translate("accounts.title.selectgroups"));
		setMessage(Loc.translate("accounts.message.selectmultiplegroups"));
		mPredicateDebouncer = new BG_TPredicateDebouncer();

		mTable = new PL_TGroupsTable();
		// All columns are hidden first and then only name and type are added back, so the created
		// column the table also offers stays out of this dialog.
		BG_TColumnUtilities.hideAllColumns(mTable);
		mTable.getColumnModel().addColumn(mTable.getColumnSelector().getTableColumn(PL_TGroupsTable.COLUMN_NAME));
		mTable.getColumnModel().addColumn(mTable.getColumnSelector().getTableColumn(PL_TGroupsTable.COLUMN_TYPE));
		mTable.selectColumnHeader(PL_TGroupsTable.COLUMN_NAME);

		((BG_TScrollTableModel<A_TGroup>) mTable.getModel()).addScrollPageListener(new ScrollPageHandler());
		// Loads the first page right away; the scroll page listener added just before means the
		// throbber is shown while it is fetched.
		mTable.refresh();

		// search scope: the group name column
		String[] columnNames = new String[] { A_IIF.sAEGroupsCols[4] };
		// Search and display names are the same single column, index 4, which is also the database
		// column PL_TGroupsTable orders by for its name column.
		BG_TScopeEditor scopeEditor = new BG_TScopeEditor(columnNames, columnNames);
		scopeEditor.setSearchField(getSearchField());

		setSelectionComponent(new BG_TScrollPane(mTable));
		getSearchField().setVisible(true);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		pack();
		// Keeps the dialog from being shrunk below its packed size.
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(null);

		mTable.addMouseListener(new DoubleClickHandler());
		scopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());
		// Scope editor predicates reach the debouncer first, and only the debounced predicate
		// refilters the table, so fast typing does not trigger a server refresh on every change.
		mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
	}

	public List<A_TGroup> getSelectedGroups()
	{
		return mTable.getSelectedGroups();
	}

	private class ScrollPageHandler
		implements
			BG_IScrollPageListener<A_TGroup>
	{
		@Override
		public void scrollPageFetching(BG_TScrollPageEvent<A_TGroup> aScrollPageEvent)
		{
			getThrobber().setVisible(true);
		}

		@Override
		public void scrollPageFetched(BG_TScrollPageEvent<A_TGroup> aScrollPageEvent)
		{
			getThrobber().setVisible(false);
		}
	}

	private class PredicateChangeHandler
		implements
			PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			mPredicateDebouncer.setPredicate((BG_IPredicate) aEvent.getNewValue());
		}
	}

	private class FilterChangeHandler
		implements
			PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			BG_IPredicate predicate = (BG_IPredicate) aEvent.getNewValue();
			mTable.setPredicate(predicate);
			mTable.refresh();
		}
	}

	private class DoubleClickHandler
		extends
			MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent aEvent) 
		{
			// Only a left-button double click counts, and only while the yes button is enabled, so
			// a double click cannot confirm what the button itself would not.
			if (aEvent.getButton() == MouseEvent.BUTTON1 && aEvent.getClickCount() == 2)
			{
				if (getYesButton().isEnabled())
				{
					yes();
				}
			}
		}
	}
}
