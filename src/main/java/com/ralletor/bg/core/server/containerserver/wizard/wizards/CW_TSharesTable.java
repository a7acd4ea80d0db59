/*
 * Two-column, sortable table of the shares on one remote host, filled by a background thread.
 * SetHost, or F5 once a host is set, calls initialize, which interrupts the previous
 * GetSharesThread and starts a new daemon thread. That thread first shows a placeholder row, asks
 * a CW_TProxy for the host's shares, and posts either the shares, a "no shares" row or an error
 * row to the SharesModel through SwingUtilities.invokeLater. The synchronized isEmpty and
 * isRetrieving flags, set by the thread, are read by the wizard step. Selecting a row maps the
 * view row through the model's sort index to an entry and records its name and network ID in
 * iShare. Header clicks re-sort the model.
 */
package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 A class that is used to create a table model for sharenames
 */

@SuppressWarnings("serial")

public class CW_TSharesTable extends BG_TTable
{
    /**
     * Column indices used by getValueAt and by the initial sort on the name column.
     */
    private static final int COLUMN_NAME = 0;
    private static final int COLUMN_NETWORK = 1;

    private SharesModel iModel;

    /**
     * Latest retrieval thread, kept so the next initialize can interrupt it.
     */
    private GetSharesThread iThread;
    /**
     * Counter that numbers the thread names: the first is "Retrieve shares 0", the next "Retrieve
     * shares 1".
     */
    private int iTeller = 0;
    private String iHost;
    /**
     * Two elements, name then network ID, or null when nothing is selected; the same array is
     * reused, so an array returned earlier by getSelectedShare changes with later selections.
     */
    private String[] iShare;
    /**
     * Starts true because there is no data yet; it stays true while only a placeholder row is
     * shown.
     */
    private boolean isEmpty = true;
    private boolean isRetrieving = false;

    /**
     * Constructor
     */
    public CW_TSharesTable()
    {
        iModel = new SharesModel();
        setModel(iModel);
        setDefaultRenderer(Object.class, new BG_TDefaultTableCellRenderer());
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        setShowGrid(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setBackground(Color.white);
        // Column 0's header is selected from the start, matching the model's initial ascending
        // sort by name.
        selectColumnHeader(0);
        addPropertyChangeListener(new HeaderSelectionHandler());
        addKeyListener(new KeyHandler());

        // set a listener that changes the selected share the user selects a sharename
        getSelectionModel().addListSelectionListener(new ListSelectionHandler());
    }

    /**
     * Set the host of which the shares have to be retrieved
     */
    public void SetHost(String host)
    {
        // iHost must be set before initialize, because the new thread reads it when it calls the
        // proxy.
        iHost = host;
        initialize();
    }

    /**
     *	Return the name of the selected share folder
     */
    public String[] getSelectedShare()
    {
        return iShare;
    }

    /**
     *	Start the thread that checks the available shares on the selected remote host
     */
    private void initialize()
    {
        // Busy is switched on right away on the calling thread; the retrieval thread also posts
        // its own busy-on and busy-off calls.
        BGUtilities.setGlobalBusyOn(this);

        // The old thread is not stopped; after its proxy call returns, it checks the interrupt
        // flag and drops its results.
        if (iThread != null)
        {
            System.out.println("CW_TPanelAddRem2 - Interrupting previous thread...");
            iThread.interrupt();
        }

        iThread = new GetSharesThread("Retrieve shares " + (iTeller++));
        // Daemon, so a retrieval that is still waiting on the proxy does not keep the JVM alive.
        iThread.setDaemon(true);
        iThread.start();
    }

    private synchronized void setEmpty(boolean aState)
    {
        // Only on Mac OS X is a placeholder row greyed out; elsewhere the foreground colour is
        // left as it is.
        if (BG_TSystem.MAC_OS_X)
        {
            if (aState)
            {
                setForeground(Color.GRAY);
            } else
            {
                setForeground(UIManager.getColor("Table.foreground"));
            }
        }
        isEmpty = aState;
    }

    /**
     * Package-private so CW_TRem2Step.valid can refuse to continue while no real shares are shown.
     */
    synchronized boolean getEmpty()
    {
        return isEmpty;
    }

    private synchronized void setRetrieving(boolean aState)
    {
        isRetrieving = aState;
    }

    synchronized boolean isRetrieving()
    {
        return isRetrieving;
    }

    /**
     @param aName the selected share's name
     @param aNetworkId the selected share's network id
     Set the selected share
     */
    private void setSelectedShare(String aName, String aNetworkId)
    {
        // Both arguments null means "no selection" and drops the array; otherwise the existing
        // array is filled in place.
        if (aName == null && aNetworkId == null)
        {
            iShare = null;
            return;
        }

        if (iShare == null)
        {
            iShare = new String[2];
        }
        iShare[0] = aName;
        iShare[1] = aNetworkId;
    }

    /**
     * Listener that sets the selected share
     */
    private class ListSelectionHandler implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent e)
        {
            // While only a placeholder row is shown, any selection is cleared at once, so the
            // placeholder can never be chosen as a share.
            if (getEmpty())
            {
                clearSelection();
                return;
            }
            int row = getSelectedRow();

            // The view row is mapped through myIndexes to the entry: after sorting, myIndexes
            // {2,0,1} makes row 0 show entry 2, and that entry's "Name" and "NetworkID" are
            // recorded.
            if (row >= 0 && row < iModel.myEntries.size())
            {
                Map<String, Object> data = iModel.myEntries.get((iModel.myIndexes[row]));
                setSelectedShare((String) data.get("Name"), (String) data.get("NetworkID"));
            } else
            {
                setSelectedShare(null, null);
            }
        }
    }

    /**
     Listens for clicks on the table headers, which changes sort order.
     */
    private class HeaderSelectionHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent pce)
        {
            // A change of either the selected header or its sort order triggers a re-sort.
            if (pce.getPropertyName().equals("selectedColumnHeader") || pce.getPropertyName().equals("sortOrder"))
            {
                // A column is selected
                int column = getSelectedColumnHeader();
                // A column that is not visible in the view is ignored.
                if (convertColumnIndexToView(column) < 0) return;

                // Set the table in the sort mode
                SortOrder tSO = getSortOrder(column);
                // Only DESCENDING sorts downward; every other order sorts ascending.
                boolean tDesc = tSO.equals(SortOrder.DESCENDING);

                // Update the sorting
                if (isEditing()) getCellEditor().stopCellEditing();
                iModel.sortbyColumn(column, tDesc);
            }
        }
    }

    /**
     *	Keyhandler to check if the f5 key was pressed
     */
    private class KeyHandler implements KeyListener
    {
        public void keyPressed(KeyEvent e)
        {
            // Not implemented
        }

        public void keyTyped(KeyEvent e)
        {
            // Not implemented
        }

        public void keyReleased(KeyEvent e)
        {
            // F5 re-runs the retrieval for the current host, on key release, unless the host is an
            // empty string.
            if (e.getKeyCode() == KeyEvent.VK_F5)
            {
                if (!iHost.equals("")) initialize();
            }
        }
    }

    /**
     *	Thread that retrieves the shares on the host and shows them in the table
     */
    private class GetSharesThread extends Thread
    {
        /**
         * iData1 holds the single placeholder row, iData2 the real shares; the one iInitData map
         * is refilled for each placeholder message.
         */
        private List<Map<String, Object>> iData1 = new Vector<Map<String, Object>>();
        private List<Map<String, Object>> iData2 = new Vector<Map<String, Object>>();
        private Map<String, Object> iInitData = new Hashtable<String, Object>();

        public GetSharesThread(String aName)
        {
            super(aName);
        }

        @Override
        public void run()
        {

            // Swing components are only touched through these runnables posted with invokeLater,
            // so the model changes on the event thread.
            Runnable iBusyOn = new Runnable()
            {
                public void run()
                {
                    BGUtilities.setGlobalBusyOn(CW_TSharesTable.this);
                }
            };

            Runnable iBusyOff = new Runnable()
            {
                public void run()
                {
                    BGUtilities.setGlobalBusyOff(CW_TSharesTable.this);
                }
            };

            Runnable iShowData1 = new Runnable()
            {
                public void run()
                {
                    // The list is copied because the model keeps the list it is given and clears
                    // it on the next initialize; with a copy, the thread's own lists and the
                    // model's list never share storage.
                    Vector<Map<String, Object>> tData = new Vector<Map<String, Object>>(iData1);
                    iModel.initialize(tData);
                }
            };

            Runnable iShowData2 = new Runnable()
            {
                public void run()
                {
                    Vector<Map<String, Object>> tData = new Vector<Map<String, Object>>(iData2);
                    iModel.initialize(tData);
                }
            };

            CW_TProxy proxy = null;

            try
            {
                //      Executes the runnables that are used to show the retrieving info
                SwingUtilities.invokeLater(iBusyOn);

                // A "retrieving" row is shown while the proxy call blocks.
                iInitData.put("Name", Loc.translate("containerserver.caption.retrievingdata"));
                iInitData.put("Network", "");
                iData1.add(iInitData);

                SwingUtilities.invokeLater(iShowData1);

                // Empty is set before retrieving, so a valid() check during the call sees "still
                // retrieving" rather than a bare empty table.
                setEmpty(true);
                setRetrieving(true);

                // The proxy connects to Finder.getHost() and asks it for iHost's shares; the
                // returned list replaces iData2, so the clear above only empties the old list.
                proxy = new CW_TProxy(Finder.getHost());
                iData2.clear();
                System.out.println("CW_TPanelAddRem2 - Getting shares on computer: " + iHost);
                iData2 = proxy.GetSharesOnComputer(iHost);

                // interrupted() tests and clears the flag of the running thread, which is this
                // one; if a newer initialize interrupted it, the results are dropped and the newer
                // thread fills the table.
                if (!this.interrupted())
                {
                    setSelectedShare(null, null);
                    // Real shares clear the empty flag; an empty result shows a "no shares found"
                    // row and keeps the table empty.
                    if (!iData2.isEmpty())
                    {
                        SwingUtilities.invokeLater(iShowData2);
                        setEmpty(false);
                    } else
                    {
                        iData1.clear();
                        setSelectedShare(null, null);
                        iInitData.put("Name", Loc.translate("containerserver.caption.nosharesfound"));
                        iInitData.put("Network", "");
                        iData1.add(iInitData);
                        SwingUtilities.invokeLater(iShowData1);
                        setEmpty(true);
                    }
                } else System.out.println("CW_TPanelAddRem2 - Interrupted thread : " + this.getName());
                // Reached whether or not the thread was interrupted, so retrieving ends and busy
                // is turned off in both cases.
                setRetrieving(false);
                SwingUtilities.invokeLater(iBusyOff);
            } catch (InterruptedException ie)
            {
                ie.printStackTrace();
                iData1.clear();
                setSelectedShare(null, null);
                iInitData.put("Name", Loc.translate("containerserver.caption.nosharesfound"));
                iInitData.put("Network", "");
                iData1.add(iInitData);
                setEmpty(true);
                SwingUtilities.invokeLater(iShowData1);
                SwingUtilities.invokeLater(iBusyOff);
                ie.printStackTrace();
            } catch (final Exception e)
            {
                // Any other failure shows an "error" row and then an error dialog naming the host,
                // with details from CW_TUtilities.exceptionToInfo and a help button.
                iData1.clear();
                setSelectedShare(null, null);
                iInitData.put("Name", Loc.translate("containerserver.caption.error"));
                iInitData.put("Network", "");
                iData1.add(iInitData);
                setEmpty(true);
                SwingUtilities.invokeLater(iShowData1);
                SwingUtilities.invokeLater(iBusyOff);
                // Final copies are captured by the dialog runnable, which runs later on the event
                // thread.
                final String tHost = iHost;
                final String msg = Loc.translate("containerserver.err.msg.COULDNT_RETRIEVE_SHARED_FOLDERS", tHost);
                final String info = CW_TUtilities.exceptionToInfo(e, tHost);
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Msg.err(CW_TSharesTable.this, msg, info, null, new HelpActionHandler());
                    }
                });
                e.printStackTrace();
            } finally
            {
                // The proxy connection is cancelled after success and after failure; proxy stays
                // null if its constructor threw.
                if (proxy != null) proxy.CancelConnection();
            }
        }
    }

    /**
     * Inner class to handle the help requests.
     */
    private static class HelpActionHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
            // Opens the help topic for container creation errors.
            BG_THelpManager.getInstance().openContextHelp("createcontainererror");
        }
    }

    /**
     * Class that creates a model with information of the available shares
     */
    private class SharesModel extends AbstractTableModel
    {
        /**
         * Each entry maps "Name", "Network" and, for real shares, "NetworkID"; myIndexes maps each
         * view row to an entry index.
         */
        protected List<Map<String, Object>> myEntries = new Vector<Map<String, Object>>();
        //	 	The sequence of the rows after sorting
        protected int[] myIndexes;

        /**
         *	Constructor
         */
        public SharesModel()
        {
        }

        public void initialize(List<Map<String, Object>> entries)
        {
            try
            {
                // The previous list is cleared and then replaced by the one passed in; the index
                // is reset to 0..n-1 and sorted by name ascending, so names [b, A, c] give
                // {1,0,2}.
                myEntries.clear();
                myEntries = entries;
                myIndexes = new int[myEntries.size()];

                for (int i = 0; i < myEntries.size(); i++)
                {
                    myIndexes[i] = i;
                }
                sortbyColumn(COLUMN_NAME, false);
                fireTableDataChanged();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public int getColumnCount()
        {
            return 2;
        }

        public int getRowCount()
        {
            return myEntries.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            try
            {
                // Rows past the sort index return null instead of failing.
                if (rowIndex >= myIndexes.length) return null;

                switch (columnIndex)
                {
                    case COLUMN_NAME:
                        return myEntries.get((myIndexes[rowIndex])).get("Name");
                    case COLUMN_NETWORK:
                        return myEntries.get((myIndexes[rowIndex])).get("Network");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        public synchronized String getColumnName(int aIndex)
        {
            switch (aIndex)
            {
                default:
                    return "";
                // Localized headers for column 0 (name) and column 1 (network); any other index
                // gets an empty header.
                case 0:
                    return Loc.translate("cw.rem2.col1");
                case 1:
                    return Loc.translate("cw.rem2.col2");
            }
        }

        public void sortbyColumn(int aColumn, boolean aDescOrder)
        {
            //Search for minimum; minimum will go on the first row
            sort(aColumn, aDescOrder);
            fireTableDataChanged();
        }

        /**
         * Selection sort over myIndexes: each pass finds the smallest (or largest, when
         * descending) remaining entry and swaps it into the pivot position. For names [b, A, c]
         * ascending, pass 0 picks index 1 ("a" < "b") and gives {1,0,2}; pass 1 finds "b" before
         * "c", so nothing moves.
         */
        public void sort(int aColumn, boolean descending)
        {
            int index;
            int pivot;
            int lastRow = getRowCount();

            // The last position is already in place after n-1 passes; with 0 or 1 rows no pass
            // runs.
            for (pivot = 0; pivot < (lastRow - 1); pivot++)
            {
                index = pivot;
                for (int searchindex = pivot + 1; (searchindex < lastRow); searchindex++)
                {
                    // Strict comparisons keep the first of equal entries as the pick, though
                    // swapping can still change the order of equal rows.
                    if (descending == true)
                    {
                        if (compare(aColumn, searchindex, index) > 0)
                        {
                            index = searchindex;
                        }
                    } else
                    {
                        if (compare(aColumn, searchindex, index) < 0)
                        {
                            index = searchindex;
                        }
                    }
                }

                //swap the two elements
                int temp = myIndexes[pivot];
                // Runs even when index equals pivot, which leaves the order unchanged.
                myIndexes[pivot] = myIndexes[index];
                myIndexes[index] = temp;
            }
        }

        /**
         * Compares two view rows by lowercased "Name" (column 0) or "Network" (column 1) with
         * String.compareTo, so "Alpha" and "alpha" are equal; any other column returns 0.
         */
        public int compare(int aColumn, int row1, int row2)
        {
            String o1 = "";
            String o2 = "";
            int result = 0;
            if (aColumn == 0)
            {
                o1 = (String) myEntries.get((myIndexes[row1])).get("Name");
                o2 = (String) myEntries.get((myIndexes[row2])).get("Name");
                o1 = o1.toLowerCase();
                o2 = o2.toLowerCase();

                result = o1.compareTo(o2);
            } else if (aColumn == 1)
            {
                o1 = (String) myEntries.get((myIndexes[row1])).get("Network");
                o2 = (String) myEntries.get((myIndexes[row2])).get("Network");
                o1 = o1.toLowerCase();
                o2 = o2.toLowerCase();
                result = o1.compareTo(o2);
            }

            return result;
        }
    }
}
