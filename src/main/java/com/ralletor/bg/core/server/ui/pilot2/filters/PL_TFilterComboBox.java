/*
 * Shows a filter provider's filters in a combo box, sorted by name and optionally headed by an
 * empty entry and a separator, and reports each selection as a "selectedFilterID" property change.
 * Every setter rebuilds the whole model from the current empty text and provider. The renderer
 * draws null entries as a separator and empty-named filters with the empty text. The action
 * handler moves the selection back off the separator.
 */
package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.ui.general.BG_TComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

public class PL_TFilterComboBox  extends BG_TComboBox<PL_TFilter>
{
	/**
	 * When non-null, the model starts with an empty-named filter whose cell shows this text; null
	 * means there is no such entry.
	 */
	private String mEmptyValueText;
	private PL_IFilterProvider mFilterProvider;

	public PL_TFilterComboBox()
	{
		this(null);
	}

	public PL_TFilterComboBox(PL_IFilterProvider filterProvider)
	{
		super();
		// The default renderer is wrapped rather than replaced, so normal rows keep the
		// look-and-feel rendering; the double cast lets the wrapper pass it plain strings instead
		// of filters.
		setRenderer(new DelegateRenderer((ListCellRenderer<Object>) (ListCellRenderer<?>) getRenderer()));

		setFilterProvider(filterProvider);
		// Added after the first model is set, so that model's initial selection reaches no handler
		// and the handler's previous item starts as null.
		addActionListener(new ActionHandler());
	}

	public void dispose() {
	}

	public void setEmptyValueText(String emptyValueText)
	{
		this.mEmptyValueText = emptyValueText;
		update();
	}

	public void setFilterProvider(PL_IFilterProvider filterProvider)
	{
		this.mFilterProvider = filterProvider;
		update();
	}

	/**
	 * Null selects index 0, which is the empty entry when one exists and otherwise the first
	 * filter by name; an ID not found in the model leaves the selection unchanged.
	 */
	public void setSelectedFilterID(String selectedFilterID)
	{
		if (selectedFilterID == null)
		{
			if (getModel().getSize() > 0)
			{
				setSelectedIndex(0);
			}
		} else
		{
			for (int i = 0; i < getModel().getSize(); i++)
			{
				PL_TFilter filter = getModel().getElementAt(i);
				if ((filter != null) && (selectedFilterID.equals(filter.getID())))
				{
					setSelectedIndex(i);
					break;
				}
			}
		}
	}

	public PL_IFilterProvider getFilterProvider()
	{
		return this.mFilterProvider;
	}

	public String getSelectedFilterID()
	{
		PL_TFilter f = (PL_TFilter) getSelectedItem();
		// An empty-named item is the empty entry, so it maps to null just as no selection does.
		return ((f == null) || f.getName().isEmpty()) ? null : f.getID();
	}

	@Override
	public Dimension getMaximumSize()
	{
		// Capping at the preferred size keeps stretching layouts from widening the box.
		return getPreferredSize();
	}

	private void update()
	{
		// A new model replaces the old one, and DefaultComboBoxModel selects the first element
		// added to it, so callers who want a particular filter must call setSelectedFilterID
		// afterwards.
		setModel(new FilterComboBoxModel(mEmptyValueText, mFilterProvider));
	}

	private class FilterComboBoxModel extends DefaultComboBoxModel<PL_TFilter>
	{

		public FilterComboBoxModel(String emptyValueText,
				PL_IFilterProvider filterProvider)
		{

			if (emptyValueText != null)
			{
				addElement(new PL_TFilter());
			}

			if (filterProvider != null)
			{
				final List<PL_TFilter> filters = new ArrayList<>(filterProvider
						.getFilters().values());
				filters.sort(new FilterNameComparator());

				if (!filters.isEmpty())
				{
					// The null separator is added only when the empty entry comes before the
					// filters; with no empty text there is no separator.
					if (getSize() > 0)
					{
						addElement(null);
					}

					for (PL_TFilter filter : filters)
					{
						addElement(filter);
					}
				}
			}
		}

	}

	private class FilterNameComparator implements Comparator<PL_TFilter>
	{

		@Override
		public int compare(PL_TFilter o1, PL_TFilter o2)
		{
			// Compares without regard to case, so "beta" and "Alpha" sort as Alpha, beta.
			return o1.getName().compareToIgnoreCase(o2
					.getName());
		}

	}

	private class DelegateRenderer implements ListCellRenderer<PL_TFilter>
	{
		private ListCellRenderer<Object> mDelegate;
		private JSeparator mSeparator;

		public DelegateRenderer(ListCellRenderer<Object> delegate)
		{
			this.mDelegate = delegate;
			this.mSeparator = new JSeparator();
		}

		@Override
		public Component getListCellRendererComponent(
				JList<? extends PL_TFilter> list, PL_TFilter value, int index,
				boolean isSelected, boolean cellHasFocus)
		{

			if (value == null)
			{
				// One shared separator component serves every null row.
				return mSeparator;
			}

			PL_TFilter f = value;
			return f.getName().isEmpty() ? mDelegate
					.getListCellRendererComponent(list, mEmptyValueText, index,
							isSelected, cellHasFocus)
					: mDelegate.getListCellRendererComponent(list, f.getName(),
							index, isSelected, cellHasFocus);
		}

	}

	private class ActionHandler implements ActionListener
	{
		/**
		 * Holds the last item that is not the separator; it is restored when the separator is
		 * picked and supplies the old ID for the property change.
		 */
		private PL_TFilter mPreviousSelectedItem = null;

		@Override
		public void actionPerformed(ActionEvent e)
		{
			PL_TFilter selectedItem = (PL_TFilter) getSelectedItem();

			// disable separator selection
			if (selectedItem == null)
			{
				PL_TFilterComboBox.this.setSelectedItem(mPreviousSelectedItem);
				return;
			}

			String oldFilterID = null;
			if (mPreviousSelectedItem != null)
			{
				oldFilterID = mPreviousSelectedItem.getID();
			}

			mPreviousSelectedItem = selectedItem;
			// The new value comes from getSelectedFilterID, so choosing the empty entry reports
			// null.
			PL_TFilterComboBox.this.firePropertyChange(
					"selectedFilterID", oldFilterID, getSelectedFilterID());
		}

	}
}
