/*
 * Offers a combo box for choosing a ticket: a None entry, recently used tickets, and an Other
 * entry that opens a ticket picker. The model holds Item objects, and its null elements act as
 * separators that the renderer draws as a JSeparator. Each choice made in the list goes through
 * ActionHandler to setSelectTicket. setSelectTicket keeps mSelectedTicket and the model in step,
 * and fires a selectedTicket property change when the chosen ticket ID changes. Both refresh and
 * selecting an unlisted ticket look tickets up through the proxy provider set by setProxyProvider.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketIconImager;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public class PL_TSNTicketComboBox extends BG_TComboBox<PL_TSNTicketComboBox.Item> {

    /**
     * ID of the chosen ticket, or null for None. Callers get this value, not the combo's selected
     * item.
     */
    private String mSelectedTicket;

    private PL_TProxyProvider mProxyProvider;
    private PL_TJobElement mJobContext;

    private Model mModel;
    /**
     * True while update() rebuilds the model, so ActionHandler ignores the action events the
     * rebuild causes.
     */
    private boolean mUpdatingModel = false;

    public PL_TSNTicketComboBox() {
        mModel = new Model();
        // The default renderer is kept as the delegate of Renderer, which adds separators and
        // ticket icons.
        ListCellRenderer<Object> renderer = (ListCellRenderer<Object>) getRenderer();
        setRenderer(new Renderer(renderer));
        // A fixed-width prototype sets the width of the box, so long ticket names do not resize
        // it.
        setPrototypeDisplayValue(new PrototypeItem());
        setMaximumRowCount(40);
        setModel(mModel);
        addActionListener(new ActionHandler());
    }

    public void setProxyProvider(PL_TProxyProvider proxyProvider) {
        mProxyProvider = proxyProvider;
    }

    public void setJobContext(PL_TJobElement jobElem) {
        mJobContext = jobElem;
    }

    /**
     * Null selects None at index 0, and a ticket already in the list is simply selected. An
     * unlisted ticket is looked up through the ticket monitor and inserted at index 2, below the
     * None separator. If no proxy is found, the selection falls back to None and the stored ticket
     * becomes null.
     */
    public void setSelectTicket(String ticket) {
        String oldSelected = mSelectedTicket;

        if (ticket == null) {
            setSelectedIndex(0);
        }
        else {
            int idx = mModel.indexOf(ticket);
            if (idx != -1) {
                setSelectedIndex(idx);
            }
            else {
                TGFS_TTicketMonitor ticketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(mProxyProvider);
                TGFS_ITicketProxy proxy = ticketMonitor.getTicketProxy(ticket);
                if (proxy != null) {
                    TicketItem item = new TicketItem(proxy);

                    // If a single ticket followed by a separator sits at the top, remove both
                    // before inserting the new ticket with its own separator
                    if ((mModel.getSize() > 3) && (mModel.getElementAt(3) == null)) {
                        // Example: a model of None, separator, T1, separator, Other has null at
                        // index 3, so T1 and its separator are removed before the new ticket goes
                        // in. With two or more recent tickets, index 3 holds a ticket and nothing
                        // is removed.
                        mModel.removeElementAt(2);
                        mModel.removeElementAt(2);
                    }

                    // Inserting the separator first and then the item at the same index leaves the
                    // order item, separator.
                    mModel.insertElementAt(null, 2);
                    mModel.insertElementAt(item, 2);
                    setSelectedItem(item);
                }
                else {
                    ticket = null;
                    setSelectedIndex(0);
                }
            }
        }

        mSelectedTicket = ticket;

        // The comparison is null-safe: going from None to None, or between equal IDs, fires
        // nothing.
        boolean changed = oldSelected != null ? !oldSelected.equals(mSelectedTicket) : mSelectedTicket != null;

        if (changed) {
            firePropertyChange("selectedTicket", oldSelected, mSelectedTicket);
        }
    }

    public String getSelectedTicket() {
        return mSelectedTicket;
    }

    /**
     * Rebuilds the list from the server's recent tickets and then reapplies the current selection.
     */
    public void refresh() {
        mModel.update();
    }

    /**
     * Used when a separator is picked or the picker is canceled. If the stored ticket is no longer
     * in the model, the selection is left as it is.
     */
    private void restoreSelectedItem() {
        if (mSelectedTicket == null) {
            setSelectedIndex(0);
        }
        else {
            int idx = mModel.indexOf(mSelectedTicket);
            if (idx != -1) {
                setSelectedIndex(idx);
            }
        }
    }

    /**
     * Base of all list entries. toString gives the text the default renderer shows, or null when
     * the value is null.
     */
    public static abstract class Item {
        public abstract Object getValue();

        public Icon getIcon() {
            return null;
        }

        @Override
        public String toString() {
            Object value = getValue();
            if (value == null) {
                return null;
            }
            return value.toString();
        }
    }

    private class ActionHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (mUpdatingModel) {
                return;
            }

            Object selected = getSelectedItem();

            // A null selection is a separator row, which is not a real choice, so the previous
            // choice is restored.
            if (selected == null) {
                restoreSelectedItem();
            }
            else if (selected instanceof OtherItem) {
                Vector<String> groups = new Vector<String>();
                groups.add("swft");

                // Pass the current job as the reference for the ticket picker
                Object[] jobRefData = null;
                if (mJobContext != null) {
                    // Slots 0 to 3 carry the job name, URL, reference type and job ID, and slot 4
                    // stays null. Without a job context, a null array is passed.
                    jobRefData = new Object[5];
                    jobRefData[0] = mJobContext.GetWrapper().getName();
                    jobRefData[2] = BG_TJFRef.sTypeJF;
                    jobRefData[3] = mJobContext.GetWrapper().getJID();
                    jobRefData[1] = mJobContext.GetWrapper().getUrl();
                }
                BG_TJFRef jobRef = new BG_TJFRef(jobRefData);

                // A null result means no ticket was picked, and the list goes back to the previous
                // choice.
                String ticket = TGFS_TTicketPickDialog.PickTicket(SwingUtilities.getWindowAncestor(PL_TSNTicketComboBox.this), Loc.translate("tgf.tit.seltic"), jobRef, null, groups, true, true, true, false);
                if (ticket != null) {
                    setSelectTicket(ticket);
                }
                else {
                    restoreSelectedItem();
                }
            }
            else if (selected instanceof NoneItem) {
                setSelectTicket(null);
            }
            else if (selected instanceof TicketItem) {
                String ticket = ((TicketItem)selected).getTicketProxy().getID();
                setSelectTicket(ticket);
            }
        }
    }

    private class Model extends DefaultComboBoxModel<Item> {

        private Item mNoneItem = new NoneItem();
        private Item mOtherItem = new OtherItem();

        public Model() {
            addElement(mNoneItem);
            addElement(null);
            addElement(mOtherItem);
        }

        /**
         * After a rebuild the list holds None, then a separator and the recent tickets when there
         * are any, then a separator and Other. Example with two tickets: None, null, T1, T2, null,
         * Other.
         */
        public void update() {
            List<TGFS_ITicketProxy> proxies = getRecentTickets();

            try {
                mUpdatingModel = true;

                removeAllElements();
                addElement(mNoneItem);

                if (!proxies.isEmpty()) {

                    // Separator between the "None" item and the recent tickets
                    addElement(null);
                    for (TGFS_ITicketProxy proxy : proxies) {
                        addElement(new TicketItem(proxy));
                    }
                }

                addElement(null);
                addElement(mOtherItem);
            }
            finally {
                // Cleared in finally, so a failure while rebuilding cannot leave action events
                // suppressed.
                mUpdatingModel = false;
            }

            // Reapplying the stored ticket re-inserts it at the top if it is not among the recent
            // tickets.
            PL_TSNTicketComboBox.this.setSelectTicket(mSelectedTicket);
        }

        /**
         * Returns the index of the first ticket item whose proxy ID matches, or -1 for a null ID
         * or no match. None, Other and separators never match.
         */
        private int indexOf(String ticketID) {
            if (ticketID == null) {
                return -1;
            }

            int size = getSize();
            for (int i = 0; i < size; i++) {
                Item item = getElementAt(i);
                if (item instanceof TicketItem) {
                    TicketItem ticketItem = (TicketItem)item;
                    if (ticketID.equals(ticketItem.getTicketProxy().getID())) {
                        return i;
                    }
                }
            }

            return -1;
        }

        /**
         * Any exception is printed and the tickets gathered so far are returned, so a failed
         * server call yields an empty list rather than an error.
         */
        private List<TGFS_ITicketProxy> getRecentTickets() {
            List<TGFS_ITicketProxy> proxies = new ArrayList<TGFS_ITicketProxy>();
            try {
                TGFS_TTicketMonitor ticketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(mProxyProvider);

                String jobId = null;
                if (mJobContext != null) {
                    jobId = (String)mJobContext.GetUniqueID();
                }

                // Get up to 10 recently used tickets
                String[] recentTickets = mProxyProvider.GetElemServerProxy().GetTicRecentlyUsed(UserInfo.Who().toString2(), "swft", 10);

                for (String ticketName : recentTickets) {
                    // Strip a leading slash from the ticket name
                    if (ticketName.startsWith("/")) {
                        ticketName = ticketName.substring(1);
                    }

                    // Only add tickets that belong to our current job _OR_ that don't belong to a job
                    String ticketJobId = TGFS_TTicket.JobFolderFromTicketName(ticketName);
                    // Without a job context jobId is null, so only tickets with no job folder
                    // pass; with a job context, tickets of other jobs are skipped. Tickets the
                    // monitor cannot resolve are dropped.
                    if ((ticketJobId == null) || ticketJobId.equals(jobId)) {
                        TGFS_ITicketProxy proxy = ticketMonitor.getTicketProxy(ticketName);
                        if (proxy != null) {
                            proxies.add(proxy);
                        }
                    }
                }
            }
            catch( Exception e) {
                e.printStackTrace();
            }

            return proxies;
        }
    }

    private class TicketItem extends Item {

        private TGFS_TTicketIconImager mIconProvider = new TGFS_TTicketIconImager();
        private TGFS_ITicketProxy mProxy;

        public TicketItem(TGFS_ITicketProxy proxy) {
            mProxy = proxy;
        }

        @Override
        public Object getValue() {
            return mProxy.getName();
        }

        @Override
        public Icon getIcon() {
            return mIconProvider.getIcon(mProxy);
        }

        public TGFS_ITicketProxy getTicketProxy() {
            return mProxy;
        }
    }

    private class NoneItem extends Item {

        private String mValue = Loc.translate("smartnames.mi.NONE");

        public Object getValue() {
            return mValue;
        }
    }

    private class OtherItem extends Item {

        private String mValue = Loc.translate("smartnames.mi.OTHER");

        public Object getValue() {
            return mValue;
        }
    }

    private class Renderer implements ListCellRenderer<Item> {

        private ListCellRenderer<Object> mDelegate;
        private JSeparator mSeparator;

        public Renderer(ListCellRenderer<Object> delegate) {
            mDelegate = delegate;
            mSeparator = new JSeparator();
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends Item> list, Item value, int index, boolean isSelected, boolean cellHasFocus) {
            // Null model entries render as the shared separator component.
            if (value == null) {
                return mSeparator;
            }

            Component c = mDelegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (c instanceof JLabel) {
                // The icon is set on every call, so if the delegate reuses its label, the null
                // icon of None or Other clears an icon left behind by a ticket row.
                Icon icon = value.getIcon();
                ((JLabel)c).setIcon(icon);
            }

            return c;
        }
    }

    private class PrototypeItem extends Item {
        public Object getValue() {
            return "MMMMMMMMMMMMMMMMM";
        }
    }
}
