/*
 * Adds one unlocked row to a ticket selection model, then rewrites that row from a loaded ticket
 * marked locked, and checks that the model now reports row 0 as locked.
 */
package com.ralletor.bg.core.server.ui.tgf;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import org.junit.Test;

/**
 * A ticket row rewritten from its loaded ticket shows the ticket's lock state.
 */
public class TGFS_TTicketSelectionModelTest
{
	@Test
	public void recalledRowShowsTheTicketsLock()
	{
		TGFS_TTicketSelectionModel model = new TGFS_TTicketSelectionModel(false, true, true, false);
		// The row is sized by sAntCols and filled through the column-index constants. Its lock
		// column starts at "0", so a pass shows that RecallRow set the lock, not AddRows.
		Object[] row = new Object[TGFS_TTicketSelectionModel.sAntCols];
		row[TGFS_TTicketSelectionModel.sFullPath] = "gt://PDFOut/Mine";
		row[TGFS_TTicketSelectionModel.sTaskName] = "PDFOut";
		row[TGFS_TTicketSelectionModel.sTicketName] = "Mine";
		row[TGFS_TTicketSelectionModel.sLocTaskName] = "PDFOut";
		row[TGFS_TTicketSelectionModel.sDisplayName] = "PDFOut";
		row[TGFS_TTicketSelectionModel.sIsPublic] = "0";
		row[TGFS_TTicketSelectionModel.sIsLocked] = "0";
		model.AddRows(new Object[] { row });

		AT_TTicket ticket = new AT_TTicket();
		ticket.SetTaskName("PDFOut");
		ticket.SetName("Mine");
		ticket.SetLocked(true);
		model.RecallRow(0, ticket);
		assertTrue(model.isLockedAt(0));
	}
}
