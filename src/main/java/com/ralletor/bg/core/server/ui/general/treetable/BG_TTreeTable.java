package com.ralletor.bg.core.server.ui.general.treetable;

import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Table whose tree column is drawn by a single JTree painting one row per cell. The table and the
 * tree share one selection.
 */
public class BG_TTreeTable extends BG_TTable
{
    public  BG_TTreeTable(BG_ITreeTableModel model)
    {
        super();
        
        // The renderer and its adapter read this property to dim the selection colours while the
        // table lacks focus.
        putClientProperty("paintInactiveSelectionBackground", true);
    	
        // Create the tree. It will be used as a renderer and editor.
        mTree = new TreeTableCellRenderer(model);

        // Install a tableModel representing the visible rows in the tree.
        setModel(new BG_TTreeTableModelAdapter(model, mTree));

        // Force the JTable and JTree to share their row selection models.
        ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
        // The tree and the table must use the same wrapper. Otherwise row selection and path
        // selection drift apart.
        mTree.setSelectionModel(selectionWrapper);
        setSelectionModel(selectionWrapper.getListSelectionModel());
        
        // Install the tree editor renderer and editor.
        setDefaultRenderer(BG_ITreeTableModel.class, mTree);
        // This editor never edits. It only forwards mouse clicks to the tree so nodes can expand
        // and collapse.
        setDefaultEditor(BG_ITreeTableModel.class, new TreeTableCellEditor());

        // And update the height of the trees row to match that of the table.
        if (mTree.getRowHeight() < 1) {
            // A tree row height below 1 means variable heights, which the table cannot follow. 18
            // reaches the tree through the setRowHeight override.
            setRowHeight(18);
        }
    }
    
    /**
     * Still null while super() runs, which is why updateUI and setRowHeight check it.
     */
    private TreeTableCellRenderer mTree;
    
    /** Overridden to message super and forward the method to the tree. 
      * Since the tree is not actually in the component hierarchy 
      * it will never receive this unless we forward it in this manner. */
    public void updateUI()
    {
        super.updateUI();
        
        // updateUI can be called during super(), before mTree is assigned.
        if (mTree != null)
            mTree.updateUI();
        
        // Use the tree's default foreground and background colors in the 
        // table. 
        LookAndFeel.installColorsAndFont(this, "Tree.background", "Tree.foreground", "Tree.font");
    }
    
    /** Workaround for BasicTableUI anomaly. Make sure the UI never tries to 
      * paint the editor. The UI currently uses different techniques to 
      * paint the renderers and editors and overriding setBounds() below 
      * is not the right thing to do for an editor. Returning -1 for the 
      * editing row in this case, ensures the editor is never painted. */
    public int getEditingRow()
    {
        return
        	getColumnClass(editingColumn) == BG_ITreeTableModel.class ?
        		-1 :
        		editingRow;
    }
    
    // Overriden to forward the new row height to the tree.
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        
        // The inequality check stops the tree's setRowHeight and this one from calling each other
        // endlessly.
        if (mTree != null && mTree.getRowHeight() != rowHeight)
            mTree.setRowHeight(getRowHeight());
    }
    
    public JTree getTree()
    {
    	return mTree;
    }
    
    
    // This class implements a cell editor that never starts editing. MouseEvents
    // on the tree column are forwarded to the tree for hit detection.
    private class TreeTableCellEditor extends BG_TAbstractCellEditor implements TableCellEditor
    { 
        public Component getTableCellEditorComponent(
            JTable table,
            Object  value,
            boolean isSelected,
            int     r,
            int     c
        )
        { 
            return mTree; 
        } 
    
        public boolean isCellEditable(EventObject e)
        { 
        	if (e instanceof MouseEvent)
        	{
        		// The x offset of the tree column in row 0 turns the table x into tree x. y stays
        		// unchanged because the tree spans the whole table height from 0.
        		for (int i = getColumnCount() - 1; i >= 0; i--)
        		{
        			if (getColumnClass(i) == BG_ITreeTableModel.class)
        			{
        				MouseEvent me = (MouseEvent)e;
        				// With control down the tree may try and toggle the
       					// selection, and table will then try and toggle,
       					// resulting in the selection remaining the same.
       					// To avoid this, we only dispatch when control is
       					// not down.
        				if (!me.isControlDown()) 
        				{
           					// The press keeps the original event id. A release is synthesized so
           					// the tree sees a complete click.
           					MouseEvent mePressed = new MouseEvent(
           						mTree,
           						me.getID(),
        						me.getWhen(),
        						me.getModifiers(),
        						me.getX()-getCellRect(0, i, true).x,
        						me.getY(), 
        						me.getClickCount(),
        						me.isPopupTrigger()
        					);
           					
            				mTree.dispatchEvent(mePressed);
            				
            				MouseEvent meReleased = new MouseEvent(
           						mTree, MouseEvent.MOUSE_RELEASED,
        						me.getWhen(),
        						me.getModifiers(),
        						me.getX()-getCellRect(0, i, true).x,
        						me.getY(), me.getClickCount(), me.isPopupTrigger());
            				
           					mTree.dispatchEvent(meReleased);
        				}
        				
        				// Always false, so the table never enters edit mode, even when the click
        				// was forwarded.
        				return false;
        			}
        		}
        	}
        	
        	return false;
        }
    }
    
	// Since the renderer is a tree we must implement a hierarchy.
    private class TreeTableCellRenderer extends JTree implements TableCellRenderer
    {
        /** Last table/tree row asked to renderer. */
        private int mVisibleRow;
        
        public TreeTableCellRenderer(TreeModel model)
        {
            super(model);
        }
        
        /** updateUI is overridden to set the colors of the Tree's renderer
          * to match that of the table. */
        @Override
		public void updateUI()
        {
            super.updateUI();
            
            // Make the tree's cell renderer use the table's cell selection 
            // colors.
            if (!(getCellRenderer() instanceof TreeCellRendererAdapter))
            	setCellRenderer(new TreeCellRendererAdapter(this.getCellRenderer()));
        }
        
        @Override
		public void setRowHeight(int aRowHeight)
        {
        	// Non-positive heights are ignored, so the tree never switches to variable row
        	// heights.
        	if (aRowHeight > 0)
        	{
        		super.setRowHeight(aRowHeight);
        		
                if (BG_TTreeTable.this != null && BG_TTreeTable.this.getRowHeight() != aRowHeight)
                	BG_TTreeTable.this.setRowHeight(getRowHeight());
        	}
        }
        
        /** This is overridden to set the height to match that of the JTable. */
        @Override
		public void setBounds(int x, int y, int w, int h)
        {
        	// The requested bounds are ignored. The tree is placed at y 0, with the full table
        	// height and the width of column 0 of the column model.
        	super.setBounds(
        		x,
        		0,
        		BG_TTreeTable.this.getColumnModel().getColumn(0).getWidth(),
        		BG_TTreeTable.this.getHeight()
			);
        }

        /** Overridden to translate the graphics such that the last visible
          * row will be drawn at 0,0. */
        @Override
		public void paint(Graphics g)
        {
            // For example, row 3 at height 18 shifts up by 54, so that row lands at the top of the
            // cell.
            g.translate(0, -mVisibleRow * getRowHeight());
            super.paint(g);
        }
        
        /** TableCellRenderer method. Overridden to update the visible row. */
        public Component getTableCellRendererComponent(
            JTable      table,
            Object      value,
            boolean     isSelected,
            boolean     hasFocus,
            int         row,
            int         column
        )
        {
            if (isSelected)
            {
            	// See if we are to paint the selection as if it were inactive. 
            	Object paintAsInactive = table.getClientProperty("paintInactiveSelectionBackground");
            	
            	if (paintAsInactive != null && ((Boolean)paintAsInactive).booleanValue())
            	{
	            	// Uses the window-aware check below rather than the table's own focus flag
	            	// alone.
	            	if (hasFocus(table))
	            		setBackground(table.getSelectionBackground());
	            	
	            	else
	            		setBackground(BG_TFocusColor.getInactiveSelectionBackground());
            	}
            	
            	else
            		setBackground(table.getSelectionBackground());
            }
            
            else
            	setBackground(table.getBackground());
            
            // Remember the row so that paint() can translate to it.
            mVisibleRow = row;
            
            // The same tree instance serves every row. mVisibleRow holds only until the next call.
            return this;
        }
        
	    /** Convenience method. */
		public boolean hasFocus(JComponent aComponent)
		{
			// The simple case: it works
			if (aComponent.hasFocus())
				return true;
			
			// Past the direct check, true only if the component is in the active window and is the
			// permanent focus owner while a non-window component holds focus.
			KeyboardFocusManager currentKeyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			
			// If our containing window has no focus, we didn't have focus
			Window activeWindow = currentKeyboardFocusManager.getActiveWindow();
			
			if (activeWindow == null)
				return false;
			
			Window ourWindow = SwingUtilities.getWindowAncestor(aComponent);
			
			if (ourWindow != activeWindow)
				return false;
			
			// Only when the focus owner is not a window, compare with the permanent focus owner.
			Component focusOwner = currentKeyboardFocusManager.getFocusOwner();
			
			if (focusOwner != null && !(focusOwner instanceof Window))
			{
				Component permanentFocusOwner = currentKeyboardFocusManager.getPermanentFocusOwner();
				
				if (aComponent == permanentFocusOwner)
					return true;
				
				return false;
			}
			
			return false;
		}

		/** Adapter for TreeCellRenderers. Its main benefit is to decouple the
		  * TreeTable from the underlying renderers. The renderer supplied as
		  * a parameter is retained as a delegate and called through to when a
		  * getTreeCellRendererComponent call is received. */
		private class TreeCellRendererAdapter implements TreeCellRenderer
		{
			/** The delegate for everything. */
			private TreeCellRenderer mDelegate;
			
			/** Constructor for specifying the delegate.
			  *
			  * @param aDelegate the delegate for everything; must be non null */
			public TreeCellRendererAdapter(TreeCellRenderer aDelegate)
			{
				this.mDelegate = aDelegate;
				
				// The default renderer gets the table's selection text colour and a fully
				// transparent selection background, so the table row background shows through.
				if (mDelegate instanceof DefaultTreeCellRenderer)
				{
					((DefaultTreeCellRenderer)mDelegate).setTextSelectionColor(
						UIManager.getColor("Table.selectionForeground")
					);
					((DefaultTreeCellRenderer)mDelegate).setBackgroundSelectionColor(
						new Color(0, 0, 0, 0)
					);
				}
			}
			
			public Component getTreeCellRendererComponent(
				JTree aTree,
				Object aValue,
				boolean aSelected,
				boolean aExpanded,
				boolean aLeaf, 
				int aRow, 
				boolean aHasFocus
			)
			{
				Component toReturn = mDelegate.getTreeCellRendererComponent(
					aTree, aValue, aSelected, aExpanded, aLeaf, aRow, aHasFocus
				);
				
            // The label foreground follows the table's selection colours, dimmed by the same rule
            // as the background.
            if (aSelected)
            {
            	// See if we are to paint the selection as if it were inactive. 
            	Object paintAsInactive = BG_TTreeTable.this.getClientProperty("paintInactiveSelectionBackground");
            	
            	if (paintAsInactive != null && ((Boolean)paintAsInactive).booleanValue())
            	{
	            	if (hasFocus(BG_TTreeTable.this))
	            		toReturn.setForeground(BG_TTreeTable.this.getSelectionForeground());
	            	
	            	else
	            		toReturn.setForeground(BG_TFocusColor.getInactiveSelectionForeground());
            	}
            	
            	else
            		toReturn.setForeground(BG_TTreeTable.this.getSelectionForeground());
            }
            
            else
            	toReturn.setForeground(BG_TTreeTable.this.getForeground());

				return toReturn;
			}
		}
    }
    
    /** ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
      * to listen for changes in the ListSelectionModel it maintains. Once
      * a change in the ListSelectionModel happens, the paths are updated
      * in the DefaultTreeSelectionModel. */
    private class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
    {
        /** Set to true when we are updating the ListSelectionModel. */
        private boolean updatingListSelectionModel;
        
        public ListToTreeSelectionModelWrapper()
        {
            super();
            
            // listSelectionModel is the list model that DefaultTreeSelectionModel keeps. Its
            // changes drive the tree paths.
            getListSelectionModel().addListSelectionListener(createListSelectionListener());
        }
        
        /** Returns the list selection model. ListToTreeSelectionModelWrapper 
          * listens for changes to this model and updates the selected paths 
          * accordingly. */
        public ListSelectionModel getListSelectionModel()
        {
            return listSelectionModel;
        }
        
        /** This is overridden to set <code>updatingListSelectionModel</code>
          * and message super. This is the only place DefaultTreeSelectionModel
          * alters the ListSelectionModel.
          */
        public void resetRowSelection()
        {
            // Skipped while the paths are being rebuilt from the list. Otherwise super would
            // rewrite the list model mid-update and re-enter the handler.
            if (!updatingListSelectionModel)
            {
                updatingListSelectionModel = true;
                
                try
                {
                    super.resetRowSelection();
                }
                finally
                {
                    // Cleared in finally, so one exception cannot leave synchronisation switched
                    // off.
                    updatingListSelectionModel = false;
                }
            }
            // Super is not messaged while updatingListSelectionModel
            // is true; then only the paths need to be updated.
        }
        
        /** Creates and returns an instance of ListSelectionHandler. */
        private ListSelectionListener createListSelectionListener()
        {
            return new ListSelectionHandler();
        }
        
        /** If <code>updatingListSelectionModel</code> is false, this will
          * reset the selected paths from the selected rows in the list
          * selection model. */
        private void updateSelectedPathsFromSelectedRows()
        {
            if (!updatingListSelectionModel)
            {
                updatingListSelectionModel = true;
                
                try
                {
                    int min = listSelectionModel.getMinSelectionIndex();
                    int max = listSelectionModel.getMaxSelectionIndex();
                    
                    // Rebuilds the paths from scratch. For example, with min 2, max 5 and only
                    // rows 2 and 5 selected, just those two paths are added. Rows with no path are
                    // skipped.
                    clearSelection();
                    
                    if (min != -1 && max != -1)
                    {
                        for (int counter = min; counter <= max; counter++)
                        {
                            if (listSelectionModel.isSelectedIndex(counter))
                            {
                                TreePath selPath = mTree.getPathForRow(counter);
                                
                                if (selPath != null)
                                    addSelectionPath(selPath);
                            }
                        }
                    }
                }
                finally
                {
                    updatingListSelectionModel = false;
                }
            }
        }
        
        /** Class responsible for calling updateSelectedPathsFromSelectedRows
          * when the selection of the list changes. */
        class ListSelectionHandler implements ListSelectionListener
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Fires for every list change, including those made by the table itself.
                updateSelectedPathsFromSelectedRows();
            }
        }
    }
}
