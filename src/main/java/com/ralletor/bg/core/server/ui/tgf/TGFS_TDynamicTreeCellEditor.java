package com.ralletor.bg.core.server.ui.tgf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * Wraps a TGFS_IDynamicTreeCellEditor. The title and body components come from it, and listener,
 * stop, cancel and value calls pass straight through to it.
 */
class TGFS_TDynamicTreeCellEditor extends TGFS_TDynamicTreeCell implements TreeCellEditor
{
    private TGFS_IDynamicTreeCellEditor mEditor;
    
    /**
     * Create an editor for the dynamic tree
     */
    TGFS_TDynamicTreeCellEditor(TGFS_IDynamicTreeCellEditor editor)
    {
        mEditor=editor;
    }
    
    /**
     * Return the component that will perform the editing. 
     */
    public Component getTreeCellEditorComponent(JTree tree,Object value,boolean selected,boolean expanded,boolean leaf,int row) 
    {
        //We make two components, the title editor and the edited component that is expanded/collapsed
        final Component editorComponent=mEditor.getTreeCellTitleEditorComponent(tree,value,selected,expanded,leaf,row);
        final Component editedComponent=mEditor.getTreeCellEditorComponent(tree,value,selected,expanded,leaf,row);
        // getPathForRow returns null for a row outside the tree. The bounds lookup below uses this
        // path, so it must resolve.
        final TreePath path=tree.getPathForRow(row);
        setModel((TGFS_TDynamicTree)tree,path,editedComponent);
        setTitle(editorComponent);
        
        //Construct our border
        if (selected)
        {
            //Construct focus border color, use tree selectionBackground color as a border
            final Color focusColor = UIManager.getColor("Tree.selectionBackground");
            
            //Use the created color as border
            Border border=new LineBorder(focusColor,2,false);
            //Create some space around the border
            border=BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3,3,3,3),border);
            // Selected gives a 3 px gap plus a 2 px line, 5 px per side. That matches the 5 px
            // empty border used when not selected, so the content does not shift as selection
            // changes.
            setBorder(border);
        } 
        else 
        {
            //Not selected, give empty border
            setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        }
        
        //Explicitly set the size to the bounds of the path
        Rectangle pathBounds=tree.getPathBounds(path);
        // Fixing the preferred size to the row's current bounds makes the editor cover exactly the
        // area the rendered cell takes.
        setPreferredSize(new Dimension(pathBounds.width,pathBounds.height));
        
        return this;
    }
    
    /**
     * Add a cell editor listener.
     *   
     * @param listener Listener to add 
     */ 
    public void addCellEditorListener(CellEditorListener listener) 
    {
        mEditor.addCellEditorListener(listener);
    }
    
    /**
     * Cancel current cell editing (does not save data). 
     */ 
    public void cancelCellEditing() 
    {
        mEditor.cancelCellEditing();
    }
    
    /**
     * Return the editor value. 
     */ 
    public Object getCellEditorValue() 
    {
        return mEditor.getCellEditorValue();
    }
    
    /**
     * Can we edit this component? 
     */ 
    public boolean isCellEditable(EventObject eventObject) 
    {
        // Every event starts editing; the wrapped editor is not asked.
        return true;
    }
    
    /**
     * Remove given cell editor listener. 
     */  
    public void removeCellEditorListener(CellEditorListener listener) 
    {
        mEditor.removeCellEditorListener(listener);
    }
    
    /**
     * Should given cell be selected when starting editing?
     */ 
    public boolean shouldSelectCell(EventObject eventObject) 
    {
        return mEditor.shouldSelectCell(eventObject);
    }
    
    /**
     * Stop the current cell editing.
     */  
    public boolean stopCellEditing() 
    {
        return mEditor.stopCellEditing();
    }
}
