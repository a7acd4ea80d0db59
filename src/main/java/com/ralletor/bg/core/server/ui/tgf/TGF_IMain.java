/*
 * Gives callers, from one source, the input files, the output folder and name, string-keyed option
 * and ticket-info tables, and the sequence tickets.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;
import java.util.Vector;

public interface TGF_IMain
{
	BG_TFileInfo[] getInputs();
	BG_TURL getOutputDir();
	String getOutputName();
	Hashtable<String, Object> getOptions();
	Hashtable<String, Object> getTicketInfo();
	Vector<AT_TTicket> getSequenceTickets();
	
}
