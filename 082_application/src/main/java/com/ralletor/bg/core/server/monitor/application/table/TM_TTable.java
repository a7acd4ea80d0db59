/*
 * Shows task rows from a TM_TTableModel in a Swing table and turns header clicks, mouse actions
 * and selection changes into model queries, listener callbacks and asynchronous server requests.
 * SetModel must run before most other methods, because it installs the model's "QUERY" event
 * handler and builds one MyTableCol per model column, stored in iTableCols by model index. A
 * header click passes through HeaderSelectionListener into the signed sort-key list iSortedCols,
 * then SortTableAction and SortTable, and on to the model; the model's query-status codes then
 * switch the busy cursor and restore the selection. Selection changes reach
 * TM_ITableSelectionListener objects through SelectionChanged. Task actions send "TASK_EVENT"
 * requests through the TM_TServerConn instance. BGFree and close detach the listeners and null the
 * shared state.
 */
package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.debug.TM_TDebug;
import com.ralletor.bg.core.server.monitor.application.dialogs.AnnotationDialog;
import com.ralletor.bg.core.server.monitor.application.dialogs.HoldUntilDialog;
import com.ralletor.bg.core.server.monitor.application.dialogs.PriorityDialog;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TRequest;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TServerConn;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableModelObserver;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TNewTaskFrame;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTTaskFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Every per-column array here has 34 slots, one for each model column index 0 to 33; SetModel,
 * GetColumnSettings, SetColumnSettings and ShowColumnSelectionDialog all assume this count.
 */
public class TM_TTable extends BG_TTable implements BG_TColumnSelectionDialog.BG_IColumnSelectionTable, BG_IFreeable
{
    /**
     * Tells the model about columns added to or removed from the view. Width, move and selection
     * changes in the column model are ignored.
     */
    private class ColumnMovementListener implements TableColumnModelListener
    {
        @Override
		public void columnAdded(TableColumnModelEvent e)
        {
            // Runs for every addColumn, including those made by SetModel, ShowColumn,
            // SetColumnSettings and MyTableCol.actionPerformed, so the model's count stays in step
            // with the view.
            iTableModel.ColumnAdded();
        }

        @Override
		public void columnRemoved(TableColumnModelEvent e)
        {
            iTableModel.ColumnRemoved();
        }

        @Override
		public void columnMarginChanged(ChangeEvent e)
        {
        }

        @Override
		public void columnMoved(TableColumnModelEvent e)
        {
        }

        @Override
		public void columnSelectionChanged(ListSelectionEvent e)
        {
        }
    }

    /**
     * Opens a one-item context menu on the header that hides the column under the pointer.
     */
    private class HeaderMouseListener extends MouseAdapter
    {
        private void DoPopup(Component comp, int x, int y)
        {
            TableColumnModel colMod = getColumnModel();
            // getColumnIndexAtX gives a view index, or a negative value when x is past the last
            // column; in that case no menu is shown.
            int index = colMod.getColumnIndexAtX(x);
            if (index < 0)
                return;

            // The model index is captured here in a final variable, so the menu item hides the
            // column that was clicked even if the view order changes before the item is chosen.
            // The cast holds because only MyTableCol instances are added as columns.
            final int modelIndex = ((MyTableCol) colMod.getColumn(index)).getModelIndex();
            JPopupMenu rcMenu = new JPopupMenu();
            rcMenu.add(new AbstractAction(Loc.translate("tm.but.HIDE"))
            {
                @Override
				public void actionPerformed(ActionEvent e)
                {
                    HideColumn(modelIndex);
                }
            });
            rcMenu.show(comp, x, y);
        }

        @Override
		public void mousePressed(MouseEvent e)
        {
            // Both press and release are checked because the platform decides which of the two
            // events is the popup trigger.
            if (e.isPopupTrigger())
                DoPopup((Component) e.getSource(), e.getX(), e.getY());
        }

        @Override
		public void mouseReleased(MouseEvent e)
        {
            if (e.isPopupTrigger())
                DoPopup((Component) e.getSource(), e.getX(), e.getY());
        }

        @Override
		public void mouseClicked(MouseEvent e)
        {
        }
    }

    /**
     * Builds the signed sort-key list from header selection and sort-order changes that the base
     * table reports as property changes, then starts a sort.
     */
    private class HeaderSelectionListener implements PropertyChangeListener
    {
        @Override
		public void propertyChange(PropertyChangeEvent evt)
        {
            // Every other property change of the table also reaches this listener, so anything not
            // named "selectedColumnHeader" or "sortOrder" is dropped at once.
            if (!evt.getPropertyName().equals("selectedColumnHeader") && !evt.getPropertyName().equals("sortOrder"))
                return;

            int iColumn = getSelectedColumnHeader();
            int lViewIndex = convertColumnIndexToView(iColumn);
            // With sorting turned off, header changes are ignored completely and iSortedCols stays
            // as it was.
            if (iSortingEnabled)
            {
                if (lViewIndex < 0)
                    return;
                TableColumn tc = getColumnModel().getColumn(lViewIndex);
                // The key is the column's DB index (Col2WIPCol of its model index). Columns the
                // model reports as not sortable end the handler here.
                short col = ((MyTableCol) tc).GetDBIndex();
                if (!((TM_TTableModel) iTableModel).ColSortable(col))
                    return;

                // A descending order is encoded by negating the key, so a single short carries
                // both column and direction.
                if (getSortOrder(iColumn).equals(BG_TTable.SortOrder.DESCENDING))
                    col = (short) -col;

                short lColToSort[];
                // DB column 18 (model column 20) always brings DB column 15 (model column 17) as a
                // second key with the same sign; for example, descending on 18 gives {-18, -15}.
                if (col == 18)
                {
                    lColToSort = new short[2];
                    lColToSort[1] = 15;
                } else
                if (col == -18)
                {
                    lColToSort = new short[2];
                    lColToSort[1] = -15;
                } else
                {
                    lColToSort = new short[1];
                }
                lColToSort[0] = col;
                // For each key, any older entry for the same column, in either direction, is
                // removed and the key is inserted at the front, so the latest click becomes the
                // primary key and older keys remain behind it. Example: [5, -3] and a click on 3
                // ascending gives [3, 5]. For the pair {18, 15}, 18 is inserted first and 15 after
                // it, giving [15, 18, ...].
                for (int i = 0; i < lColToSort.length; i++)
                {
                    // close sets iSortedCols to null, so the list is created again here when
                    // needed.
                    if (iSortedCols == null)
                        iSortedCols = new Vector<Short>();
                    if (iSortedCols.contains(new Short((short) -lColToSort[i])))
                        iSortedCols.removeElement(new Short((short) -lColToSort[i]));
                    if (iSortedCols.contains(new Short(lColToSort[i])))
                        iSortedCols.removeElement(new Short(lColToSort[i]));
                    iSortedCols.insertElementAt(new Short(lColToSort[i]), 0);
                }

                // SortTableAction returns without sorting while the model's queue is not null.
                TM_TTable.this.SortTableAction(iSortedCols);
            }
        }
    }

    /**
     * Reports a selection only after the gesture ends, so dragging across many rows produces one
     * SelectionChanged call rather than one per row.
     */
    private class ListSelectionHandler implements ListSelectionListener
    {
        @Override
		public void valueChanged(ListSelectionEvent e)
        {
            if (!e.getValueIsAdjusting())
                SelectionChanged();
        }
    }

    /**
     * Sends clicks and hover enter/exit events to the column plug-ins registered through
     * SetColActionPlugIn. It remembers the last cell the pointer was in so that Exited and Entered
     * come in pairs.
     */
    private class MouseHandler extends MouseAdapter
    {
        @Override
		public void mouseDragged(MouseEvent e)
        {
        }

        @Override
		public void mouseClicked(MouseEvent e)
        {
            boolean lProcessed = true;
            try
            {
                // The task comes from the first selected row, not from the row under the click.
                // Selection has normally moved to the clicked row before the click event arrives.
                int viewRow = getSelectedRow();
                TM_TTask task = null;
                if (viewRow >= 0)
                    task = (TM_TTask) ((TM_TTableModel) iTableModel).GetObjectAt(viewRow);

                if (task != null)
                {
                    // The model column under the pointer picks the plug-ins; it is -1 outside
                    // every column, and GetPlugInsForCol then returns null.
                    int modelCol = GetCol(e);
                    TM_IColActionPlugIn plugIns[] = GetPlugInsForCol(modelCol);

                    // Plug-ins are asked in order. lProcessed stays true until one returns true,
                    // which ends the loop and skips the default OpenTask. If no plug-in claims the
                    // double click, the task opens.
                    if (e.getClickCount() >= 2)
                    {
                        BGUtilities.setGlobalBusyOn(TM_TTable.this);
                        if (plugIns != null)
                        {
                            int i = 0;
                            for (; lProcessed && i < plugIns.length; i++)
                                if (plugIns[i].DoubleClicked(task, e))
                                    lProcessed = false;

                        }
                        if (lProcessed)
                        {
                            Vector tasks = new Vector(1);
                            tasks.addElement(task);
                            TM_TTable.this.OpenTask(tasks);
                        }
                        BGUtilities.setGlobalBusyOff(TM_TTable.this);
                    } else
                    if (plugIns != null)
                    {
                        BGUtilities.setGlobalBusyOn(TM_TTable.this);
                        int i = 0;
                        for (; lProcessed && i < plugIns.length; i++)
                            if (plugIns[i].Clicked(task, e))
                                lProcessed = false;

                        BGUtilities.setGlobalBusyOff(TM_TTable.this);
                    }
                }
            } catch (Exception ex)
            {
                // Exceptions are printed and go no further, so a failing plug-in or task lookup
                // does not break Swing event dispatch.
                ex.printStackTrace();
            }
        }

        @Override
		public void mouseEntered(MouseEvent e)
        {
            // Entering the table is handled as a move, so the cell under the pointer gets an
            // Entered call straight away.
            mouseMoved(e);
        }

        @Override
		public void mouseExited(MouseEvent e)
        {
            // Sends Exited for the last remembered cell. Resetting both fields to -1 makes the
            // next move always count as a change of cell.
            TM_IColActionPlugIn plugIns[] = GetPlugInsForCol(iPrevCol);
            MouseInOut(false, iPrevRow, plugIns, e);
            iPrevRow = -1;
            iPrevCol = -1;
        }

        @Override
		public void mouseMoved(MouseEvent e)
        {
            int newCol = GetCol(e);
            int newRow = rowAtPoint(e.getPoint());
            // Moves within the same cell send nothing, so plug-ins see one enter/exit pair per
            // cell and not one per pixel.
            if (newCol == iPrevCol && newRow == iPrevRow)
                return;
            TM_IColActionPlugIn prevPlugIns[] = GetPlugInsForCol(iPrevCol);
            TM_IColActionPlugIn newPlugIns[] = GetPlugInsForCol(newCol);
            // With plug-ins on the old column, the old cell always gets Exited, and Entered goes
            // to the old plug-ins (same column) or to the new ones if any exist. With plug-ins
            // only on the new column, that new set gets Exited for the old row and then Entered
            // for the new row. Example: moving from column 3 (no plug-ins) row 5 to column 7 row 6
            // sends Exited for row 5 and Entered for row 6, both to column 7's plug-ins.
            if (prevPlugIns != null)
            {
                if (newCol == iPrevCol)
                {
                    MouseInOut(false, iPrevRow, prevPlugIns, e);
                    MouseInOut(true, newRow, prevPlugIns, e);
                } else
                {
                    MouseInOut(false, iPrevRow, prevPlugIns, e);
                    if (newPlugIns != null)
                        MouseInOut(true, newRow, newPlugIns, e);
                }
            } else
            if (newPlugIns != null)
            {
                MouseInOut(false, iPrevRow, newPlugIns, e);
                MouseInOut(true, newRow, newPlugIns, e);
            }
            // The remembered cell is updated only after the notifications, so the Exited calls
            // above still use the old row.
            iPrevCol = newCol;
            iPrevRow = newRow;
        }

        /**
         * Does nothing when there are no plug-ins or no task at the row; otherwise stops at the
         * first plug-in whose Entered or Exited returns true.
         */
        private void MouseInOut(boolean pEnter, int pRow, TM_IColActionPlugIn pPlugIns[], MouseEvent pEvt)
        {
            if (pPlugIns == null)
                return;
            TM_TTask task = GetTaskForP(pRow);
            if (task == null)
                return;
            boolean lProcessed = true;
            for (int i = 0; lProcessed && i < pPlugIns.length; i++)
                if (pEnter)
                {
                    if (pPlugIns[i].Entered(task, pEvt))
                        lProcessed = false;
                } else
                if (pPlugIns[i].Exited(task, pEvt))
                    lProcessed = false;

        }

        /**
         * columnAtPoint gives -1 outside the columns, and convertColumnIndexToModel passes
         * negative values through unchanged, so -1 reaches the caller.
         */
        private int GetCol(MouseEvent e)
        {
            int viewCol = columnAtPoint(e.getPoint());
            int modelCol = convertColumnIndexToModel(viewCol);
            return modelCol;
        }

        /**
         * Returns null for -1, for any index past the array, and for columns that never had
         * plug-ins set.
         */
        private TM_IColActionPlugIn[] GetPlugInsForCol(int pCol)
        {
            TM_IColActionPlugIn plugIns[] = null;
            if (pCol >= 0 && pCol < iColActionPlugIns.length)
                plugIns = iColActionPlugIns[pCol];
            return plugIns;
        }

        /**
         * Any Throwable from the model is turned into null, so hover handling never throws for a
         * row the model cannot supply.
         */
        private TM_TTask GetTaskForP(int pRow)
        {
            TM_TTask task;
            try
            {
                task = null;
                if (pRow >= 0)
                    task = (TM_TTask) iTableModel.GetObjectAt(pRow);
            }
            catch (Throwable ex)
            {
                task = null;
            }
            return task;
        }

        @Override
		public void mousePressed(MouseEvent e)
        {
            // Focus moves to the table on press so that its key bindings, such as "refresh", take
            // effect after a click.
            TM_TTable.this.requestFocusInWindow();
            if (e.isPopupTrigger())
                DoPopup(e);
        }

        @Override
		public void mouseReleased(MouseEvent e)
        {
            if (e.isPopupTrigger())
                DoPopup(e);
        }

        /**
         * If the clicked row is not already selected, the selection is replaced by that row; if it
         * is, the existing multi-row selection is kept for the popup. Below the last row,
         * rowAtPoint gives -1 and setRowSelectionInterval throws; that exception is swallowed, the
         * selection stays as it was, and the popup still shows.
         */
        private void DoPopup(MouseEvent e)
        {
            TM_TTable.this.grabFocus();
            int row = rowAtPoint(new Point(e.getX(), e.getY()));
            int rows[] = getSelectedRows();
            boolean contains = false;
            for (int i = 0; i < rows.length; i++)
                if (rows[i] == row)
                    contains = true;

            if (!contains)
                try
                {
                    setRowSelectionInterval(row, row);
                }
                catch (Exception exc)
                {
                }
            // Nothing is shown unless a popup listener was set with SetTablePopupListener.
            ShowPopupMenu((Component) e.getSource(), e.getX(), e.getY());
        }

        /**
         * Last cell the pointer was in; -1 means it is outside the table or no move has been seen
         * yet.
         */
        private int iPrevCol;
        private int iPrevRow;

        private MouseHandler()
        {
            iPrevCol = -1;
            iPrevRow = -1;
        }
    }

    /**
     * A table column that also records its DB index and acts as the listener for the check boxes
     * that show or hide it.
     */
    private class MyTableCol extends javax.swing.table.TableColumn
        implements ActionListener
    {
        public short GetDBIndex()
        {
            return iDBIndex;
        }

        @Override
		public void actionPerformed(ActionEvent ae)
        {
            // The new state is read from a JCheckBoxMenuItem or a JCheckBox; events from any other
            // source are ignored.
            Object src = ae.getSource();
            boolean checked;
            if (src instanceof JCheckBoxMenuItem)
                checked = ((JCheckBoxMenuItem) src).getState();
            else
            if (src instanceof JCheckBox)
                checked = ((JCheckBox) src).isSelected();
            else
                return;
            if (checked)
            {
                TM_TDebug.print("Table", 2, "TM_TTable:ColumnKeeper - actionPerformed : added column with modelIndex " + getModelIndex());
                // The column is added at the end, then moved in front of the first visible column
                // with a higher model index, which keeps the view in model order. Example: the
                // view shows model columns [1, 6, 8, 9] and 7 is checked; 7 is added at view index
                // 4, Move finds 8 at view index 2, and the result is [1, 6, 7, 8, 9].
                addColumn(this);
                int lFrom = convertColumnIndexToView(getModelIndex());
                int lTo = Move(lFrom, getModelIndex());
                moveColumn(lFrom, lTo);
            } else
            {
                removeColumn(this);
            }
            // An event for the whole table follows every toggle so that rows are laid out and
            // painted again with the new column set.
            tableChanged(new TableModelEvent(iTableModel));
        }

        private short iDBIndex;

        /**
         * A limit of 0 from Col2MaxWidth or Col2MinWidth means none is set. Model columns 14, 16,
         * 17, 20 and 21 get equal minimum and maximum values, so their width is fixed.
         */
        public MyTableCol(short modelIndex, short aDBIndex, int width, TableCellRenderer cellRenderer)
        {
            super(modelIndex, width, cellRenderer, null);
            iDBIndex = aDBIndex;

            int maxWidth = Col2MaxWidth(modelIndex);
            if (maxWidth != 0)
                setMaxWidth(maxWidth);
            int minWidth = Col2MinWidth(modelIndex);
            if (minWidth != 0)
                setMinWidth(minWidth);
        }
    }

    /**
     * Handles the model's "QUERY" property events. The new value is an Integer status code and the
     * old value, when it is a String, carries a message.
     */
    private class PropertyChangeHandler
        implements PropertyChangeListener
    {
        @Override
		public void propertyChange(PropertyChangeEvent evt)
        {
            if (evt.getPropertyName().equals("QUERY"))
            {
                int query = ((Integer) evt.getNewValue()).intValue();
                String message = "";
                if (evt.getOldValue() instanceof String)
                    message = (String) evt.getOldValue();
                // Codes -8, -2 and -1 turn the busy cursor off; -3, -4 and -7 turn it on; -6
                // reports an error; -9 turns the cursor off and restores the selection; -5 and any
                // other code are ignored.
                switch (query)
                {
                case -8: 
                case -2: 
                case -1: 
                    BGUtilities.setGlobalBusyOff(TM_TTable.this);
                    break;

                case -6: 
                    // When the message names DB_EIllegalQueryException, the model is reloaded
                    // instead of showing a dialog; any other message appears in an error box.
                    if (message.indexOf("DB_EIllegalQueryException") != -1)
                    {
                        iTableModel.RecallModel(false);
                    } else
                    {
                        Msg.error(BGUtilities.WindowForComponent(TM_TTable.this), Loc.translate("monitor.error.exception", message));
                    }
                    BGUtilities.setGlobalBusyOff(TM_TTable.this);
                    break;

                case -3: 
                case -4: 
                case -7: 
                    BGUtilities.setGlobalBusyOn(TM_TTable.this);
                    break;

                case -5: 
                default:
                    break;

                case -9: 
                    BGUtilities.setGlobalBusyOff(TM_TTable.this);
                    if (iSelectedBeforeSorting != null)
                    {
                        int lRow = iTableModel.GetRowForUniqueID(iSelectedBeforeSorting);
                        if (lRow != -1)
                        {
                            // GetRowForUniqueID gives a value one above the view row, which
                            // SelectTaskViaId also assumes; for example a result of 5 selects row
                            // 4.
                            setRowSelectionInterval(lRow - 1, lRow - 1);
                            ensureRowIsVisible();
                        }
                        // The saved id is cleared so that later -9 events, such as those from
                        // refresh, do not jump back to it.
                        iSelectedBeforeSorting = null;
                    }
                    break;
                }
            }
        }

        private PropertyChangeHandler()
        {
        }
    }

    /**
     * Bound to the "refresh" action key in the constructor, so the key reloads the model.
     */
    private class RefreshAction extends AbstractAction
    {
        @Override
		public void actionPerformed(ActionEvent e)
        {
            refresh();
        }
    }

    /**
     * One instance serves every column, since SetModel gives iRenderer to each MyTableCol. It
     * picks the text, icon, tooltip, alignment, border and, in workflow grouping mode, the weight
     * of the font.
     */
    private class Renderer extends BG_TDefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            Border originalBorder = getBorder();

            String text = "";
            String tooltip = null;
            BG_TImageIcon icon = null;

            // The first font seen is kept as the base, so each row derives bold from the plain
            // font and bold does not carry over into later rows.
            if (iCustomFont == null)
                iCustomFont = super.getFont();

            setHorizontalAlignment(LEFT);

            // Except on Mac OS X or with the Windows 7 look, the foreground is reset on every call
            // because the component is reused across cells.
            if (!BG_TSystem.MAC_OS_X && !BG_TSystem.useWindows7LookAndFeel())
                if (!isSelected)
                    setForeground(table.getForeground());
                else
                    setForeground(table.getSelectionForeground());

            if (iWorkflowsGrouped)
            {
                // Border and weight depend only on the row, so they are worked out when the row
                // changes and reused while consecutive calls stay on the same row.
                if (row != iCurrRow)
                {
                    if (row == getRowCount() - 1)
                        iBottomBorderEmpty = false;
                    else
                        iBottomBorderEmpty = true;

                    iCurrRow = row;

                    // Cache column 30 groups rows. The line under a row is left out when the next
                    // row has the same value, so a separator appears only where the value changes.
                    // Both values null means no line; null followed by a value means a line; equal
                    // values mean no line; a value followed by null or by a different value means
                    // a line. The last row always gets a line.
                    String id1 = (String) ((TM_TTableModel) iTableModel).GetValueInCache(iCurrRow, 30);
                    if (iCurrRow != getRowCount() - 1)
                    {
                        String id2 = (String) ((TM_TTableModel) iTableModel).GetValueInCache(iCurrRow + 1, 30);

                        if (id1 == null && id2 == null)
                            iBottomBorderEmpty = true;
                        else
                        if (id1 == null)
                            iBottomBorderEmpty = false;
                        else
                        if (id1.equals(id2))
                            iBottomBorderEmpty = true;
                        else
                            iBottomBorderEmpty = false;
                    }
                }

                // Both borders are one-pixel bottom MatteBorders, so switching between them
                // changes only the colour and never the cell insets.
                if (iBottomBorderEmpty)
                    setBorder(new CompoundBorder(TM_TTable.EMPTY_BORDER, originalBorder));
                else
                    setBorder(new CompoundBorder(TM_TTable.WORKFLOW_BORDER, originalBorder));

                // In grouped mode, "wfs" rows with nothing in cache column 31 and "tsk" rows whose
                // cache column 5 is "swft" are drawn bold.
                String type = (String)((TM_TTableModel) iTableModel).GetValueInCache(iCurrRow, 2);
                boolean bold = false;
                if("wfs".equals(type))
                {
                    if(((TM_TTableModel) iTableModel).GetValueInCache(iCurrRow, 31) == null)
                        bold = true;
                }
                else if("tsk".equals(type))
                    bold = "swft".equals(((TM_TTableModel) iTableModel).GetValueInCache(iCurrRow, 5));
                Font currentFont = bold ? iCustomFont.deriveFont(Font.BOLD) : iCustomFont;
                setFont(currentFont);
            } else
            {
                setBorder(new CompoundBorder(TM_TTable.EMPTY_BORDER, originalBorder));
            }
            // The renderer is chosen by the value's type. A null value leaves empty text and no
            // icon, and an unlisted type does the same.
            if (value != null)
                if (value instanceof String)
                {
                    text = (String) value;
                    tooltip = (String) value;
                    int dataCol = convertColumnIndexToModel(column);
                    // Model column 15 holds a localization key. An empty key gives empty text and
                    // no tooltip.
                    if (dataCol == 15)
                    {
                        if (!text.equals(""))
                        {
                            text = Loc.translate(text);
                            tooltip = text;
                        } else
                        {
                            tooltip = null;
                        }
                        // When the translated text equals the translated "taskmanager.Attention"
                        // key, it is replaced by a message formatted with the text colour.
                        // Unselected rows use red, giving "rgb(255,0,0)"; selected rows use the
                        // current foreground.
                        if (text.equals(Loc.translate("taskmanager.Attention")))
                        {
                        	Color c = getForeground();
                            if (!isSelected) {
                            	c = Color.RED;
                            }
                            text = Loc.translate("monitor.cap.userinterventionneeded", "rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")"); //$NON-NLS-1$
                        }
                    } else
                    if (dataCol == 20)
                    {
                        Date holdUntil = (Date) ((TM_TTableModel) iTableModel).GetValueInCache(row, 22);
                        Object lTABInfo[] = GetInfoState(text, row, holdUntil);
                        tooltip = (String) lTABInfo[0];
                        icon = (BG_TImageIcon) lTABInfo[1];
                        text = null;
                        setHorizontalAlignment(CENTER);
                    }
                } else
                if (value instanceof Date)
                {
                    Date date = (Date) value;
                    // The short pattern of a default SimpleDateFormat is shown, while the tooltip
                    // carries the full Date.toString form.
                    text = (new SimpleDateFormat()).format(date);
                    tooltip = date.toString();
                } else
                if (value instanceof Byte)
                {
                    Byte b = (Byte) value;
                    // GetInfoPriority returns {icon, tooltip}, the reverse of the order
                    // GetInfoState uses.
                    Object lTABInfo[] = GetInfoPriority(b);
                    if (lTABInfo[0] != null)
                        icon = (BG_TImageIcon) lTABInfo[0];
                    tooltip = (String) lTABInfo[1];
                    setHorizontalAlignment(CENTER);
                    setVerticalAlignment(CENTER);
                } else
                if (value instanceof BG_TUInt8)
                {
                    int i = ((BG_TUInt8) value).intValue();
                    // Example: 42 is shown as "42%".
                    StringBuffer buf = new StringBuffer(String.valueOf(i));
                    buf.append("%");
                    text = buf.toString();
                } else
                if (value instanceof Boolean)
                {
                    boolean b = ((Boolean) value).booleanValue();
                    setHorizontalAlignment(CENTER);
                    // True shows the annotation icon; false shows no icon, only a tooltip.
                    if (b)
                        icon = BG_TImageIcon.LoadImageFor("annotation_xs");
                    else
                    	tooltip = Loc.translate("monitor.tooltip.noannotation");
                } else
                if (value instanceof Integer)
                    text = value.toString();
            setText(text);
            // The tooltip is only replaced when one was computed.
            if (tooltip != null)
                setToolTipText(tooltip);
            // The icon is always set, including to null, so an icon from an earlier cell never
            // shows in this one.
            setIcon(icon);
            return this;
        }

        /**
         * Whether the row currently being drawn gets the empty border; it is reworked whenever
         * iCurrRow changes.
         */
        private boolean iBottomBorderEmpty = true;
        private int iCurrRow;
        /**
         * Base font captured on the first call; it stays null until then.
         */
        private Font iCustomFont = null;


        /**
         * Builds the two static borders shared by every TM_TTable, so each new table's renderer
         * replaces those of earlier ones. Mac OS X and the Windows 7 look use a fixed grid colour.
         */
        Renderer()
        {
            Color gridColor = getGridColor();
            if(BG_TSystem.MAC_OS_X)
                gridColor = new Color(11776947);
            else
            if(BG_TSystem.useWindows7LookAndFeel())
                gridColor = new Color(11776947);
            // When the background matches the grid colour, gray is used so that the group
            // separator stays visible.
            if(!TM_TTable.this.getBackground().equals(gridColor))
                WORKFLOW_BORDER = new MatteBorder(0, 0, 1, 0, gridColor);
            else
                WORKFLOW_BORDER = new MatteBorder(0, 0, 1, 0, java.awt.Color.GRAY);
            // The empty border is the background colour, so it takes the same space as
            // WORKFLOW_BORDER but cannot be seen.
            EMPTY_BORDER = new MatteBorder(0, 0, 1, 0, TM_TTable.this.getBackground());
        }
    }

    /**
     * Callback passed to the model for asynchronous loads; it restores the selection once the task
     * with the saved id is in the cache.
     */
    private class TableModelObserver
        implements BG_ITableModelObserver
    {
        public boolean stateChanged(BG_TTableModel pTableModel, int pCount, int pQuery)
        {
            System.out.println("QUERY " + pQuery);
            // Code -10 asks for the saved row to be scrolled into view after the next update
            // event. Code -9 selects the task if it is now cached. Code -6 only logs.
            if (pQuery == -10)
                requestRowIsVisible(mRow);
            else
            if (pQuery == -9)
            {
                int lVRow = iTableModel.GetRowForUniqueIDInCache(mTaskID);
                if (lVRow >= 0)
                {
                    System.out.println("Task " + mTaskID + " at row " + lVRow + " is in cache after query finish and is being " + "selected and made visible.");
                    setRowSelectionInterval(lVRow, lVRow);
                    ensureRowIsVisible();
                } else
                {
                    System.out.println("Task " + mTaskID + " at row " + lVRow + " was not in cache after query finish.");
                }
                // Returns false for -9 and -6 and true for every other code.
                return false;
            } else
            if (pQuery == -6)
            {
                System.out.println("Task " + mTaskID + " could not be selected due to an exception.");
                return false;
            }
            return true;
        }

        private String mTaskID;
        private int mRow;

        /**
         * pID is the unique id to select again; pRow is the view row it had before the reload.
         */
        public TableModelObserver(String pID, int pRow)
        {
            mTaskID = pID;
            mRow = pRow;
        }
    }

    /**
     * Non-modal dialog listing a workflow's tasks; choosing an entry selects that task in the
     * table.
     */
    private class WFTasksDlg extends JDialog
        implements ListSelectionListener
    {

        @Override
		public void dispose()
        {
            // The listener is removed before dispose so that the dialog holds no list that still
            // points back to it.
            if (iList != null)
            {
                iList.removeListSelectionListener(this);
                iList = null;
            }
            super.dispose();
        }

        @Override
		public void valueChanged(ListSelectionEvent e)
        {
            Object value = iList.getSelectedValue();
            if (value != null)
                if (value instanceof TM_TTask)
                {
                    // Column 0 of a task holds its id, which SelectTaskViaId uses to find the row.
                    String id = (String) ((TM_TTask) value).GetDataInColumn(0);
                    TM_TTable.this.SelectTaskViaId(id);
                }
        }

        JList iList;
        WFTasksDlg(Frame owner, String title, TM_TTask wfstask, Vector tasks)
        {
            super(owner, title);
            // The constant passed to setDefaultCloseOperation sets what closing the window does.
            setDefaultCloseOperation(2);
            iList = new JList(tasks);
            iList.setCellRenderer(new WFTaskRenderer(wfstask));
            iList.setSelectionMode(0);
            iList.addListSelectionListener(this);
            BG_TScrollPane sp = new BG_TScrollPane(iList);
            JPanel topPanel = new JPanel();
            topPanel.setLayout(new BorderLayout());
            topPanel.add(sp, "Center");
            Container container = getContentPane();
            container.setLayout(new BorderLayout(5, 5));
            container.add(topPanel, "Center");
            if (BG_TSystem.MAC_OS_X)
            {
                // On Mac OS X the scroll pane loses its border and shows a resize gripper in the
                // lower right corner; other systems get a 5-pixel padding instead.
                sp.setBorder(BorderFactory.createEmptyBorder());
                sp.setCorner("LOWER_RIGHT_CORNER", new BG_TResizeGripper());
                sp.setLowerRightCornerPolicy(1);
            } else
            {
                topPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            }
            setMinimumSize(new Dimension(400, 150));
            pack();
            // A null argument centres the dialog on the screen instead of on its owner.
            setLocationRelativeTo(null);
            // A key with the platform's menu shortcut modifier is bound to "close".
            // CloseWindowAction sends a WindowEvent with id 201 to the dialog itself, so it goes
            // through the dialog's own window-event handling.
            getRootPane().getInputMap(2).put(KeyStroke.getKeyStroke(87, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
            getRootPane().getActionMap().put("close", new CloseWindowAction());
        }

        private class CloseWindowAction extends AbstractAction
        {
            @Override
			public void actionPerformed(ActionEvent aevt)
            {
                WFTasksDlg.this.dispatchEvent(new WindowEvent(WFTasksDlg.this, 201));
            }

            private CloseWindowAction()
            {
            }
        }

        /**
         * Shows each task as its short id from column 1 with a description built from columns 6
         * and 8. The task the dialog was opened for gets a derived font so it stands out.
         */
        private class WFTaskRenderer extends DefaultListCellRenderer
        {
            @Override
			public Component getListCellRendererComponent(JList myList, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(myList, value, index, isSelected, cellHasFocus);
                if (value instanceof TM_TTask)
                {
                    TM_TTask task = (TM_TTask) value;
                    setText(Loc.translate("monitor.caption.shortid", task.GetDataInColumn(1).toString(), Loc.translate("monitor.caption.taskdescription", task.GetDataInColumn(6), task.GetDataInColumn(8))));
                    Font font = super.getFont();
                    if (task.equals(iTask))
                        font = font.deriveFont(1);
                    setFont(font);
                }
                return this;
            }

            TM_TTask iTask;

            WFTaskRenderer(TM_TTask pWfstask)
            {
                iTask = pWfstask;
            }
        }

    }


    /**
     * Sets up the 34 column slots, the listeners and the key bindings; rows and columns appear
     * only after SetModel.
     */
    public TM_TTable()
    {
        iHighLight = true;
        iJob = null;
        iTableCols = new MyTableCol[34];
        iSortedCols = new Vector<Short>();
        iLSL = new ListSelectionHandler();
        iHasPriorityRight = null;
        iListeners = new Vector();
        iPopupListener = null;
        iHeaderSelectionListener = new HeaderSelectionListener();
        iSortingEnabled = true;
        iRequestedVisibleRow = -1;
        iRenderer = new Renderer();
        iWorkflowsGrouped = false;
        iSelectedBeforeSorting = null;
        // One plug-in array per model column, each null until SetColActionPlugIn fills it.
        iColActionPlugIns = new TM_IColActionPlugIn[34][];
        getTableHeader().setReorderingAllowed(true);
        setRowSelectionAllowed(true);
        setRowHeight(17);
        setIntercellSpacing(new Dimension(0, 0));
        setColumnSelectionAllowed(false);
        // Without this, setModel in SetModel would create default columns and replace the
        // MyTableCol instances.
        setAutoCreateColumnsFromModel(false);
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
        // Selection changes reach SelectionChanged through iLSL.
        getSelectionModel().addListSelectionListener(iLSL);
        iCML = new ColumnMovementListener();
        getColumnModel().addColumnModelListener(iCML);
        JTableHeader th = getTableHeader();
        iHL = new HeaderMouseListener();
        th.addMouseListener(iHL);
        iML = new MouseHandler();
        addMouseListener(iML);
        // One MouseHandler serves both click and motion events, so hover tracking and clicks share
        // iPrevRow and iPrevCol.
        addMouseMotionListener(iML);
        iTableActions = new TM_TDefaultTableActions(this);
        // Key code 116 with no modifiers is bound to the "refresh" action, which RefreshAction
        // carries out.
        getInputMap().put(KeyStroke.getKeyStroke(116, 0), "refresh");
        getActionMap().put("refresh", new RefreshAction());
        addPropertyChangeListener(iHeaderSelectionListener);
    }

    /**
     * Frees the model and the action set and detaches listeners, ignoring any Throwable. The
     * fields are nulled after the try, so they are released even if one of the removals fails.
     */
    @Override
	public void BGFree()
    {
        try
        {
            if (iTableModel != null)
                iTableModel.BGFree();
            if (iTableActions != null)
                iTableActions.BGFree();
            if (iCML != null)
                getColumnModel().removeColumnModelListener(iCML);
            if (iHL != null)
                getTableHeader().removeMouseListener(iHL);
            if (iML != null)
                removeMouseListener(iML);
            // The MouseHandler was added both as a mouse listener and as a motion listener, so it
            // is removed from both.
            if (iML != null)
                removeMouseMotionListener(iML);
            getActionMap().remove("refresh");
        }
        catch (Throwable th)
        {
        }
        iTableModel = null;
        iTableCols = null;
        iSortedCols = null;
        iCML = null;
        iHL = null;
        iML = null;
        iLSL = null;
        iTableActions = null;
        iListeners = null;
        iRenderer = null;
        iColActionPlugIns = null;
    }

    /**
     * OpenTask uses this to give each task frame the model's proxy provider.
     */
    PL_TProxyProvider GetProxyProvider()
    {
        return iTableModel.GetProxyProvider();
    }

    @Override
	public J_TJobWrapper getJob()
    {
        return iJob;
    }

    @Override
	public void setJob(J_TJobWrapper pJob)
    {
        iJob = pJob;
    }

    /**
     * Must be called before most other methods. It connects the model's "QUERY" events and
     * rebuilds every column from scratch.
     */
    public void SetModel(TM_TTableModel pModel)
    {
        iTableModel = pModel;
        ((TM_TTableModel) iTableModel).addPropertyChangeListener(new PropertyChangeHandler());
        setModel((javax.swing.table.TableModel) iTableModel);
        // All existing columns are removed first, each removal also reaching the model through
        // ColumnMovementListener.
        for (; getColumnCount() > 0; removeColumn(getColumnModel().getColumn(0)));
        MyTableCol cur = null;
        // Only columns that IsColVisible accepts get a MyTableCol. The others stay null in
        // iTableCols, so getTableColumn returns null for them.
        for (short col = 0; col < 34; col++)
        {
            if (IsColVisible(col))
            {
                cur = new MyTableCol(col, Col2WIPCol(col), Col2PrefWidth(col), iRenderer);
                cur.setIdentifier(new Short(col));
                addColumn(cur);
            } else
            {
                cur = null;
            }
            // The sortable flag is set for all 34 columns, hidden ones included, from the model's
            // answer for the mapped DB index; Col2WIPCol gives -1 for columns it does not map.
            setSortable(col, iTableModel.ColSortable(Col2WIPCol(col)));
            iTableCols[col] = cur;
        }

        // Model column 21 shows an icon in its header and uses the column name as its tooltip.
        setColumnHeaderIcon(21, BG_TImageIcon.LoadImageFor("priority"));
        setColumnHeaderToolTipText(21, getModel().getColumnName(21));
    }

    /**
     * col must be a model column from 0 to 33; the array has no other slots. Passing null removes
     * the plug-ins.
     */
    public void SetColActionPlugIn(int col, TM_IColActionPlugIn plugIn[])
    {
        iColActionPlugIns[col] = plugIn;
    }

    public void SetEventConsumer(TM_IEventConsumer pConsumer)
    {
        iTableActions.SetEventConsumer(pConsumer);
    }

    @Override
	public Hashtable GetTableActions()
    {
        return iTableActions.GetActions();
    }

    public BG_TOpenWithMenu.BG_IFileSelector GetOpenLogWithFS()
    {
        return iTableActions.GetOpenLogWithFS();
    }

    public BG_TOpenWithMenu.BG_IFileSelector GetOpenWithFS()
    {
        return iTableActions.GetOpenWithFS();
    }

    public void AddTableSelectionListener(TM_ITableSelectionListener pListener)
    {
        // There is no duplicate check, so a listener added twice is notified twice.
        iListeners.add(pListener);
    }

    public void SetTablePopupListener(TM_ITablePopupListener pListener)
        throws TM_EPopupListenerAlreadySetException
    {
        // Only one popup listener is allowed at a time; it has to be removed before another can be
        // set.
        if (iPopupListener != null)
        {
            throw new TM_EPopupListenerAlreadySetException();
        } else
        {
            iPopupListener = pListener;
            return;
        }
    }

    public void RemoveTablePopupListener(TM_ITablePopupListener pListener)
    {
        // The argument is not compared, so any call clears the current listener.
        iPopupListener = null;
    }

    @Override
	public void tableChanged(TableModelEvent e)
    {
        // For type 1 (TableModelEvent.INSERT) starting at row 0 while row 0 is selected, row 0 is
        // deselected around the update and row 1 is then selected, so the selection follows the
        // row that moves down.
        if (e.getType() == 1)
        {
            int firstRow = e.getFirstRow();
            if (getSelectedRow() == 0 && firstRow == 0)
            {
                removeRowSelectionInterval(0, 0);
                super.tableChanged(e);
                addRowSelectionInterval(1, 1);
                return;
            }
        } else
        if (e.getType() == 0)
        {
            // For type 0 (TableModelEvent.UPDATE) on all columns (-1) or on model columns 20 or
            // 17, listeners are notified again when the first changed row is selected, so they see
            // the new data for that row.
            int column = e.getColumn();
            if (column == -1 || column == 20 || column == 17)
            {
                int first = e.getFirstRow();
                if (iTableModel != null && first < iTableModel.getRowCount() && isRowSelected(first))
                    SelectionChanged();
            }
        }

        super.tableChanged(e);
        // A row asked for with requestRowIsVisible is scrolled into view on the next update event,
        // then the request is dropped. A row past the current row count is dropped without
        // scrolling.
        if (e.getType() == 0 && iRequestedVisibleRow >= 0)
        {
            if (iRequestedVisibleRow < getModel().getRowCount())
                ensureRowIsVisible(iRequestedVisibleRow);
            iRequestedVisibleRow = -1;
        }
    }

    /**
     * Stores a one-time request that tableChanged carries out; a negative row cancels any pending
     * request.
     */
    public void requestRowIsVisible(int pRow)
    {
        if (pRow < 0)
        {
            iRequestedVisibleRow = -1;
        } else
        {
            iRequestedVisibleRow = pRow;
            return;
        }
    }

    /**
     * Sorts by signed DB column keys, where a negative key means descending. It keeps the selected
     * task's id so that the -9 status code can select it again, and sets the grid and header to
     * match.
     */
    @Override
	public void SortTable(short wipCols[])
    {
        TM_TTask task = GetSelectedTask();
        if (task != null && (task instanceof TM_TTask))
            iSelectedBeforeSorting = (String) task.GetUniqueID();
        else
        	iSelectedBeforeSorting = null;
        // Grouping is switched off first and only turned back on when a key for column 28 is
        // found, so any sort without that key leaves grouping mode.
        iWorkflowsGrouped = false;
        setShowGrid(true);
        setShowVerticalLines(false);

        TableColumnModel cm = getColumnModel();
        // Header texts are reset from the model on every sort.
        for (int i = 0; i < cm.getColumnCount(); i++)
        {
            TableColumn tc = cm.getColumn(i);
            tc.setHeaderValue(iTableModel.getColumnName(tc.getModelIndex()));
        }

        if (wipCols != null)
        {
            short lDBCols[] = new short[wipCols.length];
            boolean lAsc[] = new boolean[wipCols.length];
            for (int i = 0; i < wipCols.length; i++)
            {
                short col = wipCols[i];
                // A key for column 28 in either direction turns on workflow grouping and hides the
                // grid, which lets the Renderer draw its own group separators.
                if (col == 28 || col == -28)
                {
                    iWorkflowsGrouped = true;
                    setShowGrid(false);
                    setShowVerticalLines(false);
                }
                boolean asc = true;
                // the smallest short value stands for column 0 sorted descending
                if (col == (short) 0x8000)
                {
                    col = 0;
                    asc = false;
                } else
                if (col < 0)
                {
                    col = (short) -col;
                    asc = false;
                }
                // Each key's absolute value is mapped through TM_TTask.WIP2Col, and its direction
                // is stored in lAsc.
                lDBCols[i] = TM_TTask.WIP2Col(col);
                lAsc[i] = asc;
            }

            // The header listener is detached while the header is updated, so toggleSortOrder and
            // selectColumnHeader do not start another sort through HeaderSelectionListener.
            removePropertyChangeListener(iHeaderSelectionListener);
            for (int i = 0; i < lDBCols.length; i++)
            {
                // Only the first key whose column is visible gets a selected header; the break
                // stops after it. Its order is set to the direction of the first key, lAsc[0].
                int lDBCol = Math.abs(lDBCols[i]);
                int lView = convertColumnIndexToView(lDBCol);
                if (lView != -1)
                {
                    boolean lSelSO = getSortOrder(lDBCol).equals(BG_TTable.SortOrder.ASCENDING);
                    if (lSelSO != lAsc[0])
                        toggleSortOrder(lDBCol);
                    selectColumnHeader(lDBCol);
                    break;
                }
            }
            addPropertyChangeListener(iHeaderSelectionListener);
            if (TM_TDebug.OnDebug("Table", 3))
            {
                for (int i = 0; i < wipCols.length; i++)
                    TM_TDebug.print("Table", 3, "SortTable on " + wipCols[i]);

            }
            // Clearing the selection before the model sorts sends listeners a no-selection event;
            // the -9 status code later selects the saved task again.
            clearSelection();
            iTableModel.SortTable(wipCols);
        } else
        {
            // A null key list turns off the header sort marks and asks the model for unsorted
            // data.
            SetNoSorting();
            iTableModel.SortTable(null);
        }
    }

    @Override
	public boolean HighLight()
    {
        return iHighLight;
    }

    @Override
	public void ShowColumn(int col, int next)
    {
        // A hidden column is first added at the end and then moved to view index next. A column
        // already visible is only moved.
        int lFrom = convertColumnIndexToView(col);
        if (lFrom == -1)
        {
            addColumn(iTableCols[col]);
            lFrom = convertColumnIndexToView(col);
        }
        if (lFrom != next)
            moveColumn(lFrom, next);
    }

    @Override
	public void HideColumn(int col)
    {
        // Hiding a column that is not in the view does nothing.
        int lFrom = convertColumnIndexToView(col);
        if (lFrom != -1)
            removeColumn(iTableCols[col]);
    }

    /**
     * Fifteen model columns (0, 2, 3, 4, 5, 13, 17, 19, 22 to 27, 30) are hidden and get no
     * MyTableCol in SetModel; the other 19 are shown.
     */
    public boolean IsColVisible(int pCol)
    {
        boolean v;
        switch (pCol)
        {
        default:
            v = true;
            break;

        case 0:
        case 2:
        case 3:
        case 4:
        case 5:
        case 17:
        case 19:
        case 13:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 30:
            v = false;
            break;
        }
        return v;
    }

    @Override
	public void SetColumnSettings(Object pSettings)
    {
        // Settings are ignored unless they are a Hashtable holding Vectors under "Cols" and
        // "Sizes", with 34 entries in each.
        if (!(pSettings instanceof Hashtable))
            return;
        Hashtable lTable = (Hashtable) pSettings;
        Vector cols = (Vector) lTable.get("Cols");
        if (cols == null)
            return;
        Vector sizes = (Vector) lTable.get("Sizes");

        if (sizes == null)
            return;
        if (cols.size() != sizes.size() || cols.size() != iTableCols.length)
            return;

        // Cols[i] is the target view position of model column i, or -1 to hide it. The positions
        // that are not -1 must be exactly 0 to columns-1, or building modelIndexes goes out of
        // bounds.
        int columns = 0;
        for (int i = 0; i < cols.size(); i++)
        {
            Integer pos = (Integer) cols.elementAt(i);
            Integer width = (Integer) sizes.elementAt(i);
            MyTableCol ti = iTableCols[i];
            if (pos.intValue() != -1)
            {
                columns++;
                if (convertColumnIndexToView(i) == -1)
                    addColumn(ti);
            } else
            if (convertColumnIndexToView(i) != -1)
                removeColumn(ti);
            // Widths are applied to hidden columns as well, so they keep their size when shown
            // again; slots with no MyTableCol are skipped.
            if (ti != null)
                ti.setPreferredWidth(width.intValue());
        }

        int modelIndexes[] = new int[columns];
        for (int i = 0; i < cols.size(); i++)
        {
            Integer pos = (Integer) cols.elementAt(i);
            if (pos.intValue() != -1)
                modelIndexes[pos.intValue()] = i;
        }

        TableColumnModel colModel = getColumnModel();
        // Columns are placed from left to right. Moving a column to i only shifts the columns at i
        // or later, so positions already filled stay put. Example: modelIndexes [7, 1] with view
        // [1, 7]: step 0 moves 7 from view 1 to view 0, and step 1 leaves 1 where it is.
        for (int i = 0; i < columns; i++)
        {
            int oldVI = convertColumnIndexToView(modelIndexes[i]);
            if (oldVI >= 0)
            {
                TM_TDebug.print("Table", 2, "TM_TTable - SetColumnSettings: move from oldindex " + oldVI + " to " + i);
                colModel.moveColumn(oldVI, i);
            }
        }

    }

    public void ShowColumnSelectionDialog()
    {
        Window container = BGUtilities.WindowForComponent(this);
        BG_TColumnSelectionDialog dialog = null;
        // The dialog's owner must be a Frame or a Dialog.
        if (container instanceof Frame)
            dialog = new BG_TColumnSelectionDialog((Frame) container, this, 34);
        else
        if (container instanceof Dialog)
            dialog = new BG_TColumnSelectionDialog((Dialog) container, this, 34);
        dialog.ShowDialog();
    }

    public TableColumn getTableColumn(int col)
    {
        // Returns null for columns hidden by IsColVisible.
        return iTableCols[col];
    }

    @Override
	public void SetSortingEnabled(boolean pSortingEnabled)
    {
        iSortingEnabled = pSortingEnabled;
        // Turning sorting off also clears the header mark and marks every column unsortable;
        // turning it back on only sets the flag, so the sortable flags stay off.
        if (!pSortingEnabled)
            SetNoSorting();
    }

    public void SetNoSorting()
    {
        selectColumnHeader(-1);
        for (int col = 0; col < iTableModel.getColumnCount(); col++)
            setSortable(col, false);

    }

    /**
     * Returns 34-entry "Cols" and "Sizes" Vectors. Each slot starts at -1 and 50; visible columns
     * fill in their view position and current width, indexed by TM_TTask.WIP2Col of their DB
     * index.
     */
    public Hashtable<String, Object> GetColumnSettings()
    {
        Hashtable<String, Object> lResult = null;

        Vector cols = new Vector(34);
        Vector sizes = new Vector(34);
        for (int col = 0; col < 34; col++)
        {
            cols.addElement(new Integer(-1));
            sizes.addElement(new Integer(50));
        }

        for (int col = 0; col < 34; col++)
        {
            MyTableCol ti = iTableCols[col];
            if (ti != null)
            {
                int vpos = convertColumnIndexToView(ti.getModelIndex());
                TM_TDebug.print("Table", 2, "TM_TTable - GetCols: viewindex for column with dbindex " + ti.GetDBIndex() + " is " + vpos);
                if (vpos != -1)
                {
                    cols.setElementAt(new Integer(vpos), TM_TTask.WIP2Col(ti.GetDBIndex()));
                    sizes.setElementAt(new Integer(ti.getWidth()), TM_TTask.WIP2Col(ti.GetDBIndex()));
                }
            }
        }

        lResult = new Hashtable<String, Object>(2);
        lResult.put("Sizes", sizes);
        lResult.put("Cols", cols);
        return lResult;
    }

    public Object GetSelectedTasks(boolean pWithWorkflowTasks, DB_TFilterSet pFilterSet)
    {
        Object lTasks = null;
        int rows[] = getSelectedRows();
        int nr = rows.length;
        // No selection gives null. When every row is selected and a filter set is given, the
        // filter set is returned instead of task objects, except when exactly one row is selected.
        if (nr == 0)
            lTasks = null;
        else
        if (nr == 1)
            lTasks = iTableModel.GetSelectedTasks(pWithWorkflowTasks, rows);
        else
        if (nr == getRowCount() && pFilterSet != null)
            lTasks = pFilterSet;
        else
            lTasks = iTableModel.GetSelectedTasks(pWithWorkflowTasks, rows);
        return lTasks;
    }

    public TM_TTask GetSelectedTask()
    {
        int selRows[] = getSelectedRows();
        // Anything other than exactly one selected row gives null, and so does any exception from
        // the model.
        if (selRows.length != 1)
            return null;
        TM_TTask task;
        try
        {
            task = (TM_TTask) iTableModel.GetObjectAt(selRows[0]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            task = null;
        }
        return task;
    }

    /**
     * Remembers the id and row of a single selected task, clears the selection and reloads the
     * model with an observer that selects that task again once it is cached.
     */
    public void refresh()
    {
        String lID = null;
        int lRow = -1;
        TM_TTask task = GetSelectedTask();
        if (task != null && (task instanceof TM_TTask))
        {
            lID = (String) task.GetUniqueID();
            lRow = getSelectedRow();
        }
        clearSelection();
        iTableModel.RecallModel(false, lID != null ? new TableModelObserver(lID, lRow) : null);
    }

    private void fireNoSelection()
    {
        if (!iListeners.isEmpty())
        {
            TM_ITableSelectionListener lListener;
            // The listener call sits in the loop's update clause, after the body has fetched the
            // next element, so each listener is called once, in the order it was added.
            for (Iterator iterator = iListeners.iterator(); iterator.hasNext(); lListener.NoSelection())
                lListener = (TM_ITableSelectionListener) iterator.next();

        }
    }

    private void fireUnspecifiedSelection()
    {
        if (!iListeners.isEmpty())
        {
            TM_ITableSelectionListener lListener;
            for (Iterator iterator = iListeners.iterator(); iterator.hasNext(); lListener.UnspecifiedSelection())
                lListener = (TM_ITableSelectionListener) iterator.next();

        }
    }

    private void fireAllSelected(DB_TFilterSet pFilterSet)
    {
        if (!iListeners.isEmpty())
        {
            TM_ITableSelectionListener lListener;
            for (Iterator iterator = iListeners.iterator(); iterator.hasNext(); lListener.AllSelected(pFilterSet))
                lListener = (TM_ITableSelectionListener) iterator.next();

        }
    }

    private void fireSpecifiedSelection(Object pTasks)
    {
        if (!iListeners.isEmpty())
        {
            TM_ITableSelectionListener lListener;
            for (Iterator iterator = iListeners.iterator(); iterator.hasNext(); lListener.SpecifiedSelection(pTasks))
                lListener = (TM_ITableSelectionListener) iterator.next();

        }
    }

    /**
     * Tells listeners what kind of selection there is. With more selected rows than the model
     * caches, they only learn that the selection is unspecified. With every row selected, a filter
     * set present and more rows than the cache holds, they get the filter set. Otherwise they get
     * the tasks. Example: cache 100 and all 80 rows selected with a filter set gives
     * fireSpecifiedSelection, which GetSelectedTasks also fills with the filter set.
     */
    private void SelectionChanged()
    {
        int rows[] = getSelectedRows();
        if (rows.length == 0)
        {
            fireNoSelection();
            return;
        }
        if (rows.length > iTableModel.GetCacheSize())
        {
            fireUnspecifiedSelection();
        } else
        {
            DB_TFilterSet fs = iTableModel.GetDBFilterSet();
            if (rows.length == getRowCount() && fs != null && getRowCount() > iTableModel.GetCacheSize())
                fireAllSelected(fs);
            else
                fireSpecifiedSelection(GetSelectedTasks(false, fs));
        }
    }

    /**
     * Returns as soon as the top-left corner of any selected row is visible. Otherwise it scrolls
     * to the last selected row, placed near the middle of the viewport.
     */
    public void ensureRowIsVisible()
    {
        int rows[] = getSelectedRows();
        if (rows.length == 0)
            return;
        Rectangle rectFirst = null;
        Rectangle visibleRect = getVisibleRect();
        for (int i = 0; i < rows.length; i++)
        {
            rectFirst = getCellRect(rows[i], 0, true);
            if (visibleRect.contains(rectFirst.x, rectFirst.y))
                return;
        }

        if (rectFirst != null)
        {
            if (rectFirst.height < visibleRect.height)
            {
                // The free space above the row is half of the spare height, rounded down to whole
                // rows. Example: viewport 170 and row height 17 gives (170-17)/2 = 76, then
                // 76/17*17 = 68.
                int delta = (visibleRect.height - rectFirst.height) / 2 / getRowHeight() * getRowHeight();
                rectFirst.y -= delta;
                rectFirst.height = visibleRect.height;
            }
            scrollRectToVisible(rectFirst);
        }
    }

    /**
     * Stores the flag that HighLight returns and repaints straight away.
     */
    public void SetHighLightTasks(boolean hl)
    {
        iHighLight = hl;
        repaint();
    }

    /**
     * Returns 0, meaning no maximum, for all but five model columns; these match Col2MinWidth, so
     * those columns have a fixed width.
     */
    private int Col2MaxWidth(short pCol)
    {
        int w;
        switch (pCol)
        {
        default:
            w = 0;
            break;

        case 14:
            w = 72;
            break;

        case 16:
            w = 25;
            break;

        case 17:
            w = 45;
            break;

        case 20:
            w = 50;
            break;

        case 21:
            w = 25;
            break;
        }
        return w;
    }

    private int Col2MinWidth(short pCol)
    {
        int w;
        switch (pCol)
        {
        default:
            w = 0;
            break;

        case 14:
            w = 72;
            break;

        case 16:
            w = 25;
            break;

        case 17:
            w = 45;
            break;

        case 20:
            w = 50;
            break;

        case 21:
            w = 25;
            break;
        }
        return w;
    }

    /**
     * Preferred starting width for each model column; any column not listed gets 120.
     */
    private int Col2PrefWidth(short pCol)
    {
        int w;
        switch (pCol)
        {
        default:
            w = 120;
            break;

        case 0:
            w = 200;
            break;

        case 1:
            w = 80;
            break;

        case 5:
            w = 80;
            break;

        case 6:
            w = 250;
            break;

        case 7:
            w = 250;
            break;

        case 8:
            w = 200;
            break;

        case 9:
            w = 120;
            break;

        case 10:
            w = 80;
            break;

        case 11:
            w = 120;
            break;

        case 12:
            w = 120;
            break;

        case 14:
            w = 72;
            break;

        case 15:
            w = 400;
            break;

        case 16:
            w = 25;
            break;

        case 17:
            w = 45;
            break;

        case 18:
            w = 120;
            break;

        case 20:
            w = 50;
            break;

        case 21:
            w = 25;
            break;

        case 28:
            w = 200;
            break;

        case 33:
            w = 200;
            break;
        }
        return w;
    }

    /**
     * Maps a model column to the DB index that is used for sort keys and ColSortable. Model
     * columns 3, 4, 26, 31 and 32 map to -1. Example: 20 maps to 18 and 17 maps to 15, the pair
     * HeaderSelectionListener sorts together.
     */
    public static short Col2WIPCol(short pCol)
    {
        short c;
        switch (pCol)
        {
        default:
            c = -1;
            break;

        case 0:
            c = 0;
            break;

        case 1:
            c = 1;
            break;

        case 2:
            c = 2;
            break;

        case 5:
            c = 3;
            break;

        case 6:
            c = 4;
            break;

        case 7:
            c = 5;
            break;

        case 9:
            c = 6;
            break;

        case 8:
            c = 7;
            break;

        case 16:
            c = 8;
            break;

        case 14:
            c = 13;
            break;

        case 10:
            c = 9;
            break;

        case 11:
            c = 10;
            break;

        case 12:
            c = 11;
            break;

        case 13:
            c = 12;
            break;

        case 15:
            c = 14;
            break;

        case 17:
            c = 15;
            break;

        case 18:
            c = 16;
            break;

        case 19:
            c = 17;
            break;

        case 20:
            c = 18;
            break;

        case 21:
            c = 19;
            break;

        case 22:
            c = 20;
            break;

        case 23:
            c = 21;
            break;

        case 24:
            c = 22;
            break;

        case 25:
            c = 23;
            break;

        case 27:
            c = 25;
            break;

        case 28:
            c = 26;
            break;

        case 29:
            c = 27;
            break;

        case 30:
            c = 28;
            break;

        case 33:
            c = 31;
            break;
        }
        return c;
    }

    /**
     * Returns the view index of the first column whose model index is greater than pTo, or pFrom
     * when there is none. MyTableCol uses this to insert a column in model order.
     */
    private int Move(int pFrom, int pTo)
    {
        int next = pFrom;
        TableColumnModel colModel = getColumnModel();
        for (int i = 0; i < iTableModel.getColumnCount(); i++)
        {
            TableColumn tc = colModel.getColumn(i);
            if (tc.getModelIndex() > pTo)
            {
                next = i;
                TM_TDebug.print("Table", 2, "TM_TTable - move from viewindex " + pTo + " to " + next);
                return next;
            }
        }

        TM_TDebug.print("Table", 2, "TM_TTable - move from viewindex " + pTo + " to " + pFrom);
        return next;
    }

    /**
     * Detaches the selection, column-model, header and mouse listeners, removes every stored
     * column and clears the main references.
     */
    @Override
	public void close()
    {
        getSelectionModel().removeListSelectionListener(iLSL);
        for (int col = 0; col < iTableCols.length; col++)
        {
            MyTableCol ti = iTableCols[col];
            this.removeColumn(ti);
            ti = null;
        }

        if (iCML != null)
        {
            getColumnModel().removeColumnModelListener(iCML);
            iCML = null;
        }
        if (iHL != null)
        {
            getTableHeader().removeMouseListener(iHL);
            iHL = null;
        }
        if (iML != null)
        {
            removeMouseListener(iML);
            iML = null;
        }
        iTableModel = null;
        iTableCols = null;
        iSortedCols = null;
        iCML = null;
        iHL = null;
        removeAll();
    }

    public void SortTableAction(Vector<Short> pSortingColumns)
    {
        // While the model's queue is not null, the sort request is dropped.
        if (((TM_TTableModel)getModel()).GetQueue() != null)
            return;
        // The Vector is copied in order into the short array SortTable expects; a null Vector
        // becomes null, which means no sorting.
        short cols[] = null;
        if (pSortingColumns != null)
        {
            cols = new short[pSortingColumns.size()];
            Iterator iter = pSortingColumns.iterator();
            int i = 0;
            while (iter.hasNext())
                cols[i++] = ((Short) iter.next()).shortValue();
        }
        SortTable(cols);
    }

    public void GroupWorkflows()
    {
        // Column 28 turns on grouping in SortTable; all three keys are negative, so every key
        // sorts descending.
        short col = -28;
        SortTable(new short[] {
            col, -9, -1
        });
    }

    public JPopupMenu GetPopup()
    {
        JPopupMenu lPopup = iTableActions.GetPopupMenu();
        return lPopup;
    }

    public void ShowPopupMenu(Component pComp, int pX, int pY)
    {
        if (iPopupListener != null)
            iPopupListener.ShowPopup(pComp, pX, pY);
    }

    protected void Delete(Object pTasks)
    {
        // The delete request is sent only when Msg.yesno returns 0.
        int result = Msg.yesno(this, Loc.translate("monitor.info.suredelete"));
        if (result == 0)
        {
            try
            {
                // The request goes out asynchronously and the selection is cleared at once.
                // Failures raised while sending show an error dialog.
                TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "DELETE", pTasks));
                clearSelection();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Msg.error(this, Loc.translate("monitor.error.couldnotdelete", ex.toString()));
            }
        }
    }

    protected void Move2His(Object pTasks)
    {
        try
        {
            // Same pattern as Delete without the confirmation: an asynchronous "TASK_EVENT"
            // request, then the selection is cleared.
            TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "MOVE2HIS", pTasks));
            clearSelection();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotmove2his", ex.toString()));
        }
    }

    protected void Hold(Object pTasks)
    {
        try
        {
            TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "HOLD", pTasks));
            clearSelection();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnothold", ex.toString()));
        }
    }

    protected void HoldUntil(Object pTasks)
    {
        Date untilDate = null;
        try
        {
            // Nothing is sent when the dialog gives no date. The error message shows the chosen
            // date, or "null" when none was chosen.
            untilDate = ShowHoldUntilDialog(pTasks);
            if (untilDate != null)
            {
                TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "HOLDUNTIL", pTasks, untilDate));
                clearSelection();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotholduntil", untilDate == null ? "null" : untilDate.toString(), ex.toString()));
        }
    }

    protected void Release(Object pTasks)
    {
        try
        {
            TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "RELEASE", pTasks));
            clearSelection();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotrelease", ex.toString()));
        }
    }

    protected void Cancel(Object pTasks)
    {
        try
        {
            TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "CANCEL", pTasks));
            clearSelection();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotcancel", ex.toString()));
        }
    }

    protected void Priority(Object pTasks)
    {
        // The dialog is told whether the user holds the high-priority right, which HasPriorityUAR
        // checks once and caches.
        ShowPriorityDialog(pTasks, HasPriorityUAR());
    }

    protected void Relaunch()
    {
        // Workflow tasks are included, and no filter set is passed, so only a task Vector or null
        // comes back.
        Object pTasks = GetSelectedTasks(true, null);
        Window container = BGUtilities.WindowForComponent(this);
        if (pTasks == null)
        {
            Msg.error(container, Loc.translate("monitor.error.notaskselected"));
            return;
        }
        try
        {
            // A result that is not a Vector is ignored without any message.
            if (!(pTasks instanceof Vector))
                return;

            Vector v = (Vector) pTasks;

            if (v.size() == 0)
            {
                Msg.error(container, Loc.translate("monitor.error.notaskselected"));
                return;
            }

            Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
            BG_TUserInfo uInfo = null;
            try
            {
                // If the user lookup fails, uInfo stays null and is passed on as null.
                uInfo = UserInfo.whoAmI(frame);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            Iterator iter = v.iterator();
            TM_TServerConn conn = TM_TServerConn.GetInstance();

            // the job wrapper is passed along so the server uses it for the relaunched task
            while (iter.hasNext())
            {
                TM_TTask task = (TM_TTask)iter.next();
                String id = (String) task.GetDataInColumn(0);
                // One CREATETASK request is sent per task, keyed by its id in column 0.
                conn.DoAsyncRequest(new TM_TRequest("TASK_EVENT", "CREATETASK", id, uInfo, container, iJob));
            }

            clearSelection();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Msg.error(container, Loc.translate("monitor.error.couldnotrelaunch", ex.toString()));
        }

    }

    public boolean HasPriorityUAR()
    {
        // The permission check runs only on the first call; later calls return the cached result.
        if (iHasPriorityRight == null)
            if (BG_TPerm.UAR("tgf.priority.high"))
                iHasPriorityRight = Boolean.TRUE;
            else
                iHasPriorityRight = Boolean.FALSE;
        return iHasPriorityRight.booleanValue();
    }

    public void OpenTask(Vector<TM_TTask> pTasks)
    {
        
        TM_TTask task = null;
        Window container = BGUtilities.WindowForComponent(this);
        Iterator iter = pTasks.iterator();
        // Each task is opened on its own, so a failure for one shows an error and the loop moves
        // on to the next. Column 7 supplies the description shown in errors.
        while (iter.hasNext())
            try
            {
                task = (TM_TTask) iter.next();
                Object id = task.GetUniqueID();
                TM_TServerConn conn = TM_TServerConn.GetInstance();
                AT_TTicket ticket = conn.GetTaskTicket((String)id);
                ShowTicketDialog(container, ticket, id.toString(), (String) task.GetDataInColumn(7), GetProxyProvider(), "tm", iJob);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Msg.error(container, Loc.translate("monitor.caption.aProblemOccurredWhileTryingToShowTask", task.GetDataInColumn(7), ex.getMessage()));
            }
    }

    /**
     * Uses "tm" as the source and no job wrapper.
     */
    public static void ShowTicketDialog(Window pOwner, AT_TTicket pTicket, String pTaskName, String pTaskDescription, PL_TProxyProvider pProxyProvider)
    {
        ShowTicketDialog(pOwner, pTicket, pTaskName, pTaskDescription, pProxyProvider, "tm", null);
    }

    public static void ShowTicketDialog(Window pOwner, AT_TTicket pTicket, String pTaskName, String pTaskDescription, PL_TProxyProvider pProxyProvider, String pSource)
    {
        ShowTicketDialog(pOwner, pTicket, pTaskName, pTaskDescription, pProxyProvider, pSource, null);
    }

    public static void ShowTicketDialog(Window pOwner, AT_TTicket pTicket, String pTaskName, String pTaskDescription, PL_TProxyProvider pProxyProvider, String pSource, J_TJobWrapper pJob)
    {
        try{
            Frame frame = null;
            // Tickets whose TaskName is "swft" open a TGFS_TSWFTTaskFrame that monitors the task;
            // all others open a packed TGFS_TNewTaskFrame.
            if(pTicket.TaskName().equals("swft"))
            {
                TGFS_TSWFTTaskFrame tf = new TGFS_TSWFTTaskFrame(pProxyProvider);
                tf.setJob(pJob);
                tf.Set(pTicket, pSource);
                tf.monitorTask(pTaskName);
                frame = tf;
            }
            else
            {
                TGFS_TNewTaskFrame tf = new TGFS_TNewTaskFrame(pProxyProvider);
                tf.setJob(pJob);
                tf.Set(pTicket);
                tf.pack();
                frame = tf;
            }
            frame.setVisible(true);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Msg.error(pOwner, Loc.translate("monitor.caption.aProblemOccurredWhileTryingToShowTask", pTaskDescription, ex.getMessage()));
        }
    }

    void ShowAnnotationDialog(Vector pTasks)
    {
        String lAnnotation = "";
        String lCurrAnn = "";
        Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
        try
        {
            AnnotationDialog annDlg = AnnotationDialog.getInstance(frame, Loc.translate("monitor.dialogtitle.viewEditAnnotation"));
            // The current annotation is loaded only when exactly one task is selected; with
            // several tasks the dialog starts empty.
            if (pTasks.size() == 1)
            {
                String id = (String) ((TM_TTask) pTasks.elementAt(0)).GetDataInColumn(0);
                lCurrAnn = TM_TServerConn.GetInstance().GetAnnotation(id);
            }
            annDlg.showDialog(lCurrAnn);
            lAnnotation = annDlg.getAnnotation();
            // Nothing is sent when the dialog's annotation is null.
            if (lAnnotation != null)
                TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "CHANGEANNOTATION", pTasks, lAnnotation));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotshowannotationdialog", ex.getMessage()));
        }
    }

    void ShowWorkflowTasksDialog(Vector pTasks)
    {
        TM_TTask wfs = null;
        for (Iterator iter = pTasks.iterator(); iter.hasNext();)
        {
            wfs = (TM_TTask) iter.next();
            try
            {
                Vector tasks = new Vector(20);
                // Tasks that are not "swft" and have no column 31 value get their tree built from
                // parent and sub-task links: ancestors, then the task, then its descendants. Other
                // tasks are looked up on the server by the workflow id in column 30.
                if (!"swft".equals(wfs.GetDataInColumn(5))
                	&& wfs.GetDataInColumn(31) == null)
                {
                    CalculateParentTasks(wfs, tasks);
                    tasks.add(wfs);
                    CalculateSubTasks(wfs, tasks);
                }
                else
                {
                    CalculateTasksWithinWFID((String)wfs.GetDataInColumn(30), tasks);
                }

                // A tree with one task or none gives a warning instead of the dialog.
                if (tasks.size() <= 1)
                    Msg.warning(BGUtilities.WindowForComponent(this), Loc.translate("monitor.info.singletask"));
                else
                {
                    Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
                    WFTasksDlg dlg = new WFTasksDlg(frame, Loc.translate("monitor.dialogtitle.workflow", wfs.GetDataInColumn(6)), wfs, tasks);
                    dlg.setVisible(true);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotshowwftasks", wfs.GetDataInColumn(6), ex.getMessage()));
            }
        }

    }

    public void SelectTaskViaId(String pUniqueID)
    {
        // The model stays locked for the whole lookup; the finally block releases it on every
        // return path.
        iTableModel.Lock();
        try
        {
            int lRow;
            if ((lRow = iTableModel.GetRowForUniqueIDInCache(pUniqueID)) >= 0)
            {
                setRowSelectionInterval(lRow, lRow);
                ensureRowIsVisible();
                return;
            }
            // One is subtracted from the model's row number. A result below 0 means the task is
            // not in the current result set.
            if ((lRow = iTableModel.GetRowForUniqueID(pUniqueID) - 1) < 0)
            {
                System.out.println("Task " + pUniqueID + " is filtered out.");
                return;
            }
            if (lRow >= iTableModel.getRowCount())
            {
                System.out.println("Task " + pUniqueID + " at row " + lRow + " could not be selected because the model is being reset.");
                return;
            }
            System.out.println("Task " + pUniqueID + " at row " + lRow + " was not in cache.");
            System.out.println("Task " + pUniqueID + " is being transferred to the cache.");
            // The row is fetched asynchronously, and the observer selects it once the -9 status
            // code reports it as cached.
            iTableModel.GetObjectAt(lRow, new TableModelObserver(pUniqueID, lRow));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            iTableModel.Release();
        }
    }

    /**
     * Column 4 lists sub-task ids. Each is fetched from the server and added before its own
     * sub-tasks, so the list is in depth-first pre-order. A failure for one id is reported and
     * that branch is skipped.
     */
    private void CalculateSubTasks(TM_TTask wfs, Vector pTasks)
    {
        BG_TList subList = (BG_TList) wfs.GetDataInColumn(4);
        if (subList == null || subList.isEmpty())
            return;

        Enumeration elements = subList.elements();
        while (elements.hasMoreElements())
        {
            String lID = (String) elements.nextElement();
            try
            {
                Hashtable taskData = TM_TServerConn.GetInstance().GetTaskInfo(lID);
                TM_TTask task = new TM_TTask(taskData);
                pTasks.add(task);
                CalculateSubTasks(task, pTasks);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.err.retrievetask", ex.getMessage()));
            }
        }
    }

    /**
     * Column 3 lists parent ids. The recursion runs before the add, so ancestors come before their
     * children. Example: if A is the parent of B and B the parent of C, calling this for C adds A
     * and then B.
     */
    private void CalculateParentTasks(TM_TTask pSubTask, Vector pTasks)
    {
        BG_TList parentList = (BG_TList) pSubTask.GetDataInColumn(3);
        if (parentList == null || parentList.isEmpty())
            return;

        Enumeration elements = parentList.elements();
        while (elements.hasMoreElements())
        {
            String lID = (String) elements.nextElement();
            try
            {
                Hashtable taskData = TM_TServerConn.GetInstance().GetTaskInfo(lID);
                TM_TTask parentTask = new TM_TTask(taskData);
                CalculateParentTasks(parentTask, pTasks);
                pTasks.add(parentTask);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.err.retrievetask", ex.getMessage()));
            }
        }
    }
    
    private void CalculateTasksWithinWFID(String pWFID, Vector pTasks)
    {
        try
        {
            Object result[][] = TM_TServerConn.GetInstance().QueryTasksWithinWFID(pWFID);
            // Rows are added from the last to index 1, so the list comes out reversed and row 0 is
            // never added.
            for(int i = result.length - 1; i >= 1 ; --i)
                pTasks.add(new TM_TTask(result[i]));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.err.retrievetask", ex.getMessage()));
        }
    }

    private void ShowPriorityDialog(Object pTasks, boolean pHasPriorityRights)
    {
        // -128 means no choice; only another result from the dialog sends CHANGEPRIORITY.
        byte result = -128;
        Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
        try
        {
            PriorityDialog pd = PriorityDialog.getInstance(frame, Loc.translate("monitor.dialogtitle.changePriority"));
            byte prio = 0;
            // With exactly one task, the dialog starts at its priority from column 21; otherwise
            // it starts at 0.
            if (pTasks instanceof Vector && ((Vector) pTasks).size() == 1)
                prio = ((Byte) ((TM_TTask) ((Vector) pTasks).elementAt(0)).GetDataInColumn(21)).byteValue();
            pd.showDialog(pHasPriorityRights, prio);
            result = pd.getResult();
            if (result != -128)
                TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "CHANGEPRIORITY", pTasks, new Byte(result)));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotshowprioritydialog", ex.getMessage()));
        }
    }

    private Date ShowHoldUntilDialog(Object pTasks)
    {
        Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
        Date lResult = null;
        // The dialog starts at the current time, or at a single task's column-22 date when exactly
        // one task is selected; that date may be null. Any exception from the dialog gives null.
        Date until = new Date();
        if (pTasks instanceof Vector)
        {
            Vector v = (Vector) pTasks;
            if (v.size() == 1)
                until = (Date) ((TM_TTask) v.elementAt(0)).GetDataInColumn(22);
        }
        try
        {
            lResult = HoldUntilDialog.GetInstance(Loc.translate("monitor.dialogtitle.holdUntil")).showDialog(frame, until);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            lResult = null;
        }
        return lResult;
    }

    private Object[] GetInfoPriority(Byte pPrio)
    {
        Object lTABInfo[] = new Object[2];
        lTABInfo[0] = "";
        lTABInfo[1] = null;
        // Thresholds are checked from highest to lowest, and the first one the value reaches wins.
        // A value below the low threshold gets no icon and its number as the tooltip.
        if (pPrio.compareTo(TM_IIF.sTPImmediate) >= 0)
        {
            lTABInfo[0] = BG_TImageIcon.LoadImageFor("priority_immediate");
            lTABInfo[1] = Loc.translate("monitor.tooltip.priorityimmediate");
        } else
        if (pPrio.compareTo(TM_IIF.sTPHigh) >= 0)
        {
            lTABInfo[0] = BG_TImageIcon.LoadImageFor("priority_high");
            lTABInfo[1] = Loc.translate("monitor.tooltip.priorityhigh");
        } else
        if (pPrio.compareTo(TM_IIF.sTPNormal) >= 0)
        {
            lTABInfo[0] = null;
            lTABInfo[1] = Loc.translate("monitor.tooltip.prioritynormal");
        } else
        if (pPrio.compareTo(TM_IIF.sTPLow) >= 0)
        {
            lTABInfo[0] = BG_TImageIcon.LoadImageFor("priority_low");
            lTABInfo[1] = Loc.translate("monitor.tooltip.prioritylow");
        } else
        {
            lTABInfo[0] = null;
            lTABInfo[1] = pPrio.toString();
        }
        return lTABInfo;
    }

    private Object[] GetInfoState(String pState, int pViewRow, Date pHoldUntil)
    {
        Object lTABInfo[] = new Object[2];
        // Maps state codes "0" to "6" to {tooltip, icon}; any other code leaves both null. Codes
        // "5" and "6" also read cache column 17 of the row to choose their icon or text.
        if (pState.equals("2"))
        {
            lTABInfo[0] = Loc.translate("tasks.state.waiting");
            lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_waiting");
        } else
        if (pState.equals("0"))
        {
            lTABInfo[0] = Loc.translate("tasks.state.onhold");
            lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_paused");
        } else
        if (pState.equals("1"))
        {
            if (pHoldUntil == null)
                lTABInfo[0] = Loc.translate("tasks.state.onholduntil");
            else
                lTABInfo[0] = Loc.translate("monitor.tooltip.onholduntil", DateFormat.getDateTimeInstance().format(pHoldUntil));
            lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_paused_untill");
        } else
        if (pState.equals("3"))
        {
            lTABInfo[0] = Loc.translate("tasks.state.running");
            lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_running");
        }
        else if (pState.equals("4"))
        {
            lTABInfo[0] = Loc.translate("tasks.state.outofsync");
            lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_running");
        }
        else if (pState.equals("5"))
        {
            lTABInfo[0] = Loc.translate("tasks.state.executed");
            Short lResult = (Short) iTableModel.GetValueInCache(pViewRow, 17);
            if (lResult != null && lResult.equals(TM_IIF.sTESWarning))
                lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_executed_warning");
            else
                lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_executed");
        }
        else if (pState.equals("6"))
        {
            Short lResult = (Short) iTableModel.GetValueInCache(pViewRow, 17);
            // State "6" with no cached result gives an empty tooltip and no icon; a result
            // matching none of the listed values leaves both null.
            if (lResult == null)
            {
                lTABInfo[0] = "";
                lTABInfo[1] = null;
            } 
            else if (lResult.equals(TM_IIF.sTESOK))
            {
                lTABInfo[0] = Loc.translate("tasks.state.ok");
                lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_successfully_done");
            } 
            else if (lResult.equals(TM_IIF.sTESWarning))
            {
                lTABInfo[0] = Loc.translate("tasks.state.warning");
                lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_warning_done");
            }
            else if (lResult.equals(TM_IIF.sTESChainFailed))
            {
                lTABInfo[0] = Loc.translate("tasks.state.chainfailed");
                lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_workflow_failed");
            }
            else if (lResult.equals(TM_IIF.sTESError))
            {
                lTABInfo[0] = Loc.translate("tasks.state.error");
                lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_failed");
            } 
            else if (lResult.equals(TM_IIF.sTESException))
            {
                lTABInfo[0] = Loc.translate("tasks.state.exception");
                lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_failed");
            } 
            else if (lResult.equals(TM_IIF.sTESCanceled))
            {
                lTABInfo[0] = Loc.translate("tasks.state.canceled");
                lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_cancelled");
            } 
            else if (lResult.equals(TM_IIF.sTESASync))
            {
                lTABInfo[0] = Loc.translate("tasks.state.async");
                lTABInfo[1] = BG_TImageIcon.LoadImageFor("status_running");
            }

        }
        return lTABInfo;
    }

    protected boolean iHighLight;
    private J_TJobWrapper iJob;
    private TM_TTableModel iTableModel;
    /**
     * Indexed by model column; null for columns IsColVisible rejects.
     */
    MyTableCol iTableCols[];
    /**
     * Signed DB column keys with the latest primary key first; a negative key means descending.
     */
    private Vector<Short> iSortedCols;
    private ColumnMovementListener iCML;
    private HeaderMouseListener iHL;
    private MouseHandler iML;
    private ListSelectionHandler iLSL;
    /**
     * Null until HasPriorityUAR first runs, then its cached answer.
     */
    Boolean iHasPriorityRight;
    TM_TDefaultTableActions iTableActions;
    Vector iListeners;
    TM_ITablePopupListener iPopupListener;
    HeaderSelectionListener iHeaderSelectionListener;
    boolean iSortingEnabled;
    /**
     * Row that tableChanged should scroll into view on the next update event; -1 when none is
     * pending.
     */
    int iRequestedVisibleRow;
    Renderer iRenderer;
    /**
     * True while a sort key for column 28 is active; the Renderer then draws group separators and
     * bold rows.
     */
    boolean iWorkflowsGrouped;
    /**
     * Id of the single task selected when SortTable ran; the -9 status code selects it again and
     * clears this field.
     */
    private String iSelectedBeforeSorting;
    private TM_IColActionPlugIn iColActionPlugIns[][];
    /**
     * The keys GetColumnSettings writes and SetColumnSettings reads; those methods use the same
     * literals directly.
     */
    public static final String sCols = "Cols";
    public static final String sSizes = "Sizes";
    /**
     * Static, so they are shared by all instances and rebuilt by each Renderer constructor.
     */
    private static Border WORKFLOW_BORDER;
    private static Border EMPTY_BORDER;

    static 
    {
        // Every localization database listed under the config tree is registered, then three fixed
        // ones. A Throwable anywhere stops the rest, including the fixed three, and is ignored.
        try
        {
            BG_TTree newxp = (BG_TTree)Finder.getConfigServer().Get("Resources/Localization/tm");
            String dbs[] = newxp.GetChildrenList();
            if(dbs != null)
            {
                for(int i = 0; i < dbs.length; i++)
                    Loc.addDatabase(dbs[i]);
    
            }
            Loc.addDatabase("monitor");
            Loc.addDatabase("applications");
            Loc.addDatabase("tasks");
        }
        catch(Throwable th) { }
    }

}
