package com.ralletor.bg.core.io.jdflayoutexport.client;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
    This class is used to parse and enter the runlist maintained in a task.
 */
public class JDFLayoutTask_TRunList extends JPanel
{
	/**
	    This class is used to store a runlist entry.
	 */
	class RunListEntry
	{
		/**
		 * One table row. Rows sharing a grid id form one run list group. Sequence, block length,
		 * gap length and optimizer belong to the group but are kept on every row.
		 */
		protected int iGridID, iCount, iFirstPage, iLastPage,
			iBackFirstPage, iBackLastPage, iBlockLength, iGapLength, iOptimizer;
		protected String iFileSpec, iBackFileSpec, iSequence;

		/**
		 * Strings start empty rather than null, so the formatters show nothing and launch() stores
		 * empty strings. Numbers start at 0.
		 */
		public RunListEntry()
		{
			iGridID = 0;
			iFileSpec = new String();
			iBackFileSpec = new String();
			iCount = 0;
			iFirstPage = 0;
			iLastPage = 0;
			iBackFirstPage = 0;
			iBackLastPage = 0;
			iSequence = new String();
			iBlockLength = 0;
			iGapLength = 0;
			iOptimizer = 0;
		}

		/**
		 * Entry without a back side: back file empty, back pages 0.
		 */
		public RunListEntry(int aGridID, String aFileSpec,
			int aCount, int aFirstPage, int aLastPage, String aSequence,
			int aBlockLength, int aGapLength, int aOptimizer)
		{
			iGridID = aGridID;
			iFileSpec = aFileSpec;
			iCount = aCount;
			iFirstPage = aFirstPage;
			iLastPage = aLastPage;
			iSequence = aSequence;
			iBlockLength = aBlockLength;
			iGapLength = aGapLength;
			iOptimizer = aOptimizer;
			iBackFileSpec = new String();
			iBackFirstPage = 0;
			iBackLastPage = 0;
		}

		/**
		 * Entry with a back side, built when the stored item has a BackFile.
		 */
		public RunListEntry(int aGridID, String aFileSpec,
			int aCount, int aFirstPage, int aLastPage, String aSequence,
			int aBlockLength, int aGapLength, int aOptimizer,
			String aBackFileSpec, int aBackFirstPage, int aBackLastPage)
		{
			iGridID = aGridID;
			iFileSpec = aFileSpec;
			iCount = aCount;
			iFirstPage = aFirstPage;
			iLastPage = aLastPage;
			iSequence = aSequence;
			iBlockLength = aBlockLength;
			iGapLength = aGapLength;
			iOptimizer = aOptimizer;
			iBackFileSpec = aBackFileSpec;
			iBackFirstPage = aBackFirstPage;
			iBackLastPage = aBackLastPage;
		}

		public int getGridID() { return iGridID; }
		public int getCount() { return iCount; }
		public int getFirstPage() { return iFirstPage; }
		public int getLastPage() { return iLastPage; }
		public int getBackFirstPage() { return iBackFirstPage; }
		public int getBackLastPage() { return iBackLastPage; }
		public int getBlockLength() { return iBlockLength; }
		public int getGapLength() { return iGapLength; }
		public int getOptimizer() { return iOptimizer; }
		public String getFileSpec() { return iFileSpec; }
		public String getBackFileSpec() { return iBackFileSpec; }
		public String getSequence() { return iSequence; }

		public void setGridID(int aGridID) { iGridID = aGridID; }
		public void setCount(int aCount) { iCount = aCount; }
		public void setFirstPage(int aFirstPage) { iFirstPage = aFirstPage; }
		public void setLastPage(int aLastPage) { iLastPage = aLastPage; }
		public void setBackFirstPage(int aBackFirstPage) { iBackFirstPage = aBackFirstPage; }
		public void setBackLastPage(int aBackLastPage) { iBackLastPage = aBackLastPage; }
		public void setBlockLength(int aBlockLength) { iBlockLength = aBlockLength; }
		public void setGapLength(int aGapLength) { iGapLength = aGapLength; }
		public void setOptimizer(int aOptimizer) { iOptimizer = aOptimizer; }
		public void setFileSpec(String aFileSpec) { iFileSpec = aFileSpec; }
		public void setBackFileSpec(String aBackFileSpec) { iBackFileSpec = aBackFileSpec; }
		public void setSequence(String aSequence) { iSequence = aSequence; }
	}

	protected String iOptionsKey;
	protected TGF_IOptions iOptionsModel;
	protected RunListTableModel iTableModel;
	protected ActionListener iActionsButtonListener;
	protected ActionsSelectionListener iActionsSelectionListener;
	protected BG_TURL iFolder;

	protected BG_TListTable iTable;
	protected BG_TScrollPane iScrollableTable;
	protected JButton iAdd;
	protected JButton iRemove;
	protected JButton iMoveUp;
	protected JButton iMoveDown;

	public JDFLayoutTask_TRunList(TGF_IOptions aOptionsModel,
		String aOptionKey, BG_TURL aFolder)
	{
		super();
		setOpaque(false);
		
		iFolder = aFolder;
		iOptionsKey = aOptionKey;
		iOptionsModel = aOptionsModel;

		iActionsButtonListener = new ActionsButtonListener();
		iActionsSelectionListener = new ActionsSelectionListener();

		iTableModel = new RunListTableModel();
		// One blank row is shown until update() runs, which clears the model before loading the
		// option.
		iTableModel.addEntry(new RunListEntry());
		iTable = new BG_TListTable(iTableModel);
		// Twelve columns, one per field. Names, renderers, editors and widths below are matched to
		// them by index.
		iTable.setColumnCount(12);
		iTable.setVisibleRowCount(12);
		iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        iTable.setColumnName(0, "Grid");
        iTable.setColumnName(1, "File");
        iTable.setColumnName(2, "Count");
        iTable.setColumnName(3, "First");
        iTable.setColumnName(4, "Last");
        iTable.setColumnName(5, "Seq");
        iTable.setColumnName(6, "Block");
        iTable.setColumnName(7, "Gap");
        iTable.setColumnName(8, "Opt");
        iTable.setColumnName(9, "File (back)");
        iTable.setColumnName(10, "First");
        iTable.setColumnName(11, "Last");
        iTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new GridIDFormatter()));
		iTable.getColumnModel().getColumn(1).setCellRenderer(new BG_TTextTableRenderer(new FileSpecFormatter()));
		iTable.getColumnModel().getColumn(2).setCellRenderer(new BG_TTextTableRenderer(new CountFormatter()));
		iTable.getColumnModel().getColumn(3).setCellRenderer(new BG_TTextTableRenderer(new FirstPageFormatter()));
		iTable.getColumnModel().getColumn(4).setCellRenderer(new BG_TTextTableRenderer(new LastPageFormatter()));
		iTable.getColumnModel().getColumn(5).setCellRenderer(new BG_TTextTableRenderer(new SequenceFormatter()));
		iTable.getColumnModel().getColumn(6).setCellRenderer(new BG_TTextTableRenderer(new BlockLenFormatter()));
		iTable.getColumnModel().getColumn(7).setCellRenderer(new BG_TTextTableRenderer(new GapLenFormatter()));
		iTable.getColumnModel().getColumn(8).setCellRenderer(new BG_TTextTableRenderer(new OptimizerFormatter()));
		iTable.getColumnModel().getColumn(9).setCellRenderer(new BG_TTextTableRenderer(new BackFileSpecFormatter()));
		iTable.getColumnModel().getColumn(10).setCellRenderer(new BG_TTextTableRenderer(new BackFirstPageFormatter()));
		iTable.getColumnModel().getColumn(11).setCellRenderer(new BG_TTextTableRenderer(new BackLastPageFormatter()));
        // Sorting is off for all columns. Row order is what launch() uses to group rows by grid
        // id.
        iTable.setSortable(0, false);
        iTable.setSortable(1, false);
        iTable.setSortable(2, false);
        iTable.setSortable(3, false);
        iTable.setSortable(4, false);
        iTable.setSortable(5, false);
        iTable.setSortable(6, false);
        iTable.setSortable(7, false);
        iTable.setSortable(8, false);
        iTable.setSortable(9, false);
        iTable.setSortable(10, false);
        iTable.setSortable(11, false);
        iTable.getColumnModel().getColumn(0).setCellEditor(new GridIDEditor());
        iTable.getColumnModel().getColumn(1).setCellEditor(new FileSpecEditor());
        iTable.getColumnModel().getColumn(2).setCellEditor(new CountEditor());
        iTable.getColumnModel().getColumn(3).setCellEditor(new FirstPageEditor());
        iTable.getColumnModel().getColumn(4).setCellEditor(new LastPageEditor());
        iTable.getColumnModel().getColumn(5).setCellEditor(new SequenceEditor());
        iTable.getColumnModel().getColumn(6).setCellEditor(new BlockLenEditor());
        iTable.getColumnModel().getColumn(7).setCellEditor(new GapLenEditor());
        iTable.getColumnModel().getColumn(8).setCellEditor(new OptimizerEditor());
        iTable.getColumnModel().getColumn(9).setCellEditor(new BackFileSpecEditor());
        iTable.getColumnModel().getColumn(10).setCellEditor(new BackFirstPageEditor());
        iTable.getColumnModel().getColumn(11).setCellEditor(new BackLastPageEditor());
        iTable.getColumnModel().getColumn(0).setPreferredWidth(30);
        iTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        iTable.getColumnModel().getColumn(2).setPreferredWidth(30);
        iTable.getColumnModel().getColumn(3).setPreferredWidth(30);
        iTable.getColumnModel().getColumn(4).setPreferredWidth(30);
        iTable.getColumnModel().getColumn(5).setPreferredWidth(40);
        iTable.getColumnModel().getColumn(6).setPreferredWidth(30);
        iTable.getColumnModel().getColumn(7).setPreferredWidth(30);
        iTable.getColumnModel().getColumn(8).setPreferredWidth(30);
        iTable.getColumnModel().getColumn(9).setPreferredWidth(200);
        iTable.getColumnModel().getColumn(10).setPreferredWidth(30);
        iTable.getColumnModel().getColumn(11).setPreferredWidth(30);
        
		iScrollableTable = new BG_TScrollPane(iTable);

		iAdd = new JButton();
		iAdd.setText("Add");
		iRemove = new JButton();
		iRemove.setText("Remove");
		iMoveUp = new JButton();
		iMoveUp.setText("Move Up");
		iMoveDown = new JButton();
		iMoveDown.setText("Move Down");

		setLayout(new GridBagLayout());

		GridBagConstraints lScrollableTableConstraints = new GridBagConstraints();
		lScrollableTableConstraints.gridx = 0;
		lScrollableTableConstraints.gridy = 0;
		lScrollableTableConstraints.fill = GridBagConstraints.BOTH;
		lScrollableTableConstraints.anchor = GridBagConstraints.NORTHWEST;
		lScrollableTableConstraints.weightx = 0.5f;
		lScrollableTableConstraints.weighty = 0.5f;
		lScrollableTableConstraints.gridheight = 4;
		add(iScrollableTable, lScrollableTableConstraints);

		GridBagConstraints lAddConstraints = new GridBagConstraints();
		lAddConstraints.gridx = 1;
		lAddConstraints.gridy = 0;
		lAddConstraints.fill = GridBagConstraints.HORIZONTAL;
		lAddConstraints.anchor = GridBagConstraints.BASELINE;
		lAddConstraints.insets = new Insets(0, 6, 0, 0);
		add(iAdd, lAddConstraints);

		GridBagConstraints lRemoveConstraints = new GridBagConstraints();
		lRemoveConstraints.gridx = 1;
		lRemoveConstraints.gridy = 1;
		lRemoveConstraints.fill = GridBagConstraints.HORIZONTAL;
		lRemoveConstraints.anchor = GridBagConstraints.BASELINE;
		lRemoveConstraints.insets = new Insets(0, 6, 0, 0);
		add(iRemove, lRemoveConstraints);

		GridBagConstraints lMoveUpConstraints = new GridBagConstraints();
		lMoveUpConstraints.gridx = 1;
		lMoveUpConstraints.gridy = 2;
		lMoveUpConstraints.fill = GridBagConstraints.HORIZONTAL;
		lMoveUpConstraints.anchor = GridBagConstraints.BASELINE;
		lMoveUpConstraints.insets = new Insets(0, 6, 0, 0);
		add(iMoveUp, lMoveUpConstraints);

		GridBagConstraints lMoveDownConstraints = new GridBagConstraints();
		lMoveDownConstraints.gridx = 1;
		lMoveDownConstraints.gridy = 3;
		lMoveDownConstraints.fill = GridBagConstraints.HORIZONTAL;
		lMoveDownConstraints.anchor = GridBagConstraints.BASELINE;
		lMoveDownConstraints.insets = new Insets(0, 6, 0, 0);
		add(iMoveDown, lMoveDownConstraints);

		// Nothing is selected at first, so Remove and the move buttons start disabled.
		UpdateActionListButtons(-1);
	}

	/**
	    This function enables or disables the table and the add button.

	    @param aEnabled	The state (enabled or disabled).
	 */
	public void setEnabled(boolean aEnabled)
	{
		// Only the table and Add follow the enabled state. Remove and the move buttons are driven
		// by the selection.
		super.setEnabled(aEnabled);
		iTable.setEnabled(aEnabled);
		iAdd.setEnabled(aEnabled);
	}

	/**
		This function attaches the selection and button listeners when
		addNotify is called.
	 */
	public void addNotify()
	{
		// Listeners are attached while the panel is displayable and removed again in removeNotify.
		// Showing the panel more than once therefore does not register them twice.
		super.addNotify();

		iTable.getSelectionModel().addListSelectionListener(
			iActionsSelectionListener);
		iAdd.addActionListener(iActionsButtonListener);
		iRemove.addActionListener(iActionsButtonListener);
		iMoveUp.addActionListener(iActionsButtonListener);
		iMoveDown.addActionListener(iActionsButtonListener);
	}

	/**
		This function removes the selection and button listeners when
		removeNotify is called.
	 */
	public void removeNotify()
	{
		super.removeNotify();

		// Mirrors addNotify; every listener added there is removed here.
		iTable.getSelectionModel().removeListSelectionListener(
			iActionsSelectionListener);
		iAdd.removeActionListener(iActionsButtonListener);
		iRemove.removeActionListener(iActionsButtonListener);
		iMoveUp.removeActionListener(iActionsButtonListener);
		iMoveDown.removeActionListener(iActionsButtonListener);
	}

	/**
	 * Clear the cached data.
	 */
	public void clear()
	{
	}

	/**
	 * Returns the option name.
	 * 
	 * @return Returns the option name.
	 */
	public String getOptionName()
	{
		return iOptionsKey;
	}

	/**
	 * Return the option model.
	 * 
	 * @return Returns the option model.
	 */
	public TGF_IOptions getOptionsModel()
	{
		return iOptionsModel;
	}

	/**
	 * Return the folder.
	 * 
	 * @return Returns the folder.
	 */
	public BG_TURL getFolder()
	{
		return iFolder;
	}

	/**
	 * Set the folder.
	 * 
	 * @param aFolder    The new folder.
	 */
	public void setFolder(BG_TURL aFolder)
	{
		// Reloading from the option drops any table edits not yet stored with launch().
		iFolder = aFolder;
		update();
	}

	/**
	 * Return if this part allow public parameter support.
	 * 
	 * @return Returns true if this part allow public parameter support.
	 */
	public boolean getAllowPublicParameterSupport()
	{
		// This panel never allows public parameter support.
		return false;
	}

	/**
		Reloads the table from the run list option.
	 */
	public void update()
	{
		BG_TList lRunList;
        Object o;
        
        // Any value that is not a BG_TList, including a missing option, loads as an empty list and
        // leaves the table with no rows.
        o = iOptionsModel.getOption(iOptionsKey);
        if (o instanceof BG_TList)
            lRunList = (BG_TList) o;
        else
            lRunList = new BG_TList();

        // Existing rows, including the initial blank one, are discarded before loading.
        iTableModel.clear();

		// gId counts the stored groups, so the grid id shown for a row is the position of its
		// group in the option list, not a value read from the option. Saving and reloading
		// renumbers groups from 0 in order; groups saved from grid ids 3 and 7 come back as 0 and
		// 1.
		for (int i = 0, gId = 0; i < lRunList.size(); i++, gId++)
        {
        	Hashtable lRunListEntries = (Hashtable) lRunList.get(i);

       		// These group values are copied into every row built from the group's items.
       		String sequence = (String) lRunListEntries.get("Sequence");
			Integer blockLength = (Integer) lRunListEntries.get("BlockLen");
			Integer gapLength = (Integer) lRunListEntries.get("GapLen");
			Integer optimizer = (Integer) lRunListEntries.get("Optimizer");
			// A missing optimizer reads as 0; the other group values get no such default.
			if (optimizer == null)
				optimizer = new Integer(0);
			
            BG_TList items = (BG_TList) lRunListEntries.get("Items");

            for (int j = 0; j < items.size(); j++)
            {
            	Hashtable item = (Hashtable) items.get(j);
            	String file = (String) item.get("File");
                Integer count = (Integer) item.get("Count");
                Integer first = (Integer) item.get("First");
                Integer last = (Integer) item.get("Last");
                String backFile = (String) item.get("BackFile");
                Integer backFirst = (Integer) item.get("BackFirst");
                Integer backLast = (Integer) item.get("BackLast");
                RunListEntry entry;
                // The back file and back pages are read only when BackFile is present. Otherwise
                // the row keeps an empty back file and back pages 0.
                if (backFile != null)
	                entry = new RunListEntry(gId, file,
	                	count.intValue(), first.intValue(), last.intValue(), sequence,
	                    blockLength.intValue(), gapLength.intValue(),
	                    optimizer.intValue(),
	                    backFile, backFirst.intValue(), backLast.intValue());
                else 
	                entry = new RunListEntry(gId, file,
	                	count.intValue(), first.intValue(), last.intValue(), sequence,
	                    blockLength.intValue(), gapLength.intValue(),
	                    optimizer.intValue()); 
	            iTableModel.addEntry(entry);
			}
        }
	}

	/**
	    Stores the table entries, grouped by grid id, as the run list option.
	 */
	public void launch()
	{
		BG_TList newRunList;

		// An empty table stores an empty list, replacing any run list the option held.
		if (iTableModel.getRowCount() > 0)
		{
			/*
			 * Stop cell editing if the cell editor is defined.
			 */
			TableCellEditor lCellEditor = iTable.getCellEditor();
	        // Ends an open edit first so its value is written into the entry before the rows are
	        // read. Without it the cell being typed in would be saved with its old value.
	        if (lCellEditor != null)
	        	lCellEditor.stopCellEditing();

	    	// -1 is below any grid id the editor accepts. The items == null test starts the first
	    	// group in any case.
	    	int lastGridID = -1;
			String sequence = null;
			int blockLength = 0, gapLength = 0, optimizer = 0;
			
	        Vector lEntries = iTableModel.getEntries();
			newRunList = new BG_TList();
			BG_TList items = null;
			for (Enumeration e = lEntries.elements(); e.hasMoreElements(); )
			{
				RunListEntry entry = (RunListEntry) e.nextElement();
				
				int gridID = entry.getGridID();
				// Rows are grouped only while adjacent rows share a grid id, in table order. Grid
				// ids 0, 0, 1, 0 in that order give three groups, not two. A new group also starts
				// on the first row, when items is still null.
				if (gridID != lastGridID || items == null)
				{
					lastGridID = gridID;

					// Store data for the previous grid id.
					if (items != null && items.size() > 0)
					{
						Hashtable lRunListEntries = new Hashtable(4);
						
						lRunListEntries.put("Sequence", sequence);
						lRunListEntries.put("BlockLen", blockLength);
						lRunListEntries.put("GapLen", gapLength);
						lRunListEntries.put("Optimizer", optimizer);
						lRunListEntries.put("Items", items);
						newRunList.addElement(lRunListEntries);
					}
					
					items = new BG_TList();
					// Sequence, block length, gap length and optimizer are taken from the first
					// row of each group. The values typed into its later rows are not stored.
					sequence = entry.getSequence();
					blockLength = entry.getBlockLength();
					gapLength = entry.getGapLength();
					optimizer = entry.getOptimizer();
				}
				
				Hashtable item = new Hashtable(4);
				// A null file spec is stored as an empty string, so every saved item has a File
				// key.
				if (entry.getFileSpec() != null)
					item.put("File", entry.getFileSpec());
				else
					item.put("File", "");
                // Autoboxing stores these as Integer, the type update() casts them back to.
                item.put("Count", entry.getCount());
                item.put("First", entry.getFirstPage());
                item.put("Last", entry.getLastPage());
				// BackFile is always written, even as an empty string. update() therefore reads
				// BackFirst and BackLast for every item saved here.
				if (entry.getBackFileSpec() != null)
					item.put("BackFile", entry.getBackFileSpec());
				else
					item.put("BackFile", "");
                item.put("BackFirst", entry.getBackFirstPage());
                item.put("BackLast", entry.getBackLastPage());
	            items.addElement(item);
			}
			
			// Store data for the last grid id.
			if (items != null && items.size() > 0)
			{
				Hashtable lRunListEntries = new Hashtable(4);
				
				lRunListEntries.put("Sequence", sequence);
				lRunListEntries.put("BlockLen", blockLength);
				lRunListEntries.put("GapLen", gapLength);
				lRunListEntries.put("Optimizer", optimizer);
				lRunListEntries.put("Items", items);
				newRunList.addElement(lRunListEntries);
			}
		}
		else
	    	newRunList = new BG_TList();
		
		/*
		 * Store option.
		 */
		iOptionsModel.setOption(iOptionsKey, newRunList);
	}

	/**
		This function enables or disables the move and remove buttons
		based upon the currently selected row in the table.

		@param aIndex	The index into the table of the current selection.
	 */
	private void UpdateActionListButtons(int aIndex)
	{
		// Move Up needs a row above, Move Down a row below, and Remove any selected row. Example:
		// with 3 rows, index 0 enables Move Down and Remove, index 2 enables Move Up and Remove,
		// and -1 disables all three.
		iMoveUp.setEnabled(aIndex > 0);
		iMoveDown.setEnabled(aIndex >= 0 && aIndex < iTableModel.getRowCount() - 1);
		iRemove.setEnabled(aIndex >= 0);
	}

	/**
		This class handles the add, remove, move up and move down buttons.
	 */
	private class ActionsButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent aEvent)
		{
			// Add appends a blank row at the end whatever the selection. The blank row has grid id
			// 0.
			if (aEvent.getSource() == iAdd)
				iTableModel.addEntry(new RunListEntry());
			else
			{
				// Selection is single, so this is the selected row, or -1 when there is none.
				int lIndex = iTable.getSelectionModel().getMinSelectionIndex();
				if (lIndex >= 0)
				{
					// Unlike the moves, no row is selected again after a removal.
					if (aEvent.getSource() == iRemove)
						iTableModel.removeEntry(lIndex);
					else
					{
						if (aEvent.getSource() == iMoveUp)
						{
							if (lIndex > 0)
							{
								iTableModel.moveEntryUp(lIndex);
								// Selects the moved row at its new place, so the selection follows
								// the entry and repeated clicks keep moving the same entry.
								iTable.getSelectionModel().setSelectionInterval(
									lIndex - 1, lIndex - 1);
							}
						}
						else
						{
							if (aEvent.getSource() == iMoveDown)
							{
								if (lIndex < iTableModel.getRowCount() - 1)
								{
									iTableModel.moveEntryDown(lIndex);
									// Same as for Move Up, one row further down.
									iTable.getSelectionModel().setSelectionInterval(
										lIndex + 1, lIndex + 1);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
		This class updates the buttons when the table selection changes.
	 */
	private class ActionsSelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent aEvent)
		{
			// Only the final event of a selection change updates the buttons. getMinSelectionIndex
			// gives -1 for an empty selection, which disables them all.
			if (!aEvent.getValueIsAdjusting())
			{
				int lIndex = iTable.getSelectionModel()
					.getMinSelectionIndex();
				UpdateActionListButtons(lIndex);
			}
		}
	}

    /**
     * Table model containing a list of run list entries.
     */
    private static class RunListTableModel extends AbstractTableModel
    {
	    /**
	     * The order of this vector is the row order of the table and so the run list order.
	     */
	    private Vector<RunListEntry> iRunListEntries = new Vector<RunListEntry>();

	    /**
	     * Default constructor.
	     */
	    public RunListTableModel()
	    {
	    }


        public Vector<RunListEntry> getEntries()
        {
	        // Callers get the live vector, not a copy. Changes made through it are not announced
	        // to the table.
	        return iRunListEntries;
        }
        
        /**
         * Remove all entries.
         */
        public void clear()
        {
            iRunListEntries.removeAllElements();
            fireTableDataChanged();
        }

        /**
         * Set the entry at the given row.
         * 
         * @param aRow      The row.
         * @param aEntry 	The entry.
         */
        public void setEntry(int aRow, RunListEntry aEntry)
        {
            iRunListEntries.setElementAt(aEntry, aRow);
            fireTableDataChanged();
        }
        
        /**
         * Add a new entry.
         * 
         * @param aRunListEntry   The entry.
         */
        public void addEntry(RunListEntry aRunListEntry)
        {
            iRunListEntries.add(aRunListEntry);
            fireTableDataChanged();
        }
        
        /**
         * Remove an entry.
         * 
         * @param aIndex    The index.
         */
        public void removeEntry(int aIndex)
        {
            iRunListEntries.removeElementAt(aIndex);
            fireTableDataChanged();
        }
        
        /**
         * Move an entry up.
         * 
         * @param aIndex    The index.
         */
        public void moveEntryUp(int aIndex)
        {
            // Inserting the copy at aIndex - 1 shifts the original to aIndex + 1, which is then
            // removed. Example: [A, B, C] with aIndex 2 becomes [A, C, B, C], then [A, C, B].
            // aIndex must be at least 1.
            iRunListEntries.insertElementAt(
            	iRunListEntries.elementAt(aIndex), aIndex - 1);
            iRunListEntries.removeElementAt(aIndex + 1);
            fireTableDataChanged();
        }

        /**
         * Move an entry down.
         * 
         * @param aIndex    The index.
         */
        public void moveEntryDown(int aIndex)
        {
            // The copy goes to aIndex + 2 so it lands after the next entry. Removing the original
            // at aIndex then leaves it one place lower. Example: [A, B, C] with aIndex 0 becomes
            // [A, B, A, C], then [B, A, C]. aIndex must be below size - 1, or the insert index is
            // out of range.
            iRunListEntries.insertElementAt(
            	iRunListEntries.elementAt(aIndex), aIndex + 2);
            iRunListEntries.removeElementAt(aIndex);
            fireTableDataChanged();
        }

        /**
         * Return the number of columns.
         * 
         * @return Returns the number of columns.
         */
        public int getColumnCount()
        {
            // One column is reported because the value does not depend on the column; see
            // getValueAt.
            return 1;
        }

        /**
         * Return the number of rows.
         * 
         * @return Returns the number of rows.
         */
        public int getRowCount()
        {
            return iRunListEntries.size();
        }

        /**
         * Return the value at from the table.
         * 
         * @param aRowIndex     The row index.
         * @param aColumnIndex  The column index.
         * @return Returns the value at the given row index.
         */
        public Object getValueAt(int aRowIndex, int aColumnIndex)
        {
    		// The column index is ignored. Every column of a row gets the same RunListEntry, and
    		// each column's renderer and editor reads or writes its own field of it. The editors
    		// change that entry in place and hand it back, so a finished edit is already in the
    		// model.
    		return (aRowIndex < iRunListEntries.size() ?
    			iRunListEntries.elementAt(aRowIndex) : null);
        }
    }
    
    /**
     * Formatter that formats the grid id of a run list entry as an integer.
     */
    private static class GridIDFormatter implements BG_IFormatter
    {
        /**
         * Integer format without grouping, shared by the subclasses below, so 12345 shows as
         * "12345" rather than "12,345".
         */
        protected NumberFormat iFormatter;

        public GridIDFormatter()
        {
        	iFormatter = DecimalFormat.getIntegerInstance();
            iFormatter.setGroupingUsed(false);
        }

        /**
         * Format the given object to a simple string.
         * 
         * @param aObject   The object to format.
         * @return The string for the given object.
         */
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            // An absent entry, such as a row past the end, shows as an empty cell.
            if (lRunListEntry == null)
                return "";
            return iFormatter.format(lRunListEntry.getGridID());
        }
    }

    /**
     * The subclasses only change which field is formatted. Each keeps the integer format built in
     * GridIDFormatter.
     */
    private static class CountFormatter extends GridIDFormatter
    {
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            if (lRunListEntry == null)
                return "";
            return iFormatter.format(lRunListEntry.getCount());
        }
    }
    
    private static class FirstPageFormatter extends GridIDFormatter
    {
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            if (lRunListEntry == null)
                return "";
            return iFormatter.format(lRunListEntry.getFirstPage());
        }
    }
    
    private static class LastPageFormatter extends GridIDFormatter
    {
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            if (lRunListEntry == null)
                return "";
            return iFormatter.format(lRunListEntry.getLastPage());
        }
    }

    private static class BlockLenFormatter extends GridIDFormatter
    {
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            if (lRunListEntry == null)
                return "";
            return iFormatter.format(lRunListEntry.getBlockLength());
        }
    }
    
    private static class GapLenFormatter extends GridIDFormatter
    {
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            if (lRunListEntry == null)
                return "";
            return iFormatter.format(lRunListEntry.getGapLength());
        }
    }
    
    private static class OptimizerFormatter extends GridIDFormatter
    {
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            if (lRunListEntry == null)
                return "";
            return iFormatter.format(lRunListEntry.getOptimizer());
        }
    }
    
    private static class BackFirstPageFormatter extends GridIDFormatter
    {
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            if (lRunListEntry == null)
                return "";
            return iFormatter.format(lRunListEntry.getBackFirstPage());
        }
    }
    
    private static class BackLastPageFormatter extends GridIDFormatter
    {
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            if (lRunListEntry == null)
                return "";
            return iFormatter.format(lRunListEntry.getBackLastPage());
        }
    }
    
    /**
     * Formatter that shows the file spec of a run list entry.
     */
    private static class FileSpecFormatter implements BG_IFormatter
    {

        /**
         * Format the given object to a simple string.
         * 
         * @param aObject   The object to format.
         * @return The string for the given object.
         */
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            if (lRunListEntry == null)
                return "";
            // The stored text is shown as it is; no URL parsing is done for display.
            return lRunListEntry.getFileSpec();
        }
    }
    
    private static class SequenceFormatter implements BG_IFormatter
    {
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            if (lRunListEntry == null)
                return "";
            return lRunListEntry.getSequence();
        }
    }
    
    private static class BackFileSpecFormatter implements BG_IFormatter
    {
        public String getString(Object aObject)
        {
        	RunListEntry lRunListEntry = (RunListEntry) aObject;
            if (lRunListEntry == null)
                return "";
            return lRunListEntry.getBackFileSpec();
        }
    }
    
    /**
     * Editor for the grid id of a run list entry.
     */
    private static class GridIDEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        /**
         * The edited entry is held from getTableCellEditorComponent until getCellEditorValue,
         * since one editor instance serves the whole column.
         */
        private BG_TNumericTextField iComponent = new BG_TNumericTextField();
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public GridIDEditor()
        {
        	iComponent.setAllowEmpty(true);
        	iComponent.SetParseIntegerOnly(true);
        	iComponent.setFloat(false);

        	// Grid ids range from 0 to Integer.MAX_VALUE. An empty field is allowed and is stored
        	// as 0.
        	iComponent.setMin(0);
        	iComponent.SetMax(Integer.MAX_VALUE);
        	iComponent.getFormat().setGroupingUsed(false);
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
        	// Commits the typed text first so getValue returns what was typed, not the value last
        	// set.
        	iComponent.commitEdit();

        	Number lNumber = (Number) iComponent.getValue();
            
            // Empty input gives a null value, which is stored as 0.
            if (iEntry != null)
                iEntry.setGridID(lNumber == null ? 0 : lNumber.intValue());
            
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            // A null value, for a row past the end, starts the editor empty, and nothing is
            // written back.
            iEntry = (RunListEntry) aValue;
            if (iEntry == null)
                iComponent.setText(null);
            else
                iComponent.setValue(iEntry.getGridID());

            return iComponent;
        }
    }

    /**
     * Editor for the file spec of a run list entry.
     */
    private static class FileSpecEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        private BG_TBG_TURL iComponent = new BG_TBG_TURL(false);
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public FileSpecEditor()
        {
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
        	String lResult = null;
        	// The input is first read as a BG_TURL. If that throws, the raw output directory text
        	// is kept instead, so a spec that is not a valid URL survives editing.
        	try
        	{
        		BG_TURL lUrl = iComponent.GetBG_TURL();
        		if (lUrl != null)
        			lResult = lUrl.toString();
        	}
        	catch (Exception e)
        	{ lResult = iComponent.getOutputDir(); }
            // A null result, with neither a URL nor text, is stored as an empty string.
            if (iEntry != null)
                iEntry.setFileSpec(lResult == null ? "" : lResult);
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            iEntry = (RunListEntry) aValue;
            if (iEntry == null || iEntry.getFileSpec() == null)
            	iComponent.setOutputDir(null);
            else
            {
            	String lValue = iEntry.getFileSpec();
            	// An empty spec is set directly as text rather than parsed as a BG_TURL.
            	if (lValue.length() > 0)
            	{
		            try
		            {
		            	// A spec that cannot be turned into a BG_TURL is shown as plain text
		            	// instead.
		            	BG_TURL lResult = new BG_TURL(iEntry.getFileSpec());
		            	iComponent.update(lResult, null);
		            }
		            catch (Exception e)
		            {
		            	iComponent.setOutputDir(lValue);
		            }
		        }
		        else
	            	iComponent.setOutputDir(lValue);
            }

            return iComponent;
        }
    }

    /**
     * Editor for the sequence of a run list entry.
     */
    private static class SequenceEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        private BG_TTextField iComponent = new BG_TTextField(3);
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public SequenceEditor()
        {
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
            // The text is stored as typed; null becomes an empty string.
            String lResult = iComponent.getText();
            if (iEntry != null)
                iEntry.setSequence(lResult == null ? "" : lResult);
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            iEntry = (RunListEntry) aValue;
            if (iEntry == null)
                iComponent.setText(null);
            else
                iComponent.setText(iEntry.getSequence());

            return iComponent;
        }
    }

    /**
     * Editor for the count of a run list entry.
     */
    private static class CountEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        private BG_TNumericTextField iComponent = new BG_TNumericTextField();
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public CountEditor()
        {
        	iComponent.setAllowEmpty(true);
        	iComponent.SetParseIntegerOnly(true);
        	iComponent.setFloat(false);

        	// Counts range from 0 to Integer.MAX_VALUE. An empty field is stored as 0.
        	iComponent.setMin(0);
        	iComponent.SetMax(Integer.MAX_VALUE);
        	iComponent.getFormat().setGroupingUsed(false);
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
        	// Commits the typed text first; see GridIDEditor.
        	iComponent.commitEdit();

        	Number lNumber = (Number) iComponent.getValue();
            
            if (iEntry != null)
                iEntry.setCount(lNumber == null ? 0 : lNumber.intValue());
            
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            iEntry = (RunListEntry) aValue;
            if (iEntry == null)
                iComponent.setText(null);
            else
                iComponent.setValue(iEntry.getCount());

            return iComponent;
        }
    }

    /**
     * Editor for the first page of a run list entry.
     */
    private static class FirstPageEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        private BG_TNumericTextField iComponent = new BG_TNumericTextField();
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public FirstPageEditor()
        {
        	iComponent.setAllowEmpty(true);
        	iComponent.SetParseIntegerOnly(true);
        	iComponent.setFloat(false);

        	// First pages range from 0 to Integer.MAX_VALUE. An empty field is stored as 0.
        	iComponent.setMin(0);
        	iComponent.SetMax(Integer.MAX_VALUE);
        	iComponent.getFormat().setGroupingUsed(false);
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
        	// Commits the typed text first; see GridIDEditor.
        	iComponent.commitEdit();

        	Number lNumber = (Number) iComponent.getValue();
            
            if (iEntry != null)
                iEntry.setFirstPage(lNumber == null ? 0 : lNumber.intValue());
            
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            iEntry = (RunListEntry) aValue;
            if (iEntry == null)
                iComponent.setText(null);
            else
                iComponent.setValue(iEntry.getFirstPage());

            return iComponent;
        }
    }

    /**
     * Editor for the last page of a run list entry.
     */
    private static class LastPageEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        private BG_TNumericTextField iComponent = new BG_TNumericTextField();
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public LastPageEditor()
        {
        	iComponent.setAllowEmpty(true);
        	iComponent.SetParseIntegerOnly(true);
        	iComponent.setFloat(false);

        	// Last pages range from 0 to Integer.MAX_VALUE. Nothing here checks them against the
        	// first page.
        	iComponent.setMin(0);
        	iComponent.SetMax(Integer.MAX_VALUE);
        	iComponent.getFormat().setGroupingUsed(false);
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
        	// Commits the typed text first; see GridIDEditor.
        	iComponent.commitEdit();

        	Number lNumber = (Number) iComponent.getValue();
            
            if (iEntry != null)
                iEntry.setLastPage(lNumber == null ? 0 : lNumber.intValue());
            
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            iEntry = (RunListEntry) aValue;
            if (iEntry == null)
                iComponent.setText(null);
            else
                iComponent.setValue(iEntry.getLastPage());

            return iComponent;
        }
    }

    /**
     * Editor for the block length of a run list entry.
     */
    private static class BlockLenEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        private BG_TNumericTextField iComponent = new BG_TNumericTextField();
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public BlockLenEditor()
        {
        	iComponent.setAllowEmpty(true);
        	iComponent.SetParseIntegerOnly(true);
        	iComponent.setFloat(false);

        	// Block length is the only field that accepts -1; its range is -1 to
        	// Integer.MAX_VALUE. An empty field is still stored as 0, not -1.
        	iComponent.setMin(-1);
        	iComponent.SetMax(Integer.MAX_VALUE);
        	iComponent.getFormat().setGroupingUsed(false);
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
        	// Commits the typed text first; see GridIDEditor.
        	iComponent.commitEdit();

        	Number lNumber = (Number) iComponent.getValue();
            
            if (iEntry != null)
                iEntry.setBlockLength(lNumber == null ? 0 : lNumber.intValue());
            
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            iEntry = (RunListEntry) aValue;
            if (iEntry == null)
                iComponent.setText(null);
            else
                iComponent.setValue(iEntry.getBlockLength());

            return iComponent;
        }
    }

    /**
     * Editor for the gap length of a run list entry.
     */
    private static class GapLenEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        private BG_TNumericTextField iComponent = new BG_TNumericTextField();
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public GapLenEditor()
        {
        	iComponent.setAllowEmpty(true);
        	iComponent.SetParseIntegerOnly(true);
        	iComponent.setFloat(false);

        	// Gap lengths range from 0 to Integer.MAX_VALUE. An empty field is stored as 0.
        	iComponent.setMin(0);
        	iComponent.SetMax(Integer.MAX_VALUE);
        	iComponent.getFormat().setGroupingUsed(false);
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
        	// Commits the typed text first; see GridIDEditor.
        	iComponent.commitEdit();

        	Number lNumber = (Number) iComponent.getValue();
            
            if (iEntry != null)
                iEntry.setGapLength(lNumber == null ? 0 : lNumber.intValue());
            
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            iEntry = (RunListEntry) aValue;
            if (iEntry == null)
                iComponent.setText(null);
            else
                iComponent.setValue(iEntry.getGapLength());

            return iComponent;
        }
    }

    /**
     * Editor for the optimizer of a run list entry.
     */
    private static class OptimizerEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        private BG_TNumericTextField iComponent = new BG_TNumericTextField();
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public OptimizerEditor()
        {
        	iComponent.setAllowEmpty(true);
        	iComponent.SetParseIntegerOnly(true);
        	iComponent.setFloat(false);

        	iComponent.setMin(0);
        	// Optimizer values are limited to 0, 1 and 2. An empty field is stored as 0, the same
        	// default update() uses when the option has none.
        	iComponent.SetMax(2);
        	iComponent.getFormat().setGroupingUsed(false);
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
        	// Commits the typed text first; see GridIDEditor.
        	iComponent.commitEdit();

        	Number lNumber = (Number) iComponent.getValue();
            
            if (iEntry != null)
                iEntry.setOptimizer(lNumber == null ? 0 : lNumber.intValue());
            
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            iEntry = (RunListEntry) aValue;
            if (iEntry == null)
                iComponent.setText(null);
            else
                iComponent.setValue(iEntry.getOptimizer());

            return iComponent;
        }
    }

    /**
     * Editor for the back file spec of a run list entry.
     */
    private static class BackFileSpecEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        private BG_TBG_TURL iComponent = new BG_TBG_TURL(false);
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public BackFileSpecEditor()
        {
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
        	String lResult = null;
        	// Same fallback as FileSpecEditor: a BG_TURL if one can be built, else the raw output
        	// directory text.
        	try
        	{
        		BG_TURL lUrl = iComponent.GetBG_TURL();
        		if (lUrl != null)
        			lResult = lUrl.toString();
        	}
        	catch (Exception e)
        	{ lResult = iComponent.getOutputDir(); }
            // A null result is stored as an empty string, which launch() saves as an empty
            // BackFile.
            if (iEntry != null)
                iEntry.setBackFileSpec(lResult == null ? "" : lResult);
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            iEntry = (RunListEntry) aValue;
            if (iEntry == null || iEntry.getBackFileSpec() == null)
            	iComponent.setOutputDir(null);
            else
            {
            	String lValue = iEntry.getBackFileSpec();
            	// An empty back spec is set directly as text rather than parsed.
            	if (lValue.length() > 0)
            	{
		            try
		            {
		            	// A back spec that cannot be turned into a BG_TURL is shown as plain text
		            	// instead.
		            	BG_TURL lResult = new BG_TURL(iEntry.getBackFileSpec());
		            	iComponent.update(lResult, null);
		            }
		            catch (Exception e)
		            {
		            	iComponent.setOutputDir(lValue);
		            }
		        }
		        else
	            	iComponent.setOutputDir(lValue);
            }

            return iComponent;
        }
    }

    /**
     * Editor for the back first page of a run list entry.
     */
    private static class BackFirstPageEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        private BG_TNumericTextField iComponent = new BG_TNumericTextField();
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public BackFirstPageEditor()
        {
        	iComponent.setAllowEmpty(true);
        	iComponent.SetParseIntegerOnly(true);
        	iComponent.setFloat(false);

        	// Back first pages range from 0 to Integer.MAX_VALUE. An empty field is stored as 0.
        	iComponent.setMin(0);
        	iComponent.SetMax(Integer.MAX_VALUE);
        	iComponent.getFormat().setGroupingUsed(false);
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
        	// Commits the typed text first; see GridIDEditor.
        	iComponent.commitEdit();

        	Number lNumber = (Number) iComponent.getValue();
            
            if (iEntry != null)
                iEntry.setBackFirstPage(lNumber == null ? 0 : lNumber.intValue());
            
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            iEntry = (RunListEntry) aValue;
            if (iEntry == null)
                iComponent.setText(null);
            else
                iComponent.setValue(iEntry.getBackFirstPage());

            return iComponent;
        }
    }

    /**
     * Editor for the back last page of a run list entry.
     */
    private static class BackLastPageEditor extends AbstractCellEditor implements
            TableCellEditor
    {
        private BG_TNumericTextField iComponent = new BG_TNumericTextField();
        private RunListEntry iEntry;

        /**
         * Default constructor.
         */
        public BackLastPageEditor()
        {
        	iComponent.setAllowEmpty(true);
        	iComponent.SetParseIntegerOnly(true);
        	iComponent.setFloat(false);

        	// Back last pages range from 0 to Integer.MAX_VALUE. Nothing here checks them against
        	// the back first page.
        	iComponent.setMin(0);
        	iComponent.SetMax(Integer.MAX_VALUE);
        	iComponent.getFormat().setGroupingUsed(false);
        }

        /**
         * Return the value edited by this cell editor.
         * 
         * @return Returns the value edited by this cell editor.
         */
        public Object getCellEditorValue()
        {
        	// Commits the typed text first; see GridIDEditor.
        	iComponent.commitEdit();

        	Number lNumber = (Number) iComponent.getValue();
            
            if (iEntry != null)
                iEntry.setBackLastPage(lNumber == null ? 0 : lNumber.intValue());
            
            return iEntry;
        }

        /**
         * This function is overridden to supply a suitable editor for
         * a table cell.
         * 
         * @param aTable The JTable in which this editor is used.
         * @param aValue The value of the cell to be edited.
         * @param aIsSelected True == cell is to be highlighted.
         * @param aRow The row of the cell being edited.
         * @param aColumn The column of the cell being edited.
         * @return The component to be used for editing.
         */
        public Component getTableCellEditorComponent(JTable aTable,
                Object aValue, boolean aIsSelected, int aRow, int aColumn)
        {
            iEntry = (RunListEntry) aValue;
            if (iEntry == null)
                iComponent.setText(null);
            else
                iComponent.setValue(iEntry.getBackLastPage());

            return iComponent;
        }
    }
}
