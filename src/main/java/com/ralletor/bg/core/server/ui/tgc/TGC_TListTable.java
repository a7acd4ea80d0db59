package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientBox;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Panel containing a table that shows the value of a list option.
 */
public class TGC_TListTable 
	extends JPanel
	implements BG_IFreeable
{
	/**
	 * Marks a drag as coming from a list table. The flavor carries no data; the rows to move are
	 * taken from the table selection.
	 */
	public static final DataFlavor listTableFlavor = new DataFlavor(TGC_TListTable.class, "TGC_TListTable");
	
	public enum InsertPolicy
	{
		INSERT_ROWS_ABOVE,
		INSERT_ROWS_BELOW
	};

	private InsertPolicy mInsertPolicy = InsertPolicy.INSERT_ROWS_BELOW;
	
	private class SelectionHandler
		implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent aEvent)
		{
			updateButtons();
		}
	}
	
	/**
	 * Single-column model in which each row is one Hashtable. Every change is written back to the
	 * option immediately.
	 */
	private class ListTableModel
		extends AbstractTableModel
	{
		private TGF_IOptions mOptions;
		private String mOptionName;
		private Vector<Hashtable<String, Object>> mValues = 
			new Vector<Hashtable<String, Object>>();
		
		public ListTableModel(TGF_IOptions aOptions, String aOptionName)
		{
			mOptions = aOptions;
			mOptionName = aOptionName;
		}
		
		public int getColumnCount()
		{ // for the table we store a Hashtable in each cell
			return 1;
		}

		public int getRowCount()
		{
			return mValues.size();
		}

		public Object getValueAt(int aRowIndex, int aColumnIndex)
		{
			return mValues.get(aRowIndex);
		}
		
		public void setValueAt(Object aValue, int aRowIndex, int aColumnIndex)
		{
			// The same copy-before-change rule applies here as in the other mutators. aValue must
			// be a Hashtable, or the cast throws.
			mValues = new Vector<Hashtable<String, Object>>(mValues);
			mValues.set(aRowIndex, (Hashtable<String, Object>)aValue);
			mOptions.setOption(mOptionName, mValues);
			fireTableRowsUpdated(aRowIndex, aRowIndex);
		}
		
		/**
		 * Returns the first row for which the comparator reports equality, or -1. The stored row
		 * is passed first and the candidate second.
		 */
		public int indexOf(Hashtable<String, Object> aObject, EqualityComparator aComparator)
		{
			for (int i = 0; 
				 i < mValues.size(); 
				 i++)
			{
				if (aComparator.equals(mValues.get(i), aObject))
				{
					return i;
				}
			}

			return -1;
		}
		
		/**
		 * Moves the rows at the given model indices so that they form one block, in their original
		 * relative order, at aModelTargetIndex. The target is an insertion index counted in the
		 * list before removal, as a drop location is. The array is sorted in place, so the
		 * caller's array is reordered.
		 */
		private void moveRowsTo(int[] aModelIndices, int aModelTargetIndex)
		{
			Arrays.sort(aModelIndices);

			int localModelTarget = aModelTargetIndex;

			// The list is copied before it changes, so the Vector previously handed to the options
			// model is never mutated. setOption always receives a new instance.
			mValues = new Vector<Hashtable<String, Object>>(mValues);

			Vector<Hashtable<String, Object>> movedValues = 
				new Vector<Hashtable<String, Object>>(aModelIndices.length);
				
			// Rows are removed from the highest index down so that the lower indices still point
			// at the same rows. Every removed row that lay above the target shifts the target up
			// by one. Example: rows a0..a5, move [1,3] to 5. Removing 3 moves the target to 4, and
			// removing 1 moves it to 3, leaving a0,a2,a4,a5.
			for (int i = aModelIndices.length - 1; 
				 i >= 0; 
				 i--)
			{
				int modelIndex = aModelIndices[i];
				movedValues.add(mValues.remove(modelIndex));
				if (modelIndex < localModelTarget)
				{
					localModelTarget--;
				}
			}
				
			// movedValues holds the rows in descending order, and each one is inserted at the same
			// index, which pushes the earlier ones down. The block therefore ends up in ascending
			// order. Continuing the example: a3 then a1 go in at index 3, giving
			// a0,a2,a4,a1,a3,a5.
			for (Hashtable<String, Object> value : movedValues)
			{
				mValues.insertElementAt(value, localModelTarget);
			}

			mOptions.setOption(mOptionName, mValues);
			fireTableDataChanged();
			
			// The moved block is reselected, here rows 3..4, so a repeated move acts on the same
			// rows.
			int firstViewRow = mTable.convertToView(localModelTarget);
			int lastViewRow = mTable.convertToView(localModelTarget + aModelIndices.length - 1);
			mTable.setRowSelectionInterval(Math.min(firstViewRow, lastViewRow), Math.max(firstViewRow, lastViewRow));
		}
		
		private void addValueAt(int aIndex, Hashtable<String, Object> aValue)
		{
			mValues = new Vector<Hashtable<String, Object>>(mValues);
			mValues.add(aIndex, aValue);
			mOptions.setOption(mOptionName, mValues);
			fireTableRowsInserted(aIndex, aIndex);
		}
		
		private void replaceValueAt(int aIndex, Hashtable<String, Object> aValue)
		{
			mValues = new Vector<Hashtable<String, Object>>(mValues);
			mValues.set(aIndex, aValue);
			mOptions.setOption(mOptionName, mValues);
			fireTableRowsUpdated(aIndex, aIndex);
		}
		
		private void deleteValueAt(int[] aIndices)
		{
			// The array is sorted in place, and removal runs from the highest index down so that
			// each fired index matches the row removed at that moment.
			Arrays.sort(aIndices);
			mValues = new Vector<Hashtable<String, Object>>(mValues);
			
			for (int i = aIndices.length - 1; 
				 i >= 0; 
				 i--)
			{
				mValues.remove(aIndices[i]);
				fireTableRowsDeleted(aIndices[i], aIndices[i]);
			}
			
			mOptions.setOption(mOptionName, mValues);
		}
		
		private void update()
		{
			Object optionValue = mOptions.getOption(mOptionName);
			
			if (optionValue instanceof Vector)
			{
				// The Vector stored in the options model is kept as is, without a copy. This is
				// why every mutator copies mValues before changing it. Any value that is not a
				// Vector, including null, shows as an empty table.
				mValues = (Vector)optionValue;
			}
			else
			{
				mValues = new Vector<Hashtable<String, Object>>();
			}
			
			fireTableDataChanged();
		}
	}

	/**
	 * Custom transferable to handle sort operations within the table, by returning a transferable
	 * with a custom flavor.
	 */
	private class ListTransferable
		implements Transferable
	{
		private ArrayList<DataFlavor> mFlavors = new ArrayList<DataFlavor>();
		
		public ListTransferable(JTable aTable)
		{
			this.mFlavors.add(listTableFlavor);
		}
		
		public Object getTransferData(DataFlavor aFlavor)
			throws UnsupportedFlavorException, IOException
		{
			if (aFlavor.equals(listTableFlavor))
			{
				// The flavor only signals an internal move, so there is no payload. importData
				// never reads it.
				return null;
			}
			else
			{
				throw new UnsupportedFlavorException(aFlavor);
			}
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			DataFlavor[] flavors = new DataFlavor[this.mFlavors.size()];
			return this.mFlavors.toArray(flavors);
		}

		public boolean isDataFlavorSupported(DataFlavor aFlavor)
		{
			return this.mFlavors.contains(aFlavor);
		}
	}
	
	/**
	 * Custom transfer handler that allows to drag around entries in the table to reorder them.
	 * Doesn't allow to accept external data.
	 * Assumes that the table has the ListTableModel as its model, since the dataflavor is
	 * specific for this component.
	 */
	private class ListTransferHandler 
		extends TransferHandler
	{
		/**
		 * Accepts only drops with the internal flavor onto this same table. Pastes and drops from
		 * other components are refused.
		 */
		public boolean canImport(TransferSupport aSupport)
		{
			if (!aSupport.isDrop())
			{
				return false;
			}
			
			if (!aSupport.isDataFlavorSupported(listTableFlavor))
			{
				return false;
			}
			
			if (mTable != aSupport.getComponent())
			{
				return false;
			}
			
			return true;
		}

		public boolean importData(TransferSupport aSupport)
		{
			if (!this.canImport(aSupport))
			{
				return false;
			}

			// retrieve the drop location
			JTable.DropLocation dropLocation = 
				(JTable.DropLocation)aSupport.getDropLocation();
			// With DropMode.INSERT_ROWS this is an insertion index between rows, which is the form
			// moveRowsTo expects.
			int dropRow = dropLocation.getRow();
			
			// the selection still holds the dragged rows
			int[] modelRows = mTable.getSelectedRows();
			mTableModel.moveRowsTo(modelRows, dropRow);

			return true;
		}
		
        @Override
        public int getSourceActions(JComponent c) 
        {
            return MOVE;
        }    

        @Override
		public Icon getVisualRepresentation(Transferable aTransferable)
		{
			return null;
		}

		@Override
        protected Transferable createTransferable(javax.swing.JComponent c) 
        {
            return new ListTransferable(mTable);
        }
	}
	
	private class ActionButton
		extends JButton
	{
		private JPopupMenu mPopupMenu;
		
		public ActionButton(Icon aIcon)
		{
			super(aIcon);
			
			this.addMouseListener(new MouseHandler());
		}
		
		public void setPopupMenu(JPopupMenu aPopupMenu)
		{
			mPopupMenu = aPopupMenu;
		}
		
		private class MouseHandler
			extends MouseAdapter
		{
			@Override
			public void mousePressed(MouseEvent aEvent)
			{
				if (mPopupMenu != null)
				{
					// Opens the menu directly below the button, on press rather than on click.
					mPopupMenu.show(ActionButton.this, 0, ActionButton.this.getHeight());
				}
			}
		}
	}
	
	private class ActionMenu
		extends JPopupMenu
	{
		@Override
		public void show(Component aInvoker, int aX, int aY)
		{
			// The menu is rebuilt on every show. Its only entry is the shared duplicate action,
			// which carries its own enabled state.
			this.removeAll();
			this.add(new JMenuItem(mDuplicateAction));
			super.show(aInvoker, aX, aY);
		}
	}
	
	private class AddRowHandler
		implements ActionListener
	{
		public void actionPerformed(ActionEvent aEvent)
		{
			add();
		}
	}

	private class RemoveRowsHandler
		implements ActionListener
	{
		public void actionPerformed(ActionEvent aEvent)
		{
			remove();
		}
	}
	
	private class MoveUpHandler
		implements ActionListener
	{
		public void actionPerformed(ActionEvent aEvent)
		{
			int[] viewRows = mTable.getSelectedRows();
			int[] modelRows = new int[]{mTable.convertToModel(viewRows[0])};
			// The target is the row shown above the selected row, which moves the row up by one. The
			// button is enabled only when exactly one row is selected and it is not the first row.
			mTableModel.moveRowsTo(modelRows, mTable.convertToModel(viewRows[0] - 1));
		}
	}
	
	private class MoveDownHandler
		implements ActionListener
	{
		public void actionPerformed(ActionEvent aEvent)
		{
			int[] viewRows = mTable.getSelectedRows();
			int[] modelRows = new int[]{mTable.convertToModel(viewRows[viewRows.length - 1])};
			// The target is counted before removal, so "+2" is needed to land one row lower.
			// Example: row 2 with target 4; removing row 2 makes the target 3, and the row is
			// reinserted at 3. The button is enabled only when exactly one row is selected and it
			// is not the last row.
			mTableModel.moveRowsTo(modelRows, mTable.convertToModel(viewRows[viewRows.length - 1] + 1) + 1);
		}
	}
	
	private class DuplicateAction
		extends AbstractAction
	{
		public DuplicateAction()
		{
			super(Loc.translate("p.m.DUPLICATE") + "...");
		}
		
		public void actionPerformed(ActionEvent aEvent)
		{
			TGC_TListTable.this.duplicate();
		}
	}
	
	private class EditRowHandler
		extends MouseAdapter
	{
        @Override
		public void mouseClicked(MouseEvent aEvent)
		{
			if (aEvent.getClickCount() == 2 && aEvent.getButton() == MouseEvent.BUTTON1)
			{
				edit();
			}
		}
	}
	
	private class DeleteRowsAction
		extends AbstractAction
	{
        /**
         * Invoked to delete the rows selected in the table.
         */
		public void actionPerformed(ActionEvent aEvent)
		{
			// The Delete key goes through the remove button, so the shortcut obeys the same rules
			// as the button: visible, enabled, a selection, and removal allowed.
			if (mRemoveButton.isVisible() && mRemoveButton.isEnabled())
			{
				mRemoveButton.doClick();
			}
		}
	}

	private class SelectionModelChangeHandler
		implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			// Moves the selection listener when the table gets a new selection model, so button
			// states keep following the selection.
			ListSelectionModel oldSelectionModel = (ListSelectionModel)aEvent.getOldValue();
			if (oldSelectionModel != null)
			{
				oldSelectionModel.removeListSelectionListener(mSelectionHandler);
			}
			ListSelectionModel newSelectionModel = (ListSelectionModel)aEvent.getNewValue();
			if (newSelectionModel != null)
			{
				newSelectionModel.addListSelectionListener(mSelectionHandler);
			}
		}
	}
	
	/**
	 * Convenience callback to allow user to add or edit rows.
	 */
	public interface Editor
	{
		/**
		 * @param aParent The window containing the table
		 * @param aValue The previous value of the edited cell
		 */
		public Hashtable<String, Object> editValue(Window aParent, Hashtable<String, Object> aValue);
	}
	
	/**
	 * Allows comparing table entries to avoid duplicates.
	 */
	public interface EqualityComparator
	{
	    public boolean equals(Hashtable<String, Object> aObject1, Hashtable<String, Object> aObject2);
	}

	private TGF_IOptions mOptionsModel;

	private String mOptionName;

	private ListTableModel mTableModel;

	private BG_TListTable<Hashtable<String, Object>> mTable;

	private BG_TScrollPane mScrollableTable;

	private Editor mEditor;

	private Component mButtonContainer;

	private JButton mAddButton;

	private JButton mRemoveButton;

	private JButton mUpButton;

	private JButton mDownButton;

	private ActionButton mActionButton;

	private JButton mDuplicateButton;

	private Action mDuplicateAction;

	private boolean mDuplicatesAllowed = true;

	private boolean mRemoveAllowed = true;

	private EqualityComparator mEqualityComparator;

	private SelectionHandler mSelectionHandler;

	private Publishable mPublishable;

	private AT_ITypeInfo mTypeInfo;
	
	/**
	 * @param aOptionsModel Model providing access to the options, must not be null
	 * @param aOptionName Name of the option wrapped by the list table
	 */
	public TGC_TListTable(TGF_IOptions aOptionsModel, String aOptionName)
	{
		this(aOptionsModel, aOptionName, false);
	}
    /**
     * Constructs a list table.
     * Provides access to all cells of the table for customization via setCellRenderer.
     * Provides access to the header of the table via setColumnName.
     * @param aOptionsModel The options model of the aOptionName.
     * @param aOptionName The name of the data field of the affected option.
     * @param aShowMoveButtons Whether buttons for moving rows up and down are shown.
     */
	
	public TGC_TListTable(TGF_IOptions aOptionsModel, String aOptionName, boolean aShowMoveButtons)
	{
		setOpaque(false);

		mOptionsModel = aOptionsModel;
		mOptionName = aOptionName;

		mSelectionHandler = new SelectionHandler();
		
		mTableModel = new ListTableModel(aOptionsModel, aOptionName);
		
		// create the table and the scroll pane
		mTable = new BG_TListTable<Hashtable<String, Object>>(mTableModel);
		mTable.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
		mTable.setVisibleRowCount(5);
		mScrollableTable = new BG_TScrollPane(mTable);
		
		// create the action for duplicating the selected entry
		mDuplicateAction = new DuplicateAction();
		mDuplicateAction.setEnabled(false);
		
        // create the components of the button panel
        if (BG_TSystem.MAC_OS_X)
        {
		// create buttons with custom shapes
		mAddButton = 
		    new JButton(BG_TImageIcon.LoadImageFor("mac_plus"));
		mAddButton.setUI(new BG_TSegmentedGradientButtonUI());
		mRemoveButton = 
		    new JButton(BG_TImageIcon.LoadImageFor("mac_min"));
		mRemoveButton.setUI(new BG_TSegmentedGradientButtonUI());
		mRemoveButton.setEnabled(false);
		
		mActionButton = 
                new ActionButton(BG_TImageIcon.LoadImageFor("mac_action"));
		mActionButton.setUI(new BG_TSegmentedGradientButtonUI());
		
		// expose the action menu button only if explicitly required 
		mActionButton.setPopupMenu(new ActionMenu());
		mActionButton.setVisible(false);
		
		// Move buttons exist only when requested. Elsewhere they are null, hence the null checks.
		if (aShowMoveButtons)
		{
                mUpButton = 
                        new JButton(BG_TImageIcon.LoadImageFor("mac_up"));
    		    mUpButton.setUI(new BG_TSegmentedGradientButtonUI());
    		    mUpButton.setEnabled(false);
    		    
                mDownButton = 
                        new JButton(BG_TImageIcon.LoadImageFor("mac_down"));
    		    mDownButton.setUI(new BG_TSegmentedGradientButtonUI());
    		    mDownButton.setEnabled(false);
		}
		
		BG_TSegmentedGradientBox buttonPanelMac = new BG_TSegmentedGradientBox();
		buttonPanelMac.add(mAddButton);
		buttonPanelMac.add(mRemoveButton);
		buttonPanelMac.add(mActionButton);
		if (mUpButton != null)
		{
		    buttonPanelMac.add(mUpButton);
		}
		if (mDownButton != null)
		{
		    buttonPanelMac.add(mDownButton);
		}
		buttonPanelMac.add(BG_TSegmentedGradientBox.createHorizontalGlue());
		
		// place the components in the panel
		this.setBorder(mScrollableTable.getBorder());
		// The scroll pane's border is moved to the whole panel, so it surrounds both the table and
		// the buttons.
		mScrollableTable.setBorder(BorderFactory.createEmptyBorder());
		this.setLayout(new BorderLayout(0, 0));
		this.add(mScrollableTable, BorderLayout.CENTER);
		                       
		this.add(buttonPanelMac, BorderLayout.SOUTH);
		
		mButtonContainer = buttonPanelMac;
        }
        else
        {    
        mAddButton = new JButton(Loc.translate("applications.caption.ADD"));
        mAddButton.setOpaque(false);
        mRemoveButton = new JButton(Loc.translate("applications.caption.REMOVE"));
        mRemoveButton.setOpaque(false);
        mRemoveButton.setEnabled(false);
        mDuplicateButton = new JButton(mDuplicateAction);
        mDuplicateButton.setText(Loc.translate("p.m.DUPLICATE"));
        // The duplicate button stays hidden until setDuplicateActionVisible(true).
        mDuplicateButton.setVisible(false);
        mDuplicateButton.setOpaque(false);
        
        if (aShowMoveButtons)
        {
            mUpButton = new JButton(Loc.translate("applications.caption.MOVE_UP"));
            mUpButton.setOpaque(false);
            mUpButton.setEnabled(false);
            mDownButton = new JButton(Loc.translate("applications.caption.MOVE_DOWN"));
            mDownButton.setOpaque(false);
            mDownButton.setEnabled(false);
        }
        
        JToolBar buttonPanel = new JToolBar();
        buttonPanel.setBackground(mTable.getBackground());
        Color borderColor = UIManager.getColor("TextField.light");
        buttonPanel.setBorder(new CompoundBorder(
                    new MatteBorder(1, 0, 0, 0, borderColor),
                    new EmptyBorder(1, 1, 1, 1)));
                
        buttonPanel.setLayout(new GridBagLayout());
        buttonPanel.setFloatable(false);
        buttonPanel.setRollover(true);
        buttonPanel.setFocusable(false);
        
        GridBagConstraints buttonConstraints = new GridBagConstraints();
        buttonConstraints.ipadx = 9;
        buttonConstraints.ipady = 1;
        buttonConstraints.insets.right = 5;
        buttonConstraints.gridx = 0;
        buttonConstraints.gridy = 0;

        buttonPanel.add(mAddButton, buttonConstraints);
        buttonConstraints.gridx++;
        buttonPanel.add(mRemoveButton, buttonConstraints);
        
        if (mUpButton != null)
        {
            buttonConstraints.gridx++;
            buttonPanel.add(mUpButton, buttonConstraints);
        }
        if (mDownButton != null)
        {
            buttonConstraints.gridx++;
            buttonPanel.add(mDownButton, buttonConstraints);
        }
        
        buttonConstraints.gridx++;
        buttonPanel.add(mDuplicateButton, buttonConstraints);
        
        buttonConstraints.gridx++;
        buttonConstraints.weightx = 1.0;
        buttonConstraints.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel.add(Box.createHorizontalGlue(), buttonConstraints);

        // place the components in the panel
        this.setLayout(new BorderLayout(0, 0));
        this.add(mScrollableTable, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.SOUTH);
        
        mButtonContainer = buttonPanel;
        
        this.setBorder(mScrollableTable.getBorder());
        
        mScrollableTable.setBorder(new EmptyBorder(0, 0, 0, 0));
        }
        
        // configure the table
        // support delete shortcut
        mTable.getActionMap().put("deleteRows", new DeleteRowsAction());
        mTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), 
            "deleteRows");
        
        // support edit shortcut
        mTable.addMouseListener(new EditRowHandler());
        
    // Listens to the current selection model. Later replacements are handled by
    // SelectionModelChangeHandler.
    mTable.getSelectionModel().addListSelectionListener(mSelectionHandler);
    
    // connect the action listeners
    mAddButton.addActionListener(new AddRowHandler());
    mRemoveButton.addActionListener(new RemoveRowsHandler());
    if (mUpButton != null)
    {
        mUpButton.addActionListener(new MoveUpHandler());
    }
    if (mDownButton != null)
    {
        mDownButton.addActionListener(new MoveDownHandler());
    }
    
    // configure the table for public parameter support and popup menu display
    mPublishable = new Publishable(this);

    mTable.addPropertyChangeListener("selectionModel", new SelectionModelChangeHandler());
    mTable.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(mPublishable));
    mTable.setComponentPopupMenu(new JPopupMenu());
      }
	
	public void setPlaceholderText(String aText)
	{
	    mTable.setPlaceholderText(aText);
	}

    /**
     * Sets the number of columns of the table.
     * @param aColumnCount The number of columns.
     */
    public void setColumnCount(int aColumnCount)
    {
        mTable.setColumnCount(aColumnCount);
        
        // sorting doesn't work well with drag-and-drop within the table itself
        if (this.isInnerDragAndDropEnabled())
        {
            disableSorting();
        }
    }
    
    /**
     * Sets the selection model.
     */
	public void setSelectionModel(ListSelectionModel aSelectionModel)
	{
	    // SelectionModelChangeHandler moves the button listener to the new model.
	    mTable.setSelectionModel(aSelectionModel);
	}
	
    /**
     * Sets the cell renderer associated with a particular column.
     * <p>
     * Overrides the (global) UIDefaults.
     * @param aColumnIndex The column where the associated type will be drawn.
     * @param aCellRenderer The cell renderer.
     */
    public void setCellRenderer(int aColumnIndex, TableCellRenderer aCellRenderer)
    {
        TableColumn column = mTable.getColumnModel().getColumn(aColumnIndex);
        column.setCellRenderer(aCellRenderer);
    }
	
    /**
     * The editor receives null when adding, and a clone of the selected row when editing or
     * duplicating. Returning null cancels, and the table is then left unchanged.
     */
    public void setEditor(Editor aEditor)
    {
        mEditor = aEditor;
    }
	
    /**
     * If enabled, allow the user to drag entries in the table to reorder them.
     */
    public void setInnerDragAndDropEnabled(boolean aEnable)
    {
        // The drag flag of the table holds this state, so nothing is done when it already matches.
        if (aEnable == isInnerDragAndDropEnabled())
        {
            return;
        }
        
        if (aEnable)
        {
            mTable.setDragEnabled(true);
            mTable.setDropMode(DropMode.INSERT_ROWS);
            mTable.setTransferHandler(new ListTransferHandler());
            // The drop row must equal the model position for moveRowsTo, so sorting is turned off.
            this.disableSorting();
            // The drop target exists only after a transfer handler is set, which is why it is
            // activated after setTransferHandler.
            mTable.getDropTarget().setActive(true);
        }
        else
        {
            mTable.getDropTarget().setActive(false);
            // removing the transfer handler removes the custom flavor from the DnD
            mTable.setTransferHandler(null);
            mTable.setDragEnabled(false);
        }
    }

    public boolean isInnerDragAndDropEnabled()
    {
        return mTable.getDragEnabled();
    }
    
    /**
     * If not allowed, the button for removing a row is disabled.
     */
	public void setRemoveAllowed(boolean aMode)
	{
	    // Also governs the Delete key, which goes through the remove button.
	    mRemoveAllowed = aMode;
	    updateButtons();
	}

	/**
	 * Sets whether the button panel is visible.
	 */
	public void setButtonContainerVisible(boolean aMode)
	{
	    mButtonContainer.setVisible(aMode);
	}
	
	/**
	 * If set to not null and duplicates are not allowed, it will be used to determine
	 * if two entries are duplicates or not.
	 */
	public void setEqualityComparator(EqualityComparator aEqualityComparator)
	{
	    mEqualityComparator = aEqualityComparator;
	}
	
    /**
     * If set to false, disallow duplicates in the table. Allowed by default.
     * This property can cause modifications of the value of the editor
     */
    public void setDuplicatesAllowed(boolean aMode)
    {
        // Has effect only together with setEqualityComparator. Without a comparator no duplicate
        // check is made.
        mDuplicatesAllowed = aMode;
    }

	/**
	 * Sets whether the duplicate button/menu entry is visible.
	 */
    public void setDuplicateActionVisible(boolean aMode)
    {
        if (mActionButton != null)
        {
            mActionButton.setVisible(aMode);
        }
        if (mDuplicateButton != null)
        {
            mDuplicateButton.setVisible(aMode);
        }
    }
	
    /**
     * Defines the minimal number of rows that will be displayed in the table.
     */
	public void setVisibleRowCount(int aRowCount)
	{
        mTable.setVisibleRowCount(aRowCount);
	}
	
	public void setPreferredWidth(int aPixels)
	{
        mScrollableTable.setPreferredWidth(aPixels);
	}
	
    /**
     * Enables/disables the table and its buttons.
     */    
    @Override
	public void setEnabled(boolean aMode)
	{
	    // Button states depend on isEnabled, so they are recomputed after the change.
	    super.setEnabled(aMode);
	    mTable.setEnabled(aMode);
        updateButtons();
	}
    
	/**
	 * Makes modifications that are not going through this TGC_TListTable to be rendered.
	 */
    public void update()
    {
        mTableModel.update();
    }
    
    /**
     * Sets the header name of a column.
     * @param aColumnIndex The index of the column.
     * @param aColumnName The new column name.
     */
    public void setColumnName(int aColumnIndex, String aColumnName)
    {
        mTable.setColumnName(aColumnIndex, aColumnName);
    }

    /**
     * Sets the alignment of the header in the specifed column.
     * @param aColumnIndex
     * @param aAlignment
     */
    public void setColumnHeaderAlignment(int aColumnIndex, int aAlignment)
    {
        mTable.setColumnHeaderAlignment(aColumnIndex, aAlignment);
    }

    public boolean getAllowPublicParameterSupport()
    {
        return mPublishable.getAllowPublicParameterSupport();
    }
    
    public String getDisplayName()
    {
        return mPublishable.getDisplayName();
    }
 
    public void setAllowPublicParameterSupport(boolean aMode)
    {
        mPublishable.setAllowPublicParameterSupport(aMode);
    }
    
    public void setDisplayName(String aName)
    {
        mPublishable.setDisplayName(aName);
    }
    
    /**
     * Sets the type info of the exposed value. If not set, every column is
     * exposed as a string.
     * @param aTypeInfo
     */
    public void setTypeInfo(AT_ITypeInfo aTypeInfo)
    {
        mTypeInfo = aTypeInfo;
    }

    public BG_TListTable<Hashtable<String, Object>> getTable()
    {
        return mTable;
    }
    
    public AbstractTableModel getModel()
    {
        return mTableModel;
    }

    /**
     * Determines if new rows are inserted above or below the current selection.
     */
    public void setInsertPolicy(InsertPolicy aInsertPolicy)
    {
        mInsertPolicy = aInsertPolicy;
    }
    
	/**
	 * Relay method for the "add" action.
	 */
	public void add()
	{
	    if (mEditor != null)
        {
            Hashtable<String, Object> newValue = 
            	mEditor.editValue(SwingUtilities.getWindowAncestor(this), null);
            if (newValue != null)
            {
                addValue(newValue);
            }
        }
	}
	
	/**
	 * Relay method for the "edit" action
	 */
	public void edit()
	{
	    // Needs an editor and a selection. With several rows selected, only the first one is
	    // edited.
	    if (mEditor != null && mTable.getSelectedRow() >= 0)
        {
            int selectedRow = mTable.getSelectedRow();
            Hashtable<String, Object> oldValue = 
                (Hashtable<String, Object>)mTable.getValueAt(selectedRow, 0);
            // Hashtable.clone is a shallow copy. Changes the editor makes to the map itself do not
            // reach the stored row unless the result is accepted.
            Hashtable<String, Object> newValue = 
                mEditor.editValue(SwingUtilities.getWindowAncestor(this), 
                                  (Hashtable<String, Object>)oldValue.clone());
            if (newValue != null)
            {
                // check for duplicates
                int duplicateModelIndex = -1;
                // Duplicates are looked for only when they are disallowed and a comparator is set.
                // Otherwise any value is accepted.
                if (!mDuplicatesAllowed && mEqualityComparator != null)
                {
                    duplicateModelIndex =
                        mTableModel.indexOf(newValue, mEqualityComparator);
                }
                
                int modelRow = mTable.convertToModel(selectedRow);

                // If the new value equals another row, the edited row is dropped and that other
                // row takes the new value, so no duplicate remains. If the first match is the
                // edited row itself, it is updated in place.
                if (duplicateModelIndex != -1 &&
                    modelRow != duplicateModelIndex)
                {
                    // no need to replace the old entry, since it is changing anyway
                    mTableModel.deleteValueAt(new int[]{modelRow});
                    // the associated model index just moved above since the new entry
                    // must be below
                    if (modelRow < duplicateModelIndex)
                    {
                        duplicateModelIndex--;
                    }
                    
                    // Example: edit row 1 whose match is at 4. Deleting row 1 moves the match to
                    // 3, and row 3 is then overwritten.
                    mTableModel.setValueAt(newValue, duplicateModelIndex, 0);
                    
                    int duplicateViewIndex = 
                        mTable.convertToView(duplicateModelIndex);
                    mTable.ensureRowIsVisible(duplicateViewIndex);
                    mTable.getSelectionModel().setSelectionInterval(duplicateViewIndex, 
                                                                    duplicateViewIndex);
                }
                else
                {
                    mTableModel.setValueAt(newValue, modelRow, 0);
                }
            }
        }
	}
	
	/**
	 * Relay method for the "remove" action.
	 */
	public void remove()
	{
        // removing rows modifies the row selection, hence it is necessary to record
        // the selected rows before modifying them
        int[] currentRows = mTable.getSelectedRows();
        
        // Nothing to remove without a selection. removeRows would otherwise read aViewIndices[0]
        // of an empty array.
        if (currentRows.length == 0)
        {
            return;
        }
        
        removeRows(currentRows);
	}

	/**
	 * Relay method for the "duplicate" action.
	 */
	public void duplicate()
	{
        int selectedRow = mTable.getSelectedRow();
        // Duplicating needs both a selection and an editor, because the copy always passes through
        // the editor.
        if (selectedRow == -1 || mEditor == null)
        {
            return;
        }
        
        Hashtable<String, Object> existingValue = 
            (Hashtable<String, Object>)mTable.getValueAt(selectedRow, 0);
        
        // create a new value based on the existing one
        Hashtable<String, Object> newValue = 
            mEditor.editValue(SwingUtilities.getWindowAncestor(this), 
                    (Hashtable<String, Object>)existingValue.clone());
        
        if (newValue == null)
        {
            return;
        }
        
        // check for duplicates
        int duplicateModelIndex = -1;
        if (!mDuplicatesAllowed && mEqualityComparator != null)
        {
            duplicateModelIndex =
                mTableModel.indexOf(newValue, mEqualityComparator);
        }
        
        // When the edited copy equals an existing row, that row is overwritten and selected
        // instead of a new row being added.
        if (duplicateModelIndex != -1)
        {
            // select the duplicate
            mTableModel.replaceValueAt(duplicateModelIndex, newValue);
            int duplicateViewIndex = mTable.convertToView(duplicateModelIndex);
            mTable.ensureRowIsVisible(duplicateViewIndex);
            mTable.getSelectionModel().setSelectionInterval(duplicateViewIndex, 
                                                            duplicateViewIndex);
        }
        else
        {
            // insert the new value
            int insertionRowIndex = convertRowIndexToInsertionIndex(selectedRow);
            mTableModel.addValueAt(insertionRowIndex, newValue);
            int insertionViewIndex = mTable.convertToView(insertionRowIndex);
            mTable.ensureRowIsVisible(insertionViewIndex);
            mTable.getSelectionModel().setSelectionInterval(insertionViewIndex, 
                                                            insertionViewIndex);
        }        
	}
	
    public void addValue(Hashtable<String, Object> aValue)
    {
        // check for duplicates
        int duplicateModelIndex = -1;
        // Same duplicate rule as in edit: checked only when duplicates are disallowed and a
        // comparator is set.
        if (!mDuplicatesAllowed && mEqualityComparator != null)
        {
            duplicateModelIndex =
                mTableModel.indexOf(aValue, mEqualityComparator);
        }
        
        if (duplicateModelIndex != -1)
        {
            // select the duplicate
            mTableModel.replaceValueAt(duplicateModelIndex, aValue);
            int duplicateViewIndex = mTable.convertToView(duplicateModelIndex);
            mTable.ensureRowIsVisible(duplicateViewIndex);
            mTable.getSelectionModel().setSelectionInterval(duplicateViewIndex, 
                                                            duplicateViewIndex);
        }
        else
        {
            int selectedRow = mTable.getSelectedRow();

            // insert the new value
            int insertionRowIndex = convertRowIndexToInsertionIndex(selectedRow);
            // The new row is selected and scrolled into view, so a following add is placed
            // relative to it.
            mTableModel.addValueAt(insertionRowIndex, aValue);
            int insertionViewIndex = mTable.convertToView(insertionRowIndex);
            mTable.ensureRowIsVisible(insertionViewIndex);
            mTable.getSelectionModel().setSelectionInterval(insertionViewIndex, 
                    insertionViewIndex);
        }        
    }
    
    /**
     * Remove the rows with the view indices passed as argument. Takes care
     * of setting the selection as appropriate.
     */
    public final void removeRows(int[] aViewIndices)
    {
        // View indices are converted before anything is deleted, because deleting rows changes the
        // mapping.
        int[] modelIndices = new int[aViewIndices.length];
        for (int i = 0; i < aViewIndices.length; i++)
        {
            modelIndices[i] = mTable.convertToModel(aViewIndices[i]);
        }
        
        // deleteValueAt sorts modelIndices in place, but aViewIndices keeps the caller's order.
        mTableModel.deleteValueAt(modelIndices);
        
        // Reselects the view row where the first deleted row was, clamped to the new last row.
        // Example: 5 rows, delete view rows 3 and 4, and row min(2, 3) = 2 is selected. An emptied
        // table keeps no selection.
        if (mTable.getRowCount() > 0)
        {
            // select the same row (in view index) as the first deleted row, unless it is too large
            int selectedRow = 
                Math.min(mTable.getRowCount() - 1, aViewIndices[0]);
            mTable.ensureRowIsVisible(selectedRow);
            mTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
        }
    }
	
    /**
     * Returns the baseline.
     *
     * @return baseline or a value < 0 indicating there is no reasonable
     *         baseline
     * @see #getBaselineResizeBehavior
     */
    @Override
	public int getBaseline(int aWidth, int aHeight)
    {
        // Sums the top insets of both borders, then adds the text baseline of the first cell.
        int ret = 0;
        // place the borders of the scroll pane and listtable panel (usually empty)
        Border scrollBorder = mScrollableTable.getBorder();
        if (scrollBorder != null)
        {
            ret += scrollBorder.getBorderInsets(mScrollableTable).top;
        }
        Border tableBorder = this.getBorder();
        if (tableBorder != null)
        {
            ret += tableBorder.getBorderInsets(this).top;
        }
        
        // place the top of the table
        // try to extract the base line from the first cell
        // the first column should not be custom-rendered
        
        int baseline = -1;
        
        try 
        {
            Component renderedCell = 
                mTable.getCellRenderer(0, 0).getTableCellRendererComponent(
                        mTable, 
                        null, 
                        false, 
                        false, 
                        0, 
                        0);
            // The cell is rendered with a null value, so sample text is set to give the label
            // something to measure.
            if (renderedCell instanceof JLabel)
            {
                ((JLabel)renderedCell).setText("abc");
            }
            baseline = renderedCell.getBaseline(100, mTable.getRowHeight());
            
            if (baseline < 0)
            {
                // assume default font
                baseline = 13;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        
        // If rendering throws, baseline stays -1 and only the border insets are returned.
        if (baseline >= 0)
        {
            ret += baseline;
        }
        
        return ret;
    }

    /**
     * Returns an enum indicating how the baseline of the component
     * changes as the size changes.  This method is primarily meant for
     * layout managers and GUI builders.
     *
     * @return an enum indicating how the baseline changes as the component
     *         size changes
     * @see #getBaseline(int, int)
     */
    public BaselineResizeBehavior getBaselineResizeBehavior()
    {
        return Component.BaselineResizeBehavior.CONSTANT_ASCENT;
    }

    /**
     * After this the public-parameter accessors must not be called, since mPublishable is null.
     */
    public void BGFree()
    {
        if (mPublishable != null)
        {
            mPublishable.deactivate(false);
            mPublishable = null;
        }
    }

	/**
	 * Add depends only on the enabled state. Duplicate and remove need a selection, and remove
	 * also needs mRemoveAllowed.
	 */
	private void updateButtons()
	{
	    int selectedRows = mTable.getSelectedRowCount();
	    
        mAddButton.setEnabled(this.isEnabled());
        mDuplicateAction.setEnabled(this.isEnabled() && selectedRows > 0);
        mRemoveButton.setEnabled(this.isEnabled() && selectedRows > 0 && mRemoveAllowed);
        if (mUpButton != null)
        {
            // Exactly one selected row, not the first.
            mUpButton.setEnabled(this.isEnabled() && 
                                 selectedRows == 1 && 
                                 mTable.getSelectedRow() > 0);
        }
        if (mDownButton != null)
        {
            // Exactly one selected row, not the last.
            mDownButton.setEnabled(this.isEnabled() && 
                                 selectedRows == 1 && 
                                 mTable.getSelectedRow() < mTable.getRowCount() - 1);
        }
	}
	
    private String getOptionName()
    {
        return this.mOptionName;
    }
    
    private TGF_IOptions getOptionsModel()
    {
        return this.mOptionsModel;
    }
    
	private Vector<String> getItemNames()
	{
        Vector<String> itemNames = new Vector<String>(mTable.getColumnCount());
        for (int i = 0; i < mTable.getColumnCount(); i++)
        {
            itemNames.add(mTable.getColumnModel().getColumn(i).getHeaderValue().toString());
        }
        return itemNames;
	}
	
	private Vector<AT_ITypeInfo> getItemTypeInfos()
	{
        Vector<AT_ITypeInfo> itemInfos = new Vector<AT_ITypeInfo>(mTable.getColumnCount());
        for (int i = 0; i < mTable.getColumnCount(); i++)
        {
            itemInfos.add(new AT_TSimpleType(AT_TSimpleType.Type.String));
        }
        return itemInfos;
	}
	
	private AT_ITypeInfo getTypeInfo()
	{
        if (mTypeInfo != null)
        {
            return mTypeInfo;
        }
        else
        {
            // Without explicit type info, the column header texts are passed for both name lists,
            // and every column is typed as String.
            return new AT_TListType(this.getItemNames(), 
                                    this.getItemNames(), 
                                    this.getItemTypeInfos()); 
        }
	}
	
	private void disableSorting()
	{
        for (int i = 0, columnCount = mTable.getModel().getColumnCount(); 
             i < columnCount; 
             i++)
        {
            mTable.setSortable(i, false);
        }
	}
	
    /**
     * Maps a row to the index where a new row goes. With no selection (-1), rows go to the end for
     * INSERT_ROWS_BELOW and to 0 for INSERT_ROWS_ABOVE. With row 2 selected, they go to 3 for
     * BELOW and 2 for ABOVE.
     */
    private int convertRowIndexToInsertionIndex(int aRowIndex)
    {
        int ret = aRowIndex;
        if (ret == -1)
        {
            if (mInsertPolicy.equals(InsertPolicy.INSERT_ROWS_BELOW))
            {
                ret = mTableModel.getRowCount();
            }
            else
            {
                ret = 0;
            }
        }
        else
        {
            if (mInsertPolicy.equals(InsertPolicy.INSERT_ROWS_BELOW))
            {
                ret++;
            }
        }
        
        return ret;
    }
    
	/**
	 * Exposes the value editted by the TGC_TListTable.
	 */
	private static class Publishable
		extends TGFS_TAbstractPublishable
	{
	    public Publishable(TGC_TListTable aComponent)
	    {
	        super(aComponent);
	    }
	    
        @Override
	    protected AT_ITypeInfo createTypeInfo()
        {
            return ((TGC_TListTable)this.getComponent()).getTypeInfo();
        }
	    
	    public String getOptionName()
	    {
	        return ((TGC_TListTable)this.getComponent()).getOptionName();
	    }
	    
	    public TGFS_TPublicParametersModel getPublicParametersModel()
	    {
	        TGC_TListTable tableComp = (TGC_TListTable)this.getComponent();
	        return (tableComp.getOptionsModel() == null) ?
	            null :
                tableComp.getOptionsModel().getPublicParametersModel();
	    }

        @Override
	    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
	    {
	        TGC_TListTable that = (TGC_TListTable)this.getComponent();
	        // The editor works on a separate table backed by a simple options model seeded with
	        // the current value. Its edits do not touch the original options model.
	        TGF_IOptions simpleModel = new TGF_TSimpleOptionsModel();
	        simpleModel.setOption(this.getOptionName(), 
                                  that.getOptionsModel().getOption(this.getOptionName()));
	        TGC_TListTable tableCopy = new TGC_TListTable(simpleModel, 
	                                                      this.getOptionName());
	        
            // Columns must exist before their headers and renderers are copied.
            tableCopy.setColumnCount(that.mTable.getColumnCount());
            
	        for (int i = 0; i < tableCopy.mTable.getColumnCount(); i++)
	        {
	            tableCopy.mTable.getColumnModel()
	                            .getColumn(i)
	                            .setHeaderValue(that.mTable
	                                            .getColumnModel()
	                                            .getColumn(i)
	                                            .getHeaderValue()
	                                            .toString());
                tableCopy.setCellRenderer(
                        i, 
                        that.mTable.getColumnModel().getColumn(i).getCellRenderer());
	        }
		        
            // Only the editor and the drag setting are carried over in addition to columns,
            // headers and renderers.
            tableCopy.setEditor(that.mEditor);
            tableCopy.setInnerDragAndDropEnabled(that.isInnerDragAndDropEnabled());
            
	        return new PublishableEditor(tableCopy);
	    }	    
	}
	
	/**
	 * Will change the value of the exposed type so that it equals the value of the editted
	 * TGC_TListTable option.
	 */
	private static class PublishableEditor
	    extends TGFS_TAbstractPublishableEditor
	{
        public PublishableEditor(TGC_TListTable aEditorComponent)
        {
            super(aEditorComponent);
        }
        
        /**
         * Commits any active cell edit and returns the current value of the edited option.
         */
        @Override
        protected Object launch()
        {
            TGC_TListTable editor = (TGC_TListTable)this.getEditorComponent();

            // ensure any active cell editor will commit its new value
            if (editor.mTable.getCellEditor() != null)
            {
                editor.mTable.getCellEditor().stopCellEditing();
            }
            
            // The value is read after editing has stopped, so a pending cell edit is included.
            return editor.getOptionsModel().getOption(editor.getOptionName());
        }
        
        @Override
        protected void update(Object aValue)
        {
            TGC_TListTable editor = (TGC_TListTable)this.getEditorComponent();
            // Writes the value and then reloads the table model from it.
            editor.getOptionsModel().setOption(editor.getOptionName(), aValue);
            editor.update();
        }
	}
}
