/*
 * Exposure task that forces the merge step's Registration parameter to "N" before running the base
 * task. For single-file tickets of version 1 or lower, it also fills an empty FileName with a
 * naming pattern chosen by the input's page count. The page count comes from a file server query
 * on the first ticket input; when it cannot be obtained, extractFileName returns 2.
 */
package com.ralletor.bg.core.expose.task;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Hashtable;
import java.util.Vector;

public class EXP_TGRSDCSTask extends EXP_TGRSTask
{
	public EXP_TGRSDCSTask()
	{
		super();
	}

	public static void main(String[] argv)
	{
		String server;

		argv = PropertyCatcher.CatchProperties(argv);
		// The server name is read from the bgm.servername system property after CatchProperties
		// has processed the arguments; worker threads default to 5 unless task.maxthreads is set.
		server = System.getProperty("bgm.servername");
		TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads", 5).intValue());
		TW_TTask.Init(argv, EXP_TGRSDCSTask.class.getName(), server, true, 60 * 1000);
	}
	
	public int Execute(AT_TTicket inTicket) throws Exception
	{
		Vector v = inTicket.SequenceTickets();
		AT_TTicket thTicket = FindSeqStep(v, "merge");
		// Registration is written unconditionally, overwriting any value already in the merge
		// parameters.
		Hashtable thTH = thTicket.Parameters();
		//Set the DCS on off parameter. It has to get to the RIP in any case in this subtask.
		thTH.put("Registration", "N");		
		
		return super.Execute(inTicket);
	}

	protected int	extractFileName(AT_TTicket inTicket)throws Exception
	{
		int iRetval = 0;
		int	iVersion = inTicket.Version();

		// Tickets above version 1 are left unchanged and report 0.
		if (iVersion > 1)
			return iRetval;

		AT_TTicket thTicket = FindSeqStep(inTicket.SequenceTickets(), "merge");
		Hashtable	ht		= thTicket.Parameters();

		Boolean sigFile = (Boolean)ht.get("SingleFile");
		if(!sigFile.booleanValue())
			return super.extractFileName(inTicket);

		String strFName = (String) ht.get("FileName");
		Vector fileInput = inTicket.Inputs();
		BG_TURL file = (BG_TURL)fileInput.elementAt(0);
		// Only an empty FileName triggers the query; a missing or non-empty one is kept, and 0 is
		// returned.
		if (strFName != null) {
			if (strFName.equals("")) {
				FS_TProxy fps = GetFSProxy();
				Hashtable availProps = new Hashtable();
				Hashtable props = null;
				availProps.put("NrPages", BG_TAnyNull.sInstance);

				try {
					props = fps.Query(file, availProps);	// query the fileserver for the information
				}
				catch(Exception e) {
					e.printStackTrace();
				}

				if (props == null) {
					iRetval = 2;
				}
				else {
					BG_TUInt32	ui32Nrp	= (BG_TUInt32) props.get("NrPages");
					// More than one page gives a pattern with a page part, and one page or fewer
					// gives a file-only pattern; a missing NrPages reports 2.
					if (ui32Nrp == null)
						iRetval = 2;
					else if (ui32Nrp.intValue() > 1)
							ht.put("FileName", "< file/>_<page/>");
						else
							ht.put("FileName", "< file/>");
				}
			}
		}
		return iRetval;
	}
}
