/*
 * Carries a list of ticket proxies through a data transfer in two flavors. The ticket flavor
 * yields the tickets' ID strings in list order, and the proxy flavor yields the proxies themselves
 * as an array. Any other flavor throws UnsupportedFlavorException. Both constructors register the
 * same two flavors.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TGFS_TTicketTransferable implements Transferable
{
    private List<TGFS_ITicketProxy> mTickets;
    private ArrayList<DataFlavor> mFlavors = new ArrayList<DataFlavor>();

    /**
     * Requested flavors are tested against these two with equals in getTransferData and
     * isDataFlavorSupported.
     */
    static final DataFlavor ticketFlavor = new DataFlavor(AT_TTicket.class, null);
    static final DataFlavor ticketProxyFlavor = new DataFlavor(TGFS_ITicketProxy.class, null);

    public TGFS_TTicketTransferable(TGFS_ITicketProxy ticket)
    {
        mTickets = new ArrayList<TGFS_ITicketProxy>();
        mTickets.add(ticket);
        mFlavors.add(ticketFlavor);
        mFlavors.add(ticketProxyFlavor);
    }

    public TGFS_TTicketTransferable(List<TGFS_ITicketProxy> ticketList)
    {
        // The given list is kept, not copied, so later changes to it show in the transfer data.
        mTickets = ticketList;
        mFlavors.add(ticketFlavor);
        mFlavors.add(ticketProxyFlavor);
    }

    public List<TGFS_ITicketProxy> getTickets()
    {
        return mTickets;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        if (flavor.equals(ticketFlavor))
        {
            // For example, two tickets give a two-element array of their IDs.
            String[] strings = new String[mTickets.size()];
            for (int i = 0; i < mTickets.size(); i++)
            {
                strings[i] = mTickets.get(i).getID();
            }
            return (Object[])strings;
        }

        if (flavor.equals(ticketProxyFlavor))
        {
            TGFS_ITicketProxy[] proxies = new TGFS_ITicketProxy[mTickets.size()];
            // toArray fills the pre-sized array, which holds the proxies in list order.
            return (Object[])mTickets.toArray(proxies);
        }
        throw new UnsupportedFlavorException(flavor);
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        DataFlavor[] ret = new DataFlavor[mFlavors.size()];
        return mFlavors.toArray(ret);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return mFlavors.contains(flavor);
    }

}
