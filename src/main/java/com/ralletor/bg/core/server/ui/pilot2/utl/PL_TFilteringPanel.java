package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TSearchStringTokenizer;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;
import com.ralletor.bg.core.server.ui.filter.filterselector.FIS_IListener;
import com.ralletor.bg.core.server.ui.filter.filterselector.FIS_TComboPanel;
import com.ralletor.bg.core.server.ui.filter.filterselector.FIS_TEvent;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

/**
 * Provides a panel, to filter the items of a table
 */
public class PL_TFilteringPanel extends JPanel implements BG_IFreeable
{
	private BG_TSearchField	 		 iTextField;
	
	private String					 iPreviousText = "";
	private FIS_TComboPanel 		 iFilterCombo;
	private FISListener				 iFISListener;
	private EventListenerList		 iEventListeners;
	private AL						 iAL;
	private PL_TPreferenceModel 	 iPrefModel;
	private PL_IPreferenceListener	 iPL;
	private String					 iPrefKey;
	private String 					 iTableName;
	private String[] 				 iFiltCols;
	private Object[]				 iToolbarItems;
	private DB_TSearchStringTokenizer iSearchStringTokenizer = new DB_TSearchStringTokenizer();

	/**
	 * Constructor for PL_TFilteringPanel, take as parameter the panel model
	 */
	public PL_TFilteringPanel(FE_TModel model, PL_TPreferenceModel pref, String prefKey, String tableName)
	{
		super();
		// Listener list and text field come before the combo, whose listeners are added next.
		iEventListeners = new EventListenerList();
		iTextField		= new BG_TSearchField();
		
		iTextField.getDocument().addDocumentListener(new TextFilterChangeHandler());
		iFilterCombo	= new FIS_TComboPanel(model);
		iFISListener	= new FISListener();
		iFilterCombo.addFilterSelectionListener(iFISListener);
		iAL 			= new AL();
		iFilterCombo.addActionListener(iAL);
		setLayout(new BG_TPackedGridBagLayout(true, false));

		//configure the layout
		GridBagConstraints con = new GridBagConstraints();
		con.anchor= GridBagConstraints.WEST;

		//first the filter combo
		con.gridx = 0;
		con.weightx = 0;
		con.weightx = 0.5;
		con.fill 	= GridBagConstraints.HORIZONTAL;
		add(iFilterCombo, con);

		//text field
		con.insets = new Insets(0, 4, 0, 0);
		con.gridx = 1;
		add(iTextField, con);

		iTableName		 = tableName;
		iPrefModel 		 = pref;
		iPrefKey   		 = prefKey;

		// With a non-null prefKey, pref must not be null, since the listener is registered on it.
		if (iPrefKey!=null)
			iPL = new PL();

		//register so it can modify settings dynamically
		if (iPL!=null)
			iPrefModel.addPreferenceListener(iPL);

		}

	/**
	 * Free the memory
	 */
	public void BGFree()
	{
		iEventListeners	= null;
		iTextField	= null;
		iPreviousText = null;

		// Listeners are removed from the combo before it is freed, so it keeps no reference to
		// this panel.
		if (iFilterCombo!=null) {
			if (iAL!=null) {
				iFilterCombo.removeActionListener(iAL);
				iAL = null;
				}

			if (iFISListener!=null) {
				iFilterCombo.removeFilterSelectionListener(iFISListener);
				iFISListener = null;
				}

			iFilterCombo.BGFree();
			iFilterCombo = null;
			}

		// Unregistering keeps the preference model from calling back into a freed panel.
		if (iPrefModel!=null && iPL!=null)
			iPrefModel.removePreferenceListener(iPL);

		iPL    	   = null;
		iPrefModel = null;
	}

	/**
	 * Set the columns that will be filtered
	 */
	public synchronized String[] SetFiltCols(Vector vector)
	{
		// The Vector is copied into an array; later changes to the Vector do not reach iFiltCols.
		String[] cols;
		cols = new String[vector.size()];
		vector.toArray(cols);
		iFiltCols = cols;
		return cols;
	}

	/**
	 * Refresh the contents, ask filters to retrieve data again
	 */
	public void Refresh()
	{
		// Read before the combo refresh, so the typed text survives it.
		String text = iTextField.getText();
		iFilterCombo.Refresh();

		// if a text filter is pending, reapply it
		if (text != null && !text.equals(""))
		{
			iTextField.setText(text);
			iPreviousText = "";
			UpdateModel(iTextField.getText());
		}
	}

	/**
	 * Initialise the panel
	 */
	public void Init()
	{
		iFilterCombo.Init();
		iTextField.grabFocus();
	}

	/**
	 * Get the selected filters
	 *
	 * @return java.util.Hashtable
	 */
	public Hashtable GetSelectedFilters()
	{
		return iFilterCombo.GetSelectedFilters();
	}

	/**
	 * Get the name of currently selected filter
	 */
	public String GetSelectedFilter()
	{
		return iFilterCombo.GetSelectedItem();
	}

	/**
	 * Set the currently selected filter
	 *
	 * @param filterName java.lang.String
	 */
	public void SetSelectedFilter(String filterName)
	{
		iFilterCombo.SelectItem(filterName);
	}

	/**
	 * Add a listener to this model
	 */
	public void addSelectionListener(PL_IFilteringPanelListener listener)
	{
		iEventListeners.add(PL_IFilteringPanelListener.class, listener);
	}

	/**
	 * Remove a listener to this model
	 */
	public void removeSelectionListener(PL_IFilteringPanelListener listener)
	{
		if (iEventListeners!=null)
			iEventListeners.remove(PL_IFilteringPanelListener.class, listener);
	}

	/**
	 * Get all the toolbar items associated to this filter selector
	 *
	 * @return Object[]
	 */
	public Object[] getToolbarItems()
	{
		// Built once and cached; later calls return the same array.
		if (iToolbarItems == null)
		{
			ArrayList l = new ArrayList();
			// On macOS a glue is put first so the items are pushed to the right.
			if (BG_TSystem.MAC_OS_X)
				l.add(Box.createHorizontalGlue());
			l.addAll(Arrays.asList(iFilterCombo.getToolbarItems()));
			l.add(iTextField);
			Object[] ret = iToolbarItems = new Object[l.size()];
			l.toArray(ret);
		}
		return iToolbarItems;
	}

	/**
	 * Enables or disables all the toolbar items associated with this filter panel
	 */
	public void setToolbarItemsEnabled(boolean b)
	{
		Object[] seenItems = getToolbarItems();

		if (seenItems != null)
		{
			for (int i = 0; i < seenItems.length; i++)
			{
				if (seenItems[i] instanceof JComponent)
					SetDeepEnabled((JComponent)seenItems[i], b);
				else
				if (seenItems[i] instanceof Action)
					((Action)seenItems[i]).setEnabled(b);
			}
		}
	}

	private static void SetDeepEnabled(Container threeTree, boolean enabled)
	{
		// Children are handled before their container; only JComponents change state.
		Component[] threeComps = threeTree.getComponents();

		int iTni = 0;
		while (threeComps != null && iTni < threeComps.length)
		{
			if (threeComps[iTni] instanceof Container)
				SetDeepEnabled((Container)threeComps[iTni], enabled);
			iTni++;
		}

		if (threeTree instanceof JComponent)
			((JComponent)threeTree).setEnabled(enabled);
	}

	/**
	 * Provides access to the search field
	 *
	 * @return javax.swing.JComponent
	 */
	public JComponent getSearchField()
	{
		return iTextField;
	}

	/**
	 * Notify the listeners of the selected filter set
	 * @param filters DB_TFilterSet
	 */
	protected void fireFilterSelected(DB_TFilterSet filters)
	{
		// Guaranteed to return a non-null array
		Object[] listeners = iEventListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2)
		{
			if (listeners[i]==PL_IFilteringPanelListener.class)
			{
				((PL_IFilteringPanelListener)listeners[i+1]).filterSelected(filters);
			}
		}
	}
	/**
	 * Combine the text filter with the filter selected in the combo and notify the listeners
	 */
	private void UpdateModel(String newfilter)
	{
		//same filter
		if (iPreviousText.equals(newfilter))
			return;

		//store last filter
		iPreviousText = newfilter;

		DB_TFilterSet tfil = null;
		DB_TFilterSet textTFS;

		//tokenize input into several elemtns
		String[] filters = iSearchStringTokenizer.split(newfilter);

		//add filters if exists
		if (filters != null)
		{
			String[] cols = iFiltCols;

			//accounting for dynamic preferences
			if(cols==null)
				cols=SetFiltCols((Vector)iPrefModel.GetPreference(iPrefKey));

			//To sets of filters, one filter for each attribute
			tfil = new DB_TFilterSet();

			// Tokens are ANDed within one column and the columns are ORed; cols {A,B} with tokens
			// {x,y} gives (A like x AND A like y) OR (B like x AND B like y).
			for (int ns=0; ns<cols.length; ns++) //for each attribute
			{
				textTFS = new DB_TFilterSet();

				//search for all tokens
				for (int j=0; j<filters.length; j++)
				{
					if (filters[j].length()>0)
					{
						DB_TFilter table = new DB_TFilter(cols[ns], " like ", filters[j]);
						table.SetTableName(iTableName);
						textTFS.Add(table);

						if (j>0)//not first
							textTFS.AddAnd();
					}
				}

				//add to set
				tfil.Add(textTFS);

				if (ns>0)//not first
					tfil.AddOr();
			}
		}

		//grab the current filters in the combo
		DB_TFilterSet filtercombo = iFilterCombo.GetSelectedFilterSet();

		//only if the model has some
		if (filtercombo==null || filtercombo.Size()==0)
			filtercombo = tfil;
		else
		if (tfil!=null) {
			// The text filter is ANDed onto the combo's own filter set.
			filtercombo.Add(tfil);
			filtercombo.AddAnd();
			}

		fireFilterSelected(filtercombo);
	}

	/**
	 * Handles text filter key events in intervals of 500ms
	 */
	private class TKeyHandler implements Runnable
	{
		private Thread iThread;

		TKeyHandler()
		{
			super();
		}

		/**
		 * Each keystroke interrupts the pending thread, so only the last one after 500 ms without
		 * typing calls UpdateModel.
		 */
		void HandleKeys()
		{
			if (iThread!=null && iThread.isAlive())
				iThread.interrupt();

			iThread = new Thread(this);
			// Daemon, so a pending update does not keep the JVM alive.
			iThread.setDaemon(true);
			iThread.start();
		}

		public void run()
		{
			try {
				Thread.sleep(500);
				}
			catch (InterruptedException ix) {
				return;
				}

			//update the model
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					UpdateModel(iTextField.getText());
				}
			});
		}
	}


	/**
	 * This class listens to a text filter -> everything typed is added to the fileter
	 */
	private class TextFilterChangeHandler implements DocumentListener
	{
		TKeyHandler iHandler;
		public TextFilterChangeHandler()
		{
			iHandler = new TKeyHandler();

		}
		public void insertUpdate(DocumentEvent e)
		{
			update();
		}

		public void removeUpdate(DocumentEvent e)
		{
			update();
		}

		public void changedUpdate(DocumentEvent e)
		{
			update();
		}

		private void update()
		{
			//delay the update by 500 milliseconds, otherwise it gets way too fast for the user..
			iHandler.HandleKeys();
		}
	}

	private class FISListener implements FIS_IListener
	{
		public void filterSelected(FIS_TEvent filterSelectionEvent)
		{
			try
			{
				DB_TFilterSet tFilterSet = filterSelectionEvent.GetFilterSet();
				
				fireFilterSelected(tFilterSet);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// A failing filter set is reported to the user instead of reaching the listeners.
				Msg.error(PL_TFilteringPanel.this, Loc.translate("opl.couldnotrefresh", ex.getMessage()), ex);
			}
	   }
	}

	/**
	 * Listens to clicks on the reset button
	 */
	private class AL implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Reset before clearing the field, so the update caused by the now-empty text finds it
			// unchanged and fires nothing.
			iPreviousText = "";
			iTextField.setText(null);
		}
	}

	/**
	 * Called when there is a preference update
	 */
	private class PL implements PL_IPreferenceListener
	{
		PL()
		{

		}

		public void preferenceChanged(String key, Object current, Object previous)
		{
			// Other preference keys are ignored; only this panel's key changes the filtered
			// columns.
			if (iPrefKey.equals(key))
			{
				//so that the user can update preferences while having a filter active
				PL_TFilteringPanel.this.SetFiltCols((Vector)current);
				// Refresh reapplies any typed text to the new columns.
				PL_TFilteringPanel.this.Refresh();
			}
		}
	}
}
