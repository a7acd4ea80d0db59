package com.ralletor.bg.core.server.ui.general.treetable;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows a BG_ITreeTableModel as table: one row per row of the tree as it is expanded now, with
 * the columns of the tree table model. The table is told to read all rows anew when the tree
 * expands or collapses, or when the tree model changes (after the tree has taken the change).
 */
public class BG_TTreeTableModelAdapter extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    private JTree tree;
    private BG_ITreeTableModel treeTableModel;

    public BG_TTreeTableModelAdapter(BG_ITreeTableModel treeTableModel, JTree tree)
    {
        this.tree = tree;
        this.treeTableModel = treeTableModel;

        tree.addTreeExpansionListener(new TreeExpansionListener()
        {
            // Rows appear or vanish, so the whole table is read anew.
            public void treeExpanded(TreeExpansionEvent event)
            {
                fireTableDataChanged();
            }

            public void treeCollapsed(TreeExpansionEvent event)
            {
                fireTableDataChanged();
            }
        });

        // The tree takes the change first; the table follows later, when the tree's rows are
        // right.
        treeTableModel.addTreeModelListener(new TreeModelListener()
        {
            public void treeNodesChanged(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }

            public void treeNodesInserted(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }

            public void treeNodesRemoved(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }

            public void treeStructureChanged(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }
        });
    }

    public int getColumnCount()
    {
        return treeTableModel.getColumnCount();
    }

    public String getColumnName(int column)
    {
        return treeTableModel.getColumnName(column);
    }

    public Class getColumnClass(int column)
    {
        return treeTableModel.getColumnClass(column);
    }

    public int getRowCount()
    {
        return tree.getRowCount();
    }

    /**
     * @return the tree node shown in the row, null for a row the tree does not have
     */
    protected Object nodeForRow(int row)
    {
        TreePath treePath = tree.getPathForRow(row);
        return (treePath == null) ? null : treePath.getLastPathComponent();
    }

    public Object getValueAt(int row, int column)
    {
        Object node = nodeForRow(row);
        return (node == null) ? null : treeTableModel.getValueAt(node, column);
    }

    public boolean isCellEditable(int row, int column)
    {
        Object node = nodeForRow(row);
        return node != null && treeTableModel.isCellEditable(node, column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        Object node = nodeForRow(row);
        if (node != null)
            treeTableModel.setValueAt(value, node, column);
    }

    protected void delayedFireTableDataChanged()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                fireTableDataChanged();
            }
        });
    }
}
