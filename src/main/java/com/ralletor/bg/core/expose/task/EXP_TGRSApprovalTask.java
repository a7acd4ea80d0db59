package com.ralletor.bg.core.expose.task;

import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Hashtable;

/**
 * Fills defaults into the merge step parameters before the common GRS processing runs.
 */
public class EXP_TGRSApprovalTask extends EXP_TGRSTask
{
	public EXP_TGRSApprovalTask()
	{
		super();
	}

	public static void main(String[] argv)
	{
		String server;

		argv = PropertyCatcher.CatchProperties(argv);
		server = System.getProperty("bgm.servername");
		TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads", 5).intValue());
		TW_TTask.Init(argv, EXP_TGRSApprovalTask.class.getName(), server, true, 60 * 1000);
	}

	/**
	* Modifies the ticket to set some keys which are mandatory for the RIP
	* in case they are missing or empty in the original parameters.
	 */
	public int Execute(AT_TTicket inTicket) throws Exception
	{
		// Defaults are written into the table returned by Parameters() of the merge step. No
		// SetParameters call follows.
		AT_TTicket	thMerge	= FindSeqStep(inTicket.SequenceTickets(), "merge");
		Hashtable	mparam	= thMerge.Parameters();

		//	First, make sure the key "MediaSaving" is always set in the ticket
		{
			// A value that is not a String throws ClassCastException here and aborts Execute. Only
			// the "InvertLaydownOrder" block below catches that and replaces the value.
			String value = (String) mparam.get("MediaSaving");

			if (value != null)			// Value exists
			{
				if (value.length() == 0)	// but empty
				{
					mparam.put("MediaSaving", "Optimize media");
				}
			}
			else						// Key doesn't even exists
			{
				mparam.put("MediaSaving", "Optimize media");
			}
		}

		//	Second, make sure the key "InvertLaydownOrder" is always set in the ticket
		{
			try {
				String	val = (String) mparam.get("InvertLaydownOrder");

				if (val != null) {
					if (val.length() == 0) {
						mparam.put("InvertLaydownOrder", "Keep the ink order");
					}
				} else {
					mparam.put("InvertLaydownOrder", "Keep the ink order");
				}
			} catch (Exception exs) {
				mparam.put("InvertLaydownOrder", "Keep the ink order");
			}
		}

		// Default the Left parameter to false when it is missing
		{
			// Only a missing value is defaulted. An existing true or false is kept, and a
			// non-Boolean value throws ClassCastException.
			if (null==((Boolean)mparam.get("Left"))) {
				mparam.put("Left", new Boolean(false));
			}
		}
		//	third, make sure the key "SpotColConvOpt" is always set in the ticket
		{
			String	val = (String) mparam.get("SpotColConvOpt");

			if (val != null) {
				if (val.length() == 0) {
					mparam.put("SpotColConvOpt", "Terminate with an error message");
				}
			} else {
				mparam.put("SpotColConvOpt", "Terminate with an error message");
			}
		}
		//	fourth, make sure the key "ColorManagement" is always set in the ticket
		{
			// Both branches store an empty string, so this only guarantees that the key exists.
			String val = (String) mparam.get("ColorManagement");

			if (val != null) {
				if (val.length() == 0) {
					mparam.put("ColorManagement", "");
				}
			} else {
				mparam.put("ColorManagement", "");
			}
		}
		//	fifth, make sure the key "SourceProfile" is always set in the ticket
		{
			String val = (String) mparam.get("SourceProfile");

			if (val != null) {
				if (val.length() == 0) {
					mparam.put("SourceProfile", "");
				}
			} else {
				mparam.put("SourceProfile", "");
			}
		}
		//	six, make sure the key "DestinationProfile" is always set in the ticket
		{
			String val = (String) mparam.get("DestinationProfile");

			if (val != null) {
				if (val.length() == 0) {
					mparam.put("DestinationProfile", "");
				}
			} else {
				mparam.put("DestinationProfile", "");
			}
		}
		//	seven, make sure the key "RenderingIntent" is always set in the ticket
		{
			String val = (String) mparam.get("RenderingIntent");

			if (val != null) {
				if (val.length() == 0) {
					mparam.put("RenderingIntent", "No Background");
				}
			} else {
				mparam.put("RenderingIntent", "No Background");
			}
		}
		// Default the KMapping parameter to false when it is missing
		{
			if (null==((Boolean)mparam.get("KMapping"))) {
				mparam.put("KMapping", new Boolean(false));
			}
		}
		//	eight, make sure the key "ColorStrategy" is always set in the ticket
		{
			String val = (String) mparam.get("ColorStrategy");

			if (val != null) {
				if (val.length() == 0) {
					mparam.put("ColorStrategy", "none");
				}
			} else {
				mparam.put("ColorStrategy", "none");
			}
		}
		
		// The defaults must be in place before the base task runs.
		return super.Execute(inTicket);
	}
}
