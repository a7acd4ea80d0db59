package com.ralletor.bg.core.server.ui.general.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of tree table models: holds the root and the listeners and fires the tree model events.
 * Subclasses give the children, the columns and the values. The column whose class is
 * BG_ITreeTableModel shows the tree; by default only that column is editable (so clicks reach
 * the tree), and values are not set.
 */
public abstract class BG_TAbstractTreeTableModel implements BG_ITreeTableModel
{
    protected Object root;
    protected EventListenerList listenerList = new EventListenerList();

    public BG_TAbstractTreeTableModel(Object root)
    {
        this.root = root;
    }

    // TreeModel

    public Object getRoot()
    {
        return root;
    }

    public boolean isLeaf(Object node)
    {
        return getChildCount(node) == 0;
    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    /**
     * Searches the children of parent; -1 when child is not one of them.
     */
    public int getIndexOfChild(Object parent, Object child)
    {
        if (parent == null || child == null)
            return -1;
        for (int i = 0; i < getChildCount(parent); i++)
        {
            if (child.equals(getChild(parent, i)))
                return i;
        }
        return -1;
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        listenerList.remove(TreeModelListener.class, l);
    }

    // BG_ITreeTableModel

    public Class getColumnClass(int column)
    {
        return Object.class;
    }

    public boolean isCellEditable(Object node, int column)
    {
        return getColumnClass(column) == BG_ITreeTableModel.class;
    }

    public void setValueAt(Object aValue, Object node, int column)
    {
    }

    // events

    /**
     * Nodes below path changed.
     *
     * @param source       the source of the event
     * @param path         the path from the root to the parent of the changed nodes
     * @param childIndices the indices of the changed children, null for all
     * @param children     the changed children, null for all
     */
    protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children)
    {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == TreeModelListener.class)
            {
                if (e == null)
                    e = new TreeModelEvent(source, path, childIndices, children);
                ((TreeModelListener) listeners[i + 1]).treeNodesChanged(e);
            }
        }
    }

    protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children)
    {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == TreeModelListener.class)
            {
                if (e == null)
                    e = new TreeModelEvent(source, path, childIndices, children);
                ((TreeModelListener) listeners[i + 1]).treeNodesInserted(e);
            }
        }
    }

    protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children)
    {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == TreeModelListener.class)
            {
                if (e == null)
                    e = new TreeModelEvent(source, path, childIndices, children);
                ((TreeModelListener) listeners[i + 1]).treeNodesRemoved(e);
            }
        }
    }

    /**
     * The structure below path changed completely; the tree reads it anew.
     */
    protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children)
    {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == TreeModelListener.class)
            {
                if (e == null)
                    e = new TreeModelEvent(source, path, childIndices, children);
                ((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
            }
        }
    }
}
