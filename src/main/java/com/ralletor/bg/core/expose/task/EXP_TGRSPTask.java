/*
 * Exposure task whose only change to the base task is how a version 1 or lower single-file ticket
 * gets its file name. An empty FileName in the merge step is replaced by a pattern with a page
 * part when the file server reports more than one page for the first input, and by a file-only
 * pattern otherwise.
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

public class EXP_TGRSPTask extends EXP_TGRSTask
{
	public static void main(String[] argv)
	{
		String server;

		argv = PropertyCatcher.CatchProperties(argv);
		server = System.getProperty("bgm.servername");
		TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads", 5).intValue());
		TW_TTask.Init(argv, EXP_TGRSPTask.class.getName(), server, true, 60 * 1000);
	}
	
	protected int	extractFileName(AT_TTicket inTicket)throws Exception
	{
		int iRetval = 0;
		int	iVersion = inTicket.Version();

		if (iVersion > 1)
			return iRetval;

		AT_TTicket thTicket = FindSeqStep(inTicket.SequenceTickets(), "merge");
		Hashtable	ht		= thTicket.Parameters();

		Boolean sigFile = (Boolean)ht.get("SingleFile");
		// Multi-file tickets use the base naming logic unchanged.
		if(!sigFile.booleanValue())
			return super.extractFileName(inTicket);

		String strFName = (String) ht.get("FileName");
		Vector fileInput = inTicket.Inputs();
		BG_TURL file = (BG_TURL)fileInput.elementAt(0);
		// A null or non-empty FileName is kept as given, and 0 is returned.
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

				// A failed query, already printed above, and a reply without NrPages both return 2
				// and leave FileName empty.
				if (props == null) {
					iRetval = 2;
				}
				else {
					BG_TUInt32	ui32Nrp	= (BG_TUInt32) props.get("NrPages");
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
