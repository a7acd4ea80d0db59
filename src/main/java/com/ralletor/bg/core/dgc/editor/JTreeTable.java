package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.treetable.BG_ITreeTableModel;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Table whose tree column is drawn by one JTree painting one row per cell. A subclass builds the
 * tree ({@link #tree}), installs the table model over it and shares one selection between the
 * table and the tree through a {@link ListToTreeSelectionModelWrapper}.
 */
public class JTreeTable extends JTable
{
    /** The tree that renders the tree column; set by the subclass. */
    protected TreeTableCellRenderer tree;

    public JTreeTable()
    {
        super();
    }

    public JTree getTree()
    {
        return tree;
    }

    /**
     * Overridden to forward the UI change to the tree, which is not in the component hierarchy.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();
        if (tree != null)
            tree.updateUI();
    }

    /**
     * The editor of the tree column is never painted by the table UI: for that column -1 is
     * returned. {@link #realEditingRow()} gives the row actually edited.
     */
    @Override
    public int getEditingRow()
    {
        return (getColumnClass(editingColumn) == BG_ITreeTableModel.class) ? -1 : editingRow;
    }

    /** The row being edited, also in the tree column. */
    protected int realEditingRow()
    {
        return editingRow;
    }

    /** Forwards the row height to the tree. */
    @Override
    public void setRowHeight(int aRowHeight)
    {
        super.setRowHeight(aRowHeight);
        if (tree != null && tree.getRowHeight() != aRowHeight)
            tree.setRowHeight(getRowHeight());
    }

    /**
     * The tree used as renderer of the tree column: it is as high as the table and paints, for a
     * cell, the row asked for last.
     */
    public class TreeTableCellRenderer extends JTree implements TableCellRenderer
    {
        /** Last table/tree row asked to render. */
        protected int visibleRow;

        public TreeTableCellRenderer(TreeModel aModel)
        {
            super(aModel);
        }

        @Override
        public void setRowHeight(int aRowHeight)
        {
            if (aRowHeight > 0)
            {
                super.setRowHeight(aRowHeight);
                if (JTreeTable.this.getRowHeight() != aRowHeight)
                    JTreeTable.this.setRowHeight(getRowHeight());
            }
        }

        /** Keeps the tree as high as the table. */
        @Override
        public void setBounds(int x, int y, int w, int h)
        {
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        /** Translates the graphics so that the visible row is drawn at 0,0. */
        @Override
        public void paint(Graphics g)
        {
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected,
                                                       boolean aHasFocus, int aRow, int aColumn)
        {
            setBackground(aIsSelected ? aTable.getSelectionBackground() : aTable.getBackground());
            visibleRow = aRow;
            return this;
        }
    }

    /**
     * Tree selection model that keeps the list selection model of the table: a change of the
     * rows selected in the table updates the paths selected in the tree.
     */
    class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
    {
        /** True while the list selection model is being updated. */
        protected boolean updatingListSelectionModel;

        public ListToTreeSelectionModelWrapper()
        {
            super();
            getListSelectionModel().addListSelectionListener(new ListSelectionHandler());
        }

        /** The list selection model shared with the table. */
        ListSelectionModel getListSelectionModel()
        {
            return listSelectionModel;
        }

        /** The only place DefaultTreeSelectionModel changes the list selection model. */
        @Override
        public void resetRowSelection()
        {
            if (!updatingListSelectionModel)
            {
                updatingListSelectionModel = true;
                try
                {
                    super.resetRowSelection();
                }
                finally
                {
                    updatingListSelectionModel = false;
                }
            }
        }

        /** Sets the selected paths from the rows selected in the list selection model. */
        protected void updateSelectedPathsFromSelectedRows()
        {
            if (!updatingListSelectionModel)
            {
                updatingListSelectionModel = true;
                try
                {
                    int min = listSelectionModel.getMinSelectionIndex();
                    int max = listSelectionModel.getMaxSelectionIndex();

                    clearSelection();
                    if (min != -1 && max != -1)
                    {
                        for (int counter = min; counter <= max; counter++)
                        {
                            if (listSelectionModel.isSelectedIndex(counter))
                            {
                                TreePath selPath = tree.getPathForRow(counter);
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

        /** Calls updateSelectedPathsFromSelectedRows when the list selection changes. */
        class ListSelectionHandler implements ListSelectionListener
        {
            public void valueChanged(ListSelectionEvent e)
            {
                updateSelectedPathsFromSelectedRows();
            }
        }
    }
}
