/*
 * Supplies the options model used by the panel in this package. Its one override turns the
 * selected file targets into a launch ticket derived from the request ticket, with the target URLs
 * as its inputs.
 */
package com.ralletor.bg.core.zip.ziptask.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Vector;

class ZIP_TOptionsModel extends TGF_TDefaultOptionsModel
	{

	//------------------------------------------------------------------------------
	//-----------------------------    METHODS    ----------------------------------
	//------------------------------------------------------------------------------
	/**
	 * Builds a single ticket, copied from the request, whose inputs are the URLs
	 * of all targets. Returns null when fewer than two targets are given.
	 */

	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] targets, AT_TTicket request, 
																			TGFS_ITaskLaunchOptionsModel originatingModel)
		{
		if ((targets == null)||(targets.length < 2)) return null;
		// A one-element array means the outer loop runs exactly once. m and n bound the slice of
		// targets given to each ticket, here all of them, from 0 to length.
		AT_TTicket[] tickets = {null};
		for (int j=0,m = 0, n = targets.length; j<tickets.length; j++)
			{
			tickets[j] = (AT_TTicket)UTL_TObjectCopier.Copy(request);
			Vector inputs = tickets[j].Inputs();
			// Clears inputs carried over from the request, so that only the target URLs remain.
			inputs.removeAllElements();
			inputs.ensureCapacity(targets.length + 1);
			// With three targets, the inputs become their three URLs in array order.
			for (int i=m; i<n; i++) inputs.addElement(targets[i].GetURL());
			}
		return tickets;
		}


	}
