/*
 * Starts drag-and-drop of tickets from either a table or a list, packing the selected ticket
 * proxies into a TGFS_TTicketTransferable. Each constructor sets only one source, and
 * createTransferable picks whichever is set. The drag image is the task icon of the first ticket
 * carried.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TTransferHandler;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;

public class TGFS_TTicketTransferHandler extends BG_TTransferHandler
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only one of mTable and mList is non-null, depending on the constructor used.
	 */
	private JTable mTable;
	private JList<TGFS_ITicketProxy> mList;
	
	/**
	 * Used when dragging from a JTable
	 * 
	 * @param pTable
	 */
	TGFS_TTicketTransferHandler(JTable pTable)
	{
		mTable = pTable;
	} // TGFS_TTicketTransferHandler
	
	/**
	 * Used when dragging from a JList
	 * 
	 * @param pList
	 */
	TGFS_TTicketTransferHandler(JList<TGFS_ITicketProxy> pList)
	{
		mList = pList;
	} // TGFS_TTicketTransferHandler
	
	@Override
	public int getSourceActions(JComponent c) 
	{
		// Lets the drop target pick copy, move or link.
		return COPY_OR_MOVE | LINK;
	} // getSourceActions
	
	@Override
	protected Transferable createTransferable(JComponent pComponent)
	{
		if (mTable != null)
		{
			int[] selectedRows = mTable.getSelectedRows();
			
			// Make a list of selected tickets (the ticket is in column 1)
			List<TGFS_ITicketProxy> selectedEntities = new ArrayList<TGFS_ITicketProxy>();
			for (int i = 0 ; i < selectedRows.length ; i++)
			{
				// The selected row numbers are used to read column 1 of the model, whose value is
				// cast to a ticket proxy.
				selectedEntities.add((TGFS_ITicketProxy) mTable.getModel().getValueAt(selectedRows[i], 1));
			}

			return new TGFS_TTicketTransferable(selectedEntities);
		}
		else if (mList != null)
		{
			int[] selectedRows = mList.getSelectedIndices();
			
			// Make a list of selected tickets
			List<TGFS_ITicketProxy> selectedEntities = new ArrayList<TGFS_ITicketProxy>();
			for (int i = 0 ; i < selectedRows.length ; i++)
			{
				selectedEntities.add(mList.getModel().getElementAt(selectedRows[i]));
			}

			return new TGFS_TTicketTransferable(selectedEntities);
		}
		
		// Reached only when neither a table nor a list was supplied.
		throw new IllegalStateException("missing table and list");
	} // createTransferable

	@Override
	public Icon getVisualRepresentation(Transferable transferable)
	{
		// The cast assumes the transferable was created by createTransferable; with no tickets
		// there is no icon.
		TGFS_TTicketTransferable transferableTicket = (TGFS_TTicketTransferable) transferable;
		if (!transferableTicket.getTickets().isEmpty())
		{
			return transferableTicket.getTickets().get(0).getTask().getIcon();
		}
		
		return null;
	} // getVisualRepresentation
} // TGFS_TTicketTransferHandler
