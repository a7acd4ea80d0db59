/*
 * Supports dragging tasks out of a table: when a drag starts, the column-0 value of each selected
 * row is cast to a task proxy and the proxies are collected, in selection order, into one
 * transferable. The first task's icon becomes the drag image. Copy, move and link are all offered
 * as source actions.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TTransferHandler;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * class that is used with the D'n'D task-table
 * 
 *
 */
class TGFS_TTaskTransferHandler extends BG_TTransferHandler
{
	private static final long serialVersionUID = 1L;
	/**
	 * Its selection and model supply the dragged tasks.
	 */
	private JTable mTable;
	
	
	TGFS_TTaskTransferHandler( JTable pTable )
	{
		super();
		mTable = pTable;
	}
	
	@Override
	public int getSourceActions( JComponent pS ) {
		return DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK;
	}
	
	
	/**
	 * Object creator
	 * @param pC - COMPONENT: entry component
	 * @return RET: a TGFS_TTaskTransferable
	 */
	@Override
	protected Transferable createTransferable( JComponent pC ) {
		int[] lSelectedRows = mTable.getSelectedRows();
		ArrayList<TGFS_TTaskProxy> lTasks = new ArrayList<TGFS_TTaskProxy>();
		
		for ( int i=0; i<lSelectedRows.length; i++ ) {
			// The cast fails unless column 0 holds task proxies.
			lTasks.add( (TGFS_TTaskProxy) mTable.getModel().getValueAt( lSelectedRows[i], 0 ) );
		}
		return new TGFS_TTaskTransferable( lTasks );
	}
	

	@Override
	public Icon getVisualRepresentation( Transferable pT ) {
		TGFS_TTaskTransferable lT = (TGFS_TTaskTransferable) pT;
		// An empty selection gives no drag image.
		if ( !lT.getTasks().isEmpty() ) {
			return lT.getTasks().get(0).getIcon(); // show tasks-icon
		}
			
		return null;
	}
}
