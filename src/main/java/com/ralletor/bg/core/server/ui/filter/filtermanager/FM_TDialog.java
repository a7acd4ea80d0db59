/*
 * Shows a modal dialog that lists the names of saved filters held by an FE_TModel and lets the
 * user add, modify, rename or delete them. Build loads the filter map from the model into iFilters
 * and feeds its keys to a FilterListModel that keeps them sorted. It also gives each button its
 * own FAction, and selection changes enable only the actions that fit the number of selected
 * names. Each action opens an editor or a prompt, then writes the whole map back through
 * StoreFilters and updates the list model to match. Existing names are matched ignoring case, so
 * an existing entry is reused under its stored spelling rather than duplicated.
 */
package com.ralletor.bg.core.server.ui.filter.filtermanager;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TDialog;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The FilterManager enables users to work with saved filters (modify, delete, rename, create) Filters are retrieved from / stored to the model, which must be a subclass of FE_TModel
 */

public class FM_TDialog extends BG_TOptionDialog
{
	public final static Dimension	sPrefSize	= new Dimension( 300, 350 );
	public final static Dimension	sFPrefSize	= new Dimension( 500, 350 );

	private static final String sAcAdd = "Add";
	private static final String sAcMod = "Modify";
	private static final String sAcRename = "Rename";
	private static final String sAcDel = "Delete";

	private JList iList;
	private FilterListModel iListModel;
	private FE_TModel iModel;
	private Hashtable iFilters = null;

	private FAction iAcAdd;
	private FAction iAcDel;
	private FAction iAcRename;
	private FAction iAcMod;

	private JButton iBAdd;
	private JButton iBMod;
	
	/**
	 * Registers the "filter" database with Loc once, when the class loads, before any of the
	 * filter.* keys below are translated.
	 */
	static
	{
		Loc.addDatabase("filter");
	}

	public FM_TDialog(Frame aParentFrame, String aCaption, FE_TModel aModel)
	{
		super(aParentFrame);
		setTitle(aCaption);
		// iModel must be set before Build runs, since Build loads the filter names through it.
		iModel = aModel;
		setModal(true);
		Build();
		BGUtilities.setLocationCentered(aParentFrame, this);
	}

	public FM_TDialog(Dialog aParentDialog, String aCaption,  FE_TModel aModel)
	{
		super(aParentDialog);
		setTitle(aCaption);
		iModel = aModel;
		setModal(true);
		Build();
		BGUtilities.setLocationCentered(aParentDialog, this);
    }

    /**
     * Frees the content pane's components and drops the model, list, cache and action references.
     * Any Throwable there is printed and swallowed, so super.dispose still runs.
     */
    public void dispose()
    {
      try
      {
        BG_TFree.BGFree(getContentPane());
        iList = null;
        iListModel = null;
        iModel = null;
        iFilters = null;
        iAcAdd = null;
        iAcDel = null;
        iAcRename = null;
        iAcMod = null;
      }
      catch(Throwable e){e.printStackTrace();}
      super.dispose();
    }

    private void Build()
	{
		// A failed load yields an empty map here, so the dialog still opens, with an empty list.
		iFilters = RetrieveFilters();
		Set filters = iFilters.keySet();
		iListModel = new FilterListModel(new Vector(filters));

		iList = new JList(iListModel);
		// add a cellrenderer with a bit of a margin
		final DefaultListCellRenderer renderer = new DefaultListCellRenderer()
		{
			public Component getListCellRendererComponent(JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
			{
				// Wraps whatever border the default renderer set with a 2-pixel left margin,
				// rebuilt for every cell that is painted.
				super.getListCellRendererComponent(aList, aValue, aIndex, aIsSelected, aCellHasFocus);
				setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 2, 0, 0)));
				return this;
			}
		};
		iList.setCellRenderer(renderer);

		iList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent aEvent)
			{
				// Reacts only to the final event of a selection gesture. One selected name enables
				// Modify, Rename and Delete and makes Modify the default button. None disables all
				// three, and several leave only Delete, because Modify and Rename read a single
				// selected value.
				if(!aEvent.getValueIsAdjusting())
				{
					JList list = (JList) aEvent.getSource();
					Object[] values = list.getSelectedValues();
					if(values.length == 1)
					{
						getRootPane().setDefaultButton(iBMod);
						iAcMod.setEnabled(true);
						iAcDel.setEnabled(true);
						iAcRename.setEnabled(true);
					}
					else if(values.length == 0)
					{
						iAcMod.setEnabled(false);
						iAcDel.setEnabled(false);
						iAcRename.setEnabled(false);
					}
					else
					{
						iAcRename.setEnabled(false);
						iAcMod.setEnabled(false);
						iAcDel.setEnabled(true);
					}
				}
			}
		});
		JScrollPane scroll = new JScrollPane(iList);

		iAcAdd = new FAction(Loc.translate("filter.ac.ADD"), sAcAdd);
		iAcMod = new FAction(Loc.translate("filter.ac.MOD"), sAcMod);
		// Only Add starts enabled; the selection listener turns the others on once a name is
		// chosen.
		iAcMod.setEnabled(false);
		iAcRename = new FAction(Loc.translate("filter.ac.RENAME"), sAcRename);
		iAcRename.setEnabled(false);
		iAcDel = new FAction(Loc.translate("filter.ac.DEL"), sAcDel);
		iAcDel.setEnabled(false);

		iBAdd = new JButton(iAcAdd);
		iBMod = new JButton(iAcMod);
		JButton bRename = new JButton(iAcRename);
		JButton bDel = new JButton(iAcDel);

		JPanel buttonPanel = new JPanel(new GridLayout(4, 1, 6, 6));
		buttonPanel.add(iBAdd);
		buttonPanel.add(iBMod);
		buttonPanel.add(bRename);
		buttonPanel.add(bDel);

		JPanel content = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		// The scroll pane takes all spare space in column 0. The button column at gridx 1 keeps
		// its natural size, sits at the top and is spaced 10 pixels from the list.
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		content.add(scroll, constraints);
		constraints.gridx = 1;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets.left = 10;

		content.add(buttonPanel, constraints);

		setContent(content);
		getYesButton().setVisible(true);
		pack();
	}

	public Dimension getPreferredSize()
	{
		// Fixed at 300 by 350, whatever size pack computed from the content.
		return sPrefSize;
	}

	/**
	 * Reloads the full map from the model, puts one entry and stores the whole map, so iFilters is
	 * refreshed as a side effect. A load failure is rethrown wrapped in an Exception, and a store
	 * failure reaches the caller. The list model is not touched.
	 */
	private void SaveFilter(String aFilterName, Hashtable aFilterHashtable) throws Exception
	{
		try
		{
			iFilters = iModel.RetrieveFilters();
		}
		catch(Throwable e)
		{
			throw new Exception(e);
		}
		iFilters.put(aFilterName, aFilterHashtable);
		iModel.StoreFilters(iFilters);
	}

	/**
	 * Stores a freshly loaded copy while also removing each confirmed name from the list model and
	 * from the iFilters cache. A name missing from the fresh copy is skipped. Example: with three
	 * names selected, the first confirmed and the other two declined, one entry is removed and
	 * StoreFilters is called once.
	 */
	private void DeleteFilters(Object[] aNameArray)
	{
		if(aNameArray.length == 0)
		{
			return;
		}
		Hashtable filters = RetrieveFilters();
		boolean needsave = false;
		for(int i = 0; i < aNameArray.length; i++)
		{
			String filtername = (String)aNameArray[i];
			final int result = Msg.yesno(this, Loc.translate("filter.suredelete", filtername));
			// Each name is confirmed on its own; only Yes deletes it.
			if(result == Msg.YES)
			{
				if(filters.containsKey(filtername))
				{
					filters.remove(filtername);
					iListModel.RemoveFilter(filtername);
					iFilters.remove(filtername);
					needsave = true;
				}
			}
		}
		if(needsave)
		{
			try
			{
				iModel.StoreFilters(filters);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Msg.error(this, Loc.translate("pl.ERR_SAVE_SEARCH", e.toString()));
			}
		}
	}

	public Hashtable GetFilter(String aFilterName)
	{
		// Reads the cached map, not the model, so it returns null for a name absent from iFilters.
		return (Hashtable) iFilters.get(aFilterName);
	}

	/**
	 * Moves the entry to the new key in a freshly loaded map, stores it, then swaps the names in
	 * the list model. If StoreFilters throws, the list is left unchanged and the exception reaches
	 * the caller.
	 */
	private void RenameFilter(String aOldFilterName, String aNewFilterName) throws Exception
	{
		//retrieve filters (always a fresh copy)
		iFilters = RetrieveFilters();
		String newfiltername = aNewFilterName;

		//Check if the newfilter name already exists
		String alreadyexists = FilterExists(newfiltername);
		// Example: renaming "report" to "Report" finds "report" itself, which matches the old name
		// ignoring case, so the entry moves to the new spelling without a prompt.
		if(alreadyexists == null || alreadyexists.equalsIgnoreCase(aOldFilterName))
		{
			newfiltername = aNewFilterName;
		}
		else
		{
			//Warn the filter already exists
			final int result = Msg.yesno(this, Loc.translate("fm.info.alreadyexists", alreadyexists));
			// Any answer other than No overwrites the existing filter, keeping its stored spelling
			// so no two keys differ only in case.
			if(result != Msg.NO)
			{
				// The overwritten name is already listed, so the later AddFilter call on the list
				// model finds it and adds no second row.
				newfiltername = alreadyexists;
			}
			else
			{
				return;
			}
		}

		//get old filter
		Hashtable filter = (Hashtable) iFilters.get(aOldFilterName);

		//remove old filter
		iFilters.remove(aOldFilterName);

		//set new filter
		iFilters.put(newfiltername, filter);

		//save it all
		iModel.StoreFilters(iFilters);

		//remove old filter from listmodel
		iListModel.RemoveFilter(aOldFilterName);

		//add new filter to listmodel
		iListModel.AddFilter(newfiltername);
	}

	/**
	 * The existence check here uses the cached iFilters as it stands; SaveFilter then reloads the
	 * map before writing.
	 */
	private void AddFilter(String aNewFilterName, Hashtable aFilterHashtable)
	{
		String filtername = aNewFilterName;

		//check if already exists
		String alreadyexists = FilterExists(filtername);

		if(alreadyexists != null)
		{
			//Warn the filter already exists
			final int result = Msg.yesno(this, Loc.translate("fm.info.alreadyexists", aNewFilterName));
			// As in RenameFilter, any answer other than No replaces the existing filter under its
			// stored spelling; No cancels the add.
			if(result != Msg.NO)
			{
				filtername = alreadyexists;
			}
			else
			{
				return;
			}
		}

		try
		{
			SaveFilter(filtername, aFilterHashtable);
			// Returns the existing row for a name that is already listed, so the replaced filter
			// is selected instead of a duplicate row being added.
			final int index = iListModel.AddFilter(filtername);
			iList.setSelectedIndex(index);
			iFilters.put(filtername, aFilterHashtable);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Msg.error(this, Loc.translate("pl.ERR_SAVE_SEARCH", e.toString()));
		}
	}

	/**
	 * One action class serves all four buttons. The constructor stores the command constant as
	 * ACTION_COMMAND_KEY, the button passes it on as the event's action command, and
	 * actionPerformed dispatches on it.
	 */
	class FAction extends AbstractAction
	{
		FAction(String aText, String aActionCommand)
		{
			super(aText);
			putValue(ACTION_COMMAND_KEY, aActionCommand);
		}

		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			String cmd = e.getActionCommand();
			if(cmd.equals(sAcAdd))
			{
				// Busy state is switched off in finally, so the content pane is restored even if
				// the editor or the save throws.
				BGUtilities.setGlobalBusyOn(getContentPane());
				try
				{
					FE_TDialog dialog = new FE_TDialog(FM_TDialog.this, iModel);
					// The editor starts with the model's filters set to null. The model is read
					// again after setVisible returns, and a null result skips naming and saving.
					iModel.SetFilters(null);
					dialog.setTitle(Loc.translate("filter.title.edit", "new filter"));
					BGUtilities.setLocationCentered(FM_TDialog.this, dialog);
					dialog.setVisible(true);
					Hashtable content = iModel.GetFilters();

					if(content != null)
					{
						// The prompt returns null on Cancel, which skips AddFilter; an empty name
						// is passed on as it is.
						String filtername = (String)JOptionPane.showInputDialog(getContentPane(), Loc.translate("filter.cap.name"), Loc.translate("filter.title.ADD"), JOptionPane.PLAIN_MESSAGE, null, null, "");
						if(filtername != null)
						{
							AddFilter(filtername, content);
						}
					}
					dialog.dispose();
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
					Msg.error(FM_TDialog.this, Loc.translate("filter.err.CREATE_FILTER", exc.getMessage()));
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(getContentPane());
				}
			}
			else if(cmd.equals(sAcMod))
			{
				BGUtilities.setGlobalBusyOn(getContentPane());
				// Modify is enabled only when exactly one name is selected, so this reads that
				// single name; its content comes from the cached map.
				String filtername = (String)iList.getSelectedValue();
				Hashtable content = GetFilter(filtername);
				try
				{
					FE_TDialog dialog = new FE_TDialog(FM_TDialog.this, iModel);
					iModel.SetFilters(content);
					dialog.setTitle(Loc.translate("filter.title.edit", filtername));
					// Passing null centres the editor on the screen rather than over this dialog.
					dialog.setLocationRelativeTo(null); 
					dialog.setVisible(true);
					Hashtable changed = iModel.GetFilters();
					if(changed != null)
					{
						// The name is unchanged, so only the stored map is updated and the list
						// needs no change.
						SaveFilter(filtername, changed);
					}
					dialog.dispose();
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
					Msg.error(FM_TDialog.this, Loc.translate("filter.err.MODIFY_FILTER", filtername, exc.getMessage()));
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(getContentPane());
				}
			}
			else if(cmd.equals(sAcDel))
			{
				// Takes all selected names, which may be several, because Delete stays enabled
				// when more than one name is selected.
				DeleteFilters(iList.getSelectedValues());
			}
			else if(cmd.equals(sAcRename))
			{
				BGUtilities.setGlobalBusyOn(getContentPane());
				String oldfiltername = (String)iList.getSelectedValue();
				try
				{
					// The prompt is prefilled with the current name; Cancel returns null and
					// leaves the filter as it is.
					String filtername = (String)JOptionPane.showInputDialog(getContentPane(), Loc.translate("filter.cap.newname"), Loc.translate("filter.title.RENAME", oldfiltername), JOptionPane.PLAIN_MESSAGE, null, null, oldfiltername);
					if(filtername != null)
					{
						RenameFilter(oldfiltername, filtername);
					}
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
					Msg.error(FM_TDialog.this, Loc.translate("filter.err.RENAME_FILTER", oldfiltername, exc.getMessage()));
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(getContentPane());
				}
			}
		}
	}

	/*******************************************************************************************************************
	 * Inner Class											
	 ********************************************************************************************************************/
	class FilterListModel extends DefaultListModel
	{
		/**
		 * Holds the names shown in the list. getElementAt and getSize read this vector, so the
		 * storage inherited from DefaultListModel stays empty and every change must fire its own
		 * event.
		 */
		SortVector iFilters = new SortVector(new StringCompareCaseInsensitive());

		FilterListModel(Vector aFilters)
		{
			super();
			iFilters.addAll(aFilters);
			iFilters.Sort();
		}

		/**
		 * A case-insensitive linear scan runs first: with "Sales" at index 2, adding "sales"
		 * returns 2 and fires nothing. A new name is appended, the vector is re-sorted and the
		 * name's index is looked up after sorting, so the added-event reports its sorted position.
		 */
		public int AddFilter(String aFilterName)
		{
			//check if exists
			int index = -1;
			int size = iFilters.size();
			for(int i = 0; i < size; i++)
			{
				String fil = (String)iFilters.elementAt(i);
				if(fil.equalsIgnoreCase(aFilterName))
				{
					index = i;
					break;
				}
			}

			if(index == -1)
			{
				//add
				iFilters.add(aFilterName);
				iFilters.Sort();
				index = iFilters.indexOf(aFilterName);
				fireIntervalAdded(this, index, index);
			}
			return index;
		}

		public void RemoveFilter(String aFilterName)
		{
			// The index is taken before removal, so the removed-event reports the position the row
			// had.
			final int index = iFilters.indexOf(aFilterName);
			if(index != -1)
			{
				iFilters.remove(aFilterName);
				fireIntervalRemoved(this, index, index);
			}
		}

		public Object getElementAt(int aIndex)
		{
			return iFilters.elementAt(aIndex);
		}

		public int getSize()
		{
			return iFilters.size();
		}

	}

	public String GetSelectedFilter()
	{
		// Returns the first selected name, or null when nothing is selected.
		return (String) iList.getSelectedValue();
	}

	/**
	 * This method checks the existence of a filter with the given name and returns the "real" filtername if exists, null other wise
	 */
	private String FilterExists(String aFilterName)
	{
		// Scans the cached iFilters, so the answer is only as current as the last load. If two
		// keys differ only in case, the one the iteration reaches first is returned.
		Set set = iFilters.keySet();
		Iterator it = set.iterator();
		while(it.hasNext())
		{
			String filtername = (String) it.next();
			if(filtername.equalsIgnoreCase(aFilterName))
			{
				return filtername;
			}
		}
		return null;
	}

	/**
	 * Unlike SaveFilter, a load failure here is shown to the user and replaced by an empty map, so
	 * callers get a map rather than an exception.
	 */
	private Hashtable RetrieveFilters()
	{
		Hashtable filters;
		try
		{
			filters = iModel.RetrieveFilters();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			Msg.error(this, Loc.translate("filter.ERR_FILTERS", e.toString()));
			filters = new Hashtable();
		}
		return filters;
	}
}
