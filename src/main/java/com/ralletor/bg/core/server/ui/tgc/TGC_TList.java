/*
 * Shows a string-list option from an options model as a one-column editable table with Add and
 * Remove buttons under it. The inner ListTableModel holds the rows as a Vector and copies it
 * before each change. Edits, moves and deletions are then written back under the option name
 * through saveList, while an added row is written back only once it is edited. update() pulls the
 * option back into the table, so it loads or refreshes the rows. A Publishable helper offers the
 * list as a public parameter, editing a second TGC_TList that works on a copy of the option in a
 * simple options model.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientBox;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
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
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class TGC_TList extends JPanel implements BG_IFreeable
{
	/**
	 * Marks drags that start in this table. The drop does not read transfer data; it moves the
	 * table's current selection.
	 */
	public static final DataFlavor listFlavor = new DataFlavor(TGC_TList.class, "TGC_TList");
	
	private TGF_IOptions mOptionsModel;
	private String mOptionName;
	private BG_TTable mTable;
	private BG_TScrollPane mScrollableTable;
	private JButton mAddButton;
	private JButton mRemoveButton;
	private ListTableModel mTableModel;
	private Publishable mPublishable;
	private ButtonHandler mButtonListener = new ButtonHandler();
	private ListSelectionListener mListListener = new ListSelectionHandler();
	
	public TGC_TList(TGF_IOptions options, String optionName)
	{
		setOpaque(false);
		
		mOptionsModel = options;
		mOptionName = optionName;
		
		mTableModel = new ListTableModel(options, optionName);
		mTable = new BG_TTable(mTableModel);
		// A single column needs no header.
		mTable.setTableHeader(null);
		mTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The listener keeps Remove enabled only while at least one row is selected.
		mTable.getSelectionModel().addListSelectionListener(mListListener);
		mTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TDefaultTableCellRenderer());
		mTable.getColumnModel().getColumn(0).setCellEditor(new DefaultEditor());
		mTable.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
		// Swing client property that ends an edit when focus leaves the table, so typed text
		// reaches setValueAt.
		mTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		mTable.setVisibleRowCount(5);
		
		mScrollableTable = new BG_TScrollPane(mTable);
		// The viewport gets the table's colour so the empty area below the last row looks like
		// part of the list.
		mScrollableTable.getViewport().setBackground(mTable.getBackground());
		
		// On macOS the buttons are icon buttons in a segmented bar; elsewhere they are text
		// buttons in a non-floating toolbar.
		if (BG_TSystem.MAC_OS_X)
		{
			mAddButton = new JButton(BG_TImageIcon.LoadImageFor("mac_plus"));
			mAddButton.setUI(new BG_TSegmentedGradientButtonUI());
			mRemoveButton = new JButton(BG_TImageIcon.LoadImageFor("mac_min"));
			mRemoveButton.setEnabled(false);
			mRemoveButton.setUI(new BG_TSegmentedGradientButtonUI());
			
			BG_TSegmentedGradientBox leftbox = new BG_TSegmentedGradientBox();
			leftbox.add(mAddButton);
			leftbox.add(mRemoveButton);
			leftbox.add(BG_TSegmentedGradientBox.createHorizontalGlue());
			
			// The panel takes over the scroll pane's border and the scroll pane gets none, so one
			// frame encloses both the rows and the button bar.
			setBorder(mScrollableTable.getBorder());
			mScrollableTable.setBorder(BorderFactory.createEmptyBorder());
			setLayout(new BorderLayout(0, 0));
			add(mScrollableTable, BorderLayout.CENTER);
			add(leftbox, BorderLayout.SOUTH);
		}
		else
		{
			mAddButton = new JButton(Loc.translate("applications.caption.ADD"));
			mAddButton.setOpaque(false);
			mRemoveButton = new JButton(Loc.translate("applications.caption.REMOVE"));
			mRemoveButton.setEnabled(false);
			mRemoveButton.setOpaque(false);
			
		    setLayout(new GridBagLayout());
		    JToolBar toolbar = new JToolBar();
		    toolbar.setBackground(mTable.getBackground());
		    Color color = UIManager.getColor("TextField.light");
		    // The one-pixel top line separates the toolbar from the rows.
		    toolbar.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, color), new EmptyBorder(1, 1, 1, 1)));
		    toolbar.setLayout(new GridBagLayout());
		    toolbar.setFloatable(false);
		    toolbar.setRollover(true);
		    toolbar.setFocusable(false);
		    
		    GridBagConstraints c = new GridBagConstraints();
		    c.ipadx = 9;
		    c.ipady = 1;
		    c.insets.right = 5;
		    c.gridx = 0;
		    c.gridy = 0;
		    toolbar.add(mAddButton, c);
		    c.gridx++;
		    toolbar.add(mRemoveButton, c);
		    c.gridx++;
		    // The glue takes all spare width, which keeps both buttons at the left edge.
		    c.weightx = 1;
		    c.gridwidth = GridBagConstraints.REMAINDER;
		    toolbar.add(Box.createHorizontalGlue(), c);
		    
		    setLayout(new BorderLayout(0, 0));
			add(mScrollableTable, BorderLayout.CENTER);
			add(toolbar, BorderLayout.SOUTH);
			setBorder(mScrollableTable.getBorder());
			mScrollableTable.setBorder(new EmptyBorder(0, 0, 0, 0));
		}
		
		// Setup the key stroke for the delete rows action
		mTable.getActionMap().put("deleteRows", new DeleteRowsAction());
		// The Delete key runs DeleteRowsAction, which goes through the Remove button, so it has an
		// effect only while that button is visible and enabled.
		mTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteRows");

		mAddButton.addActionListener(mButtonListener);
		mRemoveButton.addActionListener(mButtonListener);
		
		mPublishable = new Publishable(this);
		// The handler is registered before the popup menu is set, so the componentPopupMenu
		// property change from the next line reaches it.
		mTable.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(mPublishable));
		mTable.setComponentPopupMenu(new JPopupMenu());
	}
	
	/**
	 * Replaces the renderer of the only column; getPublishableEditor copies it to the editor's
	 * list.
	 */
	public void setRenderer(TableCellRenderer renderer)
	{
		mTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
	}
	
	public void setEditor(TableCellEditor editor)
	{
		mTable.getColumnModel().getColumn(0).setCellEditor(editor);
	}
	
	/**
	 * Returns early when the state already matches, so no second ListTransferHandler is installed.
	 * When enabled, INSERT_ROWS drops land between rows and the handler moves the selected rows
	 * there.
	 */
	public void setInnerDragAndDropEnabled(boolean enabled)
	{
		if (enabled == isInnerDragAndDropEnabled())
			return;
		
		if (enabled)
		{
			mTable.setDragEnabled(true);
		    mTable.setDropMode(DropMode.INSERT_ROWS);
		    mTable.setTransferHandler(new ListTransferHandler());
		    mTable.getDropTarget().setActive(true);
		}
		else
		{
			mTable.getDropTarget().setActive(false);
		    mTable.setTransferHandler(null);
		    mTable.setDragEnabled(false);			
		}
	}
	
	/**
	 * The table's drag flag serves as the on/off state for the whole feature.
	 */
	public boolean isInnerDragAndDropEnabled()
	{
		return mTable.getDragEnabled();
	}
	
	public void setVisibleRowCount(int count)
	{
		mTable.setVisibleRowCount(count);
	}
	
	public void setPreferredWidth(int width)
	{
		mScrollableTable.setPreferredWidth(width);
	}
	
	public void update()
	{
		mTableModel.update();
	}
	
	/**
	 * Commits any edit in progress, so its value is stored in the option before a caller reads it.
	 */
	public void launch()
	{
		if (mTable.getCellEditor() != null)
			mTable.getCellEditor().stopCellEditing();
	}

	public boolean getAllowPublicParameterSupport()
	{
		return mPublishable.getAllowPublicParameterSupport();
	}
	
	public String getDisplayName()
	{
		return mPublishable.getDisplayName();
	}
	
	public void setAllowPublicParameterSupport(boolean support)
	{
		mPublishable.setAllowPublicParameterSupport(support);
	}
	
	public void setDisplayName(String displayName)
	{
		mPublishable.setDisplayName(displayName);
	}
	
	public String getOptionName()
	{
		return mOptionName;
	}
	
	public TGF_IOptions getOptionsModel()
	{
		return mOptionsModel;
	}
	
	/**
	 * The result is the sum of the top border insets of the scroll pane and the panel, plus the
	 * baseline of a sample renderer showing "abc" at the table's row height. For example, insets
	 * of 0 and 1 with a label baseline of 12 give 13. A negative baseline counts as 13, and if the
	 * renderer throws, only the insets are returned.
	 */
	public int getBaseline(int width, int height)
	{
		int	 resultHint = 0;

		// get the distance to the top of the table from the border of the panel
		Border scrollPaneBorder = mScrollableTable.getBorder();
		if (scrollPaneBorder != null)
			resultHint += scrollPaneBorder.getBorderInsets(mScrollableTable).top;
		
		Border toolBoxBorder = getBorder();
		if (toolBoxBorder != null)
			resultHint += toolBoxBorder.getBorderInsets(this).top;
		
		// get the baseline of the first row
		int rowHeight = -1;
		
		try
		{
		Component comp = mTable.getCellRenderer(0, 0).getTableCellRendererComponent(mTable, null, false, false, 0, 0);
		if (comp instanceof JLabel)
		{
			JLabel label = (JLabel) comp;
			label.setText("abc");
		}
		rowHeight = comp.getBaseline(100, mTable.getRowHeight());
		if (rowHeight < 0)
			rowHeight = 13;
		}
		catch (Throwable tr)
		{
			tr.printStackTrace();
		}
		
		// add the baseline of a row
		if (rowHeight >= 0)
			resultHint += rowHeight;
		
		return resultHint;
	}

	/**
	 * The first row's text stays the same distance from the top however the panel is resized.
	 */
	public BaselineResizeBehavior getBaselineResizeBehavior()
	{
		return BaselineResizeBehavior.CONSTANT_ASCENT;
	}

	public void BGFree()
	{
		// The publishable is deactivated and dropped only once; a later call does nothing.
		if (mPublishable != null)
		{
			mPublishable.deactivate(false);
			mPublishable = null;
		}
	}
	
	/**
	 * Items are plain strings; getTypeInfo wraps this in a list type for Publishable.
	 */
	protected AT_ITypeInfo getItemTypeInfo()
	{
		return new AT_TSimpleType(AT_TSimpleType.Type.String);
	}
	
	private void deleteSelectedRows()
	{
		// Cancelling first stops the editor from writing its text into a row that is about to be
		// removed or shifted.
		if (mTable.getCellEditor() != null)
			mTable.getCellEditor().cancelCellEditing();
		
		int[] idx = mTable.getSelectedRows();
		if (idx.length == 0)
			return;
		
		mTableModel.deleteValueAt(idx);
	}
	
	private void addRow()
	{
		// If the current editor refuses to stop, for example because it holds an invalid value, no
		// row is added.
		if (mTable.getCellEditor() != null && !mTable.getCellEditor().stopCellEditing())
			return;

		// Add a new empty row to the table
		int rowIndex = mTableModel.addValueAt(-1);

		// The new row becomes the only selected row, then editing starts in it and its editor gets
		// focus.
		mTable.getSelectionModel().clearSelection();
		mTable.changeSelection(rowIndex, 0, false, false);
		mTable.editCellAt(rowIndex, 0);
		Component c = mTable.getEditorComponent();
		if (c != null)
			c.requestFocus();
	}

	private AT_ITypeInfo getTypeInfo()
	{
		return new AT_TListType(getItemTypeInfo());
	}

	/**
	 * Bound to the Delete key in the constructor.
	 */
	@SuppressWarnings("serial")
	private class DeleteRowsAction extends AbstractAction
	{		
		public void actionPerformed(ActionEvent e)
		{
			if (mRemoveButton.isVisible() && mRemoveButton.isEnabled())
				mRemoveButton.doClick();
		}
	}

	/**
	 * Shared by both buttons; the event source decides between adding and deleting.
	 */
	private class ButtonHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object src = event.getSource();
			if (src == mAddButton)
				TGC_TList.this.addRow();
			else if (src == mRemoveButton)
				TGC_TList.this.deleteSelectedRows();
		}
	}

	/**
	 * Offers listFlavor only.
	 */
	private class ListTransferable implements Transferable
	{
		private ArrayList<DataFlavor> mFlavors = new ArrayList<DataFlavor>();

		public ListTransferable(JTable table)
		{
			mFlavors.add(listFlavor);
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return mFlavors.contains(flavor);
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			DataFlavor[] rv = new DataFlavor[mFlavors.size()];
			return mFlavors.toArray(rv);
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			if (flavor.equals(listFlavor))
				return null;
			else
				throw new UnsupportedFlavorException(flavor);
		}
	}

	private class ListTransferHandler extends TransferHandler
	{
		public boolean canImport(TransferHandler.TransferSupport support)
		{
			// we only import JTable droppings
			if (!support.isDrop())
				return false;

			// Only drops of listFlavor onto this same table are accepted, so pastes and drops from
			// other components are refused.
			if (!support.isDataFlavorSupported(listFlavor))
				return false;

			if (mTable != support.getComponent())
				return false;

			return true;
		}

		public boolean importData(TransferHandler.TransferSupport support)
		{
			if (!canImport(support))
				return false;

			JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
			int rowIndex = dl.getRow();
			// The moved rows are the current selection, which is what was dragged.
			int[] rows = mTable.getSelectedRows();
			mTableModel.moveRowsTo(rows, rowIndex);

			return true;
		}

		protected Transferable createTransferable(JComponent c)
		{
			return new ListTransferable(mTable);
		}

		/**
		 * Only moves are offered, so a drag never copies rows.
		 */
		public int getSourceActions(JComponent c)
		{
			// Only allow MOVE gestures
			return MOVE;
		}

		public Icon getVisualRepresentation(Transferable t)
		{
			return null;
		}
	}

	/**
	 * Update may hold the very Vector stored in the options model. Every change therefore works on
	 * a fresh copy, and the stored value is replaced only through saveList.
	 */
	private class ListTableModel extends AbstractTableModel
	{
		private TGF_IOptions mModel;
		private String mOption;
		private Vector<String> mStrings = new Vector<String>();

		public ListTableModel(TGF_IOptions options, String option)
		{
			mModel = options;
			mOption = option;
		}
		
		public void update()
		{
			// A Vector is used as is, a BG_TList is converted, and null gives an empty list. Any
			// other type leaves the current rows unchanged.
			Object value = mModel.getOption(mOption);
			if (value instanceof Vector<?>)
				mStrings = (Vector<String>) value;
			else if (value instanceof BG_TList)
				mStrings = ((BG_TList) value).toVector();
			else if (value == null)
				mStrings = new Vector<String>();
			
			fireTableDataChanged();
		}

		public int getRowCount()
		{
			return mStrings.size();
		}

		public int getColumnCount()
		{
			return 1;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Rows past the end give null instead of throwing.
			if (rowIndex >= mStrings.size())
				return null;
			return mStrings.get(rowIndex);
		}

		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			mStrings = new Vector<String>(mStrings);
			mStrings.set(rowIndex, (String) value);
			fireTableRowsUpdated(rowIndex, rowIndex);
			saveList();
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return true;
		}

		/**
		 * Rows are removed from the highest index down, so the lower indexes stay valid. Each
		 * removed row above the drop point lowers the target by one. Example: [A,B,C,D,E], rows
		 * {1,3} dropped at 5. D is removed and the target becomes 4, then B is removed and it
		 * becomes 3. Inserting D and then B at 3 gives [A,C,E,B,D], with rows 3..4 selected.
		 */
		private void moveRowsTo(int[] rows, int rowIndex)
		{
			Arrays.sort(rows);

			int row = rowIndex;
			mStrings = new Vector<String>(mStrings);
			ArrayList<String> values = new ArrayList<String>(rows.length);
			for (int i = rows.length - 1; i >= 0; --i)
			{
				int index = rows[i];
				values.add(mStrings.remove(index));
				if (index < row)
					--row;
			}
			// Values were collected highest first, so inserting each at the same index restores
			// their original order.
			for (String val : values)
				mStrings.insertElementAt(val, row);
			fireTableDataChanged();
			mTable.setRowSelectionInterval(row, row + rows.length - 1);

			saveList();
		}

		/**
		 * The empty string is always appended at the end. An out-of-range index such as -1 becomes
		 * the last index, and that index is what gets reported and returned. The list is not saved
		 * here.
		 */
		private int addValueAt(int rowIndex)
		{
			// Add a new row to the table
			mStrings = new Vector<String>(mStrings);
			mStrings.add(new String());
			if (rowIndex >= mStrings.size() || rowIndex < 0)
				rowIndex = mStrings.size() - 1;
			fireTableRowsInserted(rowIndex, rowIndex);
			return rowIndex;
		}

		private void deleteValueAt(int[] index)
		{
			mStrings = new Vector<String>(mStrings);
			Arrays.sort(index);
			// Deleting from the highest index down keeps the remaining indexes valid. For example,
			// {1,3} removes row 3 before row 1, firing one deletion event per row.
			for (int i = index.length - 1; i >= 0; --i)
			{
				mStrings.remove(index[i]);
				fireTableRowsDeleted(index[i], index[i]);
			}
			saveList();
		}

		/**
		 * The stored type is kept: the rows are written as a BG_TList when the option already
		 * holds one, and as the Vector otherwise, including when the option is null.
		 */
		private void saveList()
		{
			if (mModel.getOption(mOption) instanceof BG_TList)
				mModel.setOption(mOption, new BG_TList(mStrings));
			else
				mModel.setOption(mOption, mStrings);
		}
	}
	
	private class ListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			int[] idx = mTable.getSelectedRows();
			// Add stays enabled whatever the selection.
			mAddButton.setEnabled(true);
			mRemoveButton.setEnabled(idx.length > 0);
		}
	}
	
	/**
	 * A text field in the table font with a grey frame and 6 pixels of left padding.
	 */
	public class DefaultEditor extends DefaultCellEditor
	{
	    public DefaultEditor()
		{
			super(new JTextField());
			
		    ((JTextField) getComponent()).setFont(UIManager.getFont("Table.font"));
		    ((JTextField) getComponent()).setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, Color.GRAY), new EmptyBorder(0, 6, 0, 0)));
		}

		public boolean isCellEditable(EventObject event)
		{
			// Typing does not start an edit. Other events follow DefaultCellEditor, which for a
			// text field starts editing on a double click.
			if (event instanceof KeyEvent)
			{
				return false;
			}
			return super.isCellEditable(event);
		}
	}
	
	/**
	 * Reads the option name, type and options model through the TGC_TList it was built with.
	 */
	private static class Publishable extends TGFS_TAbstractPublishable
	{
		public Publishable(TGC_TList list)
		{
			super(list);
		}

		protected AT_ITypeInfo createTypeInfo()
		{
			return ((TGC_TList) getComponent()).getTypeInfo();
		}
		
		public String getOptionName()
		{
			return ((TGC_TList) getComponent()).getOptionName();
		}
		
		@SuppressWarnings("unchecked")
		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			TGC_TList list = (TGC_TList) getComponent();
			TGF_IOptions model = list.getOptionsModel();
			// Returns null when the list has no options model.
			return (model == null) ? null : model.getPublicParametersModel();
		}
			
		@SuppressWarnings("unchecked")
		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
			// Builds a separate list over a simple options model that holds the current value
			// under the same option name, with the same renderer and editor instances and the same
			// drag setting. Its rows load when update is called. Because the table model copies
			// before any change, editing there leaves the original option's value unchanged.
			TGC_TList list = (TGC_TList) getComponent();
			TGF_IOptions model = new TGF_TSimpleOptionsModel();
			model.setOption(getOptionName(), list.getOptionsModel().getOption(getOptionName()));
			
			TGC_TList newList = new TGC_TList(model, getOptionName());
			newList.setRenderer(list.mTable.getColumnModel().getColumn(0).getCellRenderer());
			newList.setEditor(list.mTable.getColumnModel().getColumn(0).getCellEditor());
			newList.setInnerDragAndDropEnabled(list.isInnerDragAndDropEnabled());
			return new Editor(newList);
		}
	}
	
	private static class Editor extends TGFS_TAbstractPublishableEditor
	{
		public Editor(TGC_TList list)
		{
			super(list);
		}

		@SuppressWarnings("unchecked")
		protected Object launch()
		{
			TGC_TList list = (TGC_TList) getEditorComponent();
			if (list.mTable.getCellEditor() != null)
				list.mTable.getCellEditor().stopCellEditing();
			list.mTableModel.saveList();
			return list.getOptionsModel().getOption(list.getOptionName());
		}

		@SuppressWarnings("unchecked")
		protected void update(Object value)
		{
			TGC_TList list = (TGC_TList) getEditorComponent();
			list.getOptionsModel().setOption(list.getOptionName(), value);
			list.update();
		}
	}
}
