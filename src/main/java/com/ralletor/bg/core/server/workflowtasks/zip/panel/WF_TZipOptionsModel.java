/*
 * Turns a multi-file selection into one task launch: a single ticket cloned from the selected
 * node, whose input list is replaced by the URLs of all selected files.
 */
package com.ralletor.bg.core.server.workflowtasks.zip.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Vector;

class WF_TZipOptionsModel extends TGF_TDefaultOptionsModel
{
	public WF_TZipOptionsModel()
	{
	}
	
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aTicketsSelection, AT_TTicket aSelectedNode, TGFS_ITaskLaunchOptionsModel aSender)
	{		
		// With no selection or one file, it returns null and gives no tickets.
		if(aTicketsSelection == null || aTicketsSelection.length<2)
			return null;
		
		AT_TTicket[] tickets = new AT_TTicket[1];
		int first = 0;
		int last  = aTicketsSelection.length;
		
		for(int i=0;i<tickets.length;i++)
		{
			// Each ticket is a copy, so clearing its inputs below leaves aSelectedNode's own
			// inputs untouched; three selected files give one ticket with three URLs, in selection
			// order.
			tickets[i] = (AT_TTicket)UTL_TObjectCopier.Copy(aSelectedNode);

			//initialisatie van de nieuwe inputs
			Vector v = tickets[i].Inputs();
			v.removeAllElements();
			v.ensureCapacity(aTicketsSelection.length+1);
			for(int j = first; j < last; j++)
				v.addElement(aTicketsSelection[j].GetURL()); 	
		}
		return tickets;
	}
}
