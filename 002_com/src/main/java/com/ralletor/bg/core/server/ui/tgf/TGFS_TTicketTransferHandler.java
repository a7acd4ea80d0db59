/*
 * Drag source for the ticket table. It offers copy, move and link, and wraps the selected rows'
 * proxies in a TGFS_TTicketTransferable. While dragging, it shows the first ticket's task icon.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TTransferHandler;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;

public class TGFS_TTicketTransferHandler extends BG_TTransferHandler
{
    private static final long serialVersionUID = 1;
    private JTable mTable;

    // package access
    TGFS_TTicketTransferHandler(JTable table)
    {
        mTable = table;
    }

	/**
	 * Returns the types of transfer (copy, move and link) that this
	 * component supports.
	 */
    @Override
	public int getSourceActions(JComponent c)
    {
		return BG_TTransferHandler.COPY_OR_MOVE | BG_TTransferHandler.LINK;
	}

	/**
	 * Creates a <code>Transferable</code> for the set of items selected
	 * in the table.
	 */
    @Override
	protected Transferable createTransferable(JComponent c)
    {
        int[] sel = mTable.getSelectedRows();
        ArrayList<TGFS_ITicketProxy> ticketList = new ArrayList<TGFS_ITicketProxy>();
        for (int i = 0 ; i < sel.length ; i++ )
        {
            // Each selected row's value is read from column 1 of the table's model and cast, so
            // that model must return proxies there.
            TGFS_ITicketProxy ticket = (TGFS_ITicketProxy) mTable.getModel().getValueAt(sel[i], 1);
            ticketList.add(ticket);
        }
        return new TGFS_TTicketTransferable(ticketList);
	}

	public Icon getVisualRepresentation(Transferable t)
    {
        // The cast assumes t came from createTransferable; with no rows selected the list is empty
        // and null is returned.
        TGFS_TTicketTransferable tt = (TGFS_TTicketTransferable) t;
        if (!tt.getTickets().isEmpty())
            return tt.getTickets().get(0).getTask().getIcon();
        return null;
	}

}
