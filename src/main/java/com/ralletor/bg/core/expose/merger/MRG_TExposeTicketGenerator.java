/*
 * Turns a rip request's merger results into one exposure ticket, and turns such a ticket back into
 * readable placement messages. MakeTicket goes through each merger result's entries in position
 * order and looks every entry up in the merge DB. For each result it builds one master hash
 * holding a job list, options and size info. Masters are stored in "Masters" under unique
 * descriptions, and their sequence is kept in "Order". Info reads the same "Order", "Masters",
 * "Jobs" and per-job keys, so the key names written by MakeTicket and read by Info must stay in
 * step.
 */
package com.ralletor.bg.core.expose.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.merger.MRG_IMergeDB;
import com.ralletor.bg.core.server.merger.MRG_ITicketGenerator;
import com.ralletor.bg.core.server.merger.MRG_TDevice;
import com.ralletor.bg.core.server.merger.MRG_TEntry;
import com.ralletor.bg.core.server.merger.MRG_TMergePosition;
import com.ralletor.bg.core.server.merger.MRG_TMergerResult;
import com.ralletor.bg.core.server.merger.MRG_TPool;
import com.ralletor.bg.core.server.merger.MRG_TRipRequest;
import com.ralletor.bg.core.server.merger.MRG_TUtlMethods;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MRG_TExposeTicketGenerator implements MRG_ITicketGenerator
{
	private static final String CLUSTERED_SUFFIX = " (Clustered)";
	/**
	 * Cuts off the leading space, the opening parenthesis and the closing parenthesis: "
	 * (Clustered)" has length 12, so substring(2, 11) yields "Clustered".
	 */
	private static final String CLUSTERED_NAME = CLUSTERED_SUFFIX.substring(2, CLUSTERED_SUFFIX.length() - 1);
	/**
	 * Info fills the placeholders with the job name, the page or page range text, the ink text and
	 * the master key, in that order.
	 */
	private static final String PAGE_MESSAGE_PATTERN = "{0}, page {1}, {2} placed on medium {3}";
	/**
	 * Reused for every master whose pool asks for exactly one copy; other counts get a new
	 * instance.
	 */
	private static final BG_TUInt16 ONE_COPY = new BG_TUInt16(1);

	private static final String MERGE_TEMPLATE_KEY = "MergeTemplate";

	public MRG_TExposeTicketGenerator()
	{
	}

	public AT_TTicket MakeTicket(MRG_TRipRequest inRequest, MRG_IMergeDB inDB)
	{
		AT_TTicket ticket = new AT_TTicket();
		// Floor for the ticket priority, raised to the largest GetPriority2 seen: entries with 10
		// and 30 give 30, while entries all below -50 leave it at -50.
		int priority = -50;

		String deviceId = "";
		MRG_TDevice device = null;

		MRG_TMergerResult[] mergerResults = inRequest.GetMergerResults();
		Hashtable ticketParameters = new Hashtable(4);

		// adds information about masters to the ticket
		Hashtable masterList = new Hashtable(mergerResults.length + 1);
		// Keeps master descriptions in loop order, because Hashtable iteration order is
		// unspecified; Info walks this vector to list masters in sequence.
		Vector order = new Vector(mergerResults.length);

		ticketParameters.put("Masters", masterList);
		ticketParameters.put("Order", order);
		ticket.SetParameters(ticketParameters);

		// Maps each distinct FileSpec to the job name of the last entry seen with it; its size
		// decides whether the clustered master name includes a job name.
		Hashtable fileSpecJobNames = new Hashtable(5);
		// Holds the ChainTicket option of the last entry that has one; earlier values are
		// overwritten.
		Hashtable chainTickets = null;
		// Holds the one source URL used as ticket input; it becomes null once any master has more
		// than one entry or the masters come from different sources.
		Vector files = new Vector();
		BG_TURL fileSpec = null;
		
		for (int m=0; m < mergerResults.length; m++)
		{			
			MRG_TMergerResult mergerResult = mergerResults[m];
			Hashtable mergeEntries = mergerResult.GetEntries();

			Hashtable masterHash = new Hashtable(3);
			Vector jobList = new Vector(mergeEntries.size());
			Hashtable options = new Hashtable(20);
			Hashtable info = new Hashtable(4);
			masterHash.put("Jobs", jobList);
			masterHash.put("Options", options);
			masterHash.put("Info", info);
			if(options.get("ChainParameters") != null)
				options.remove("ChainParameters");

			int counter = 0;

			int[][] pageRange = null;
			BG_TURL orJobName = null;
			// Entries come in position order; each key is looked up both in the result's position
			// table and in the merge DB.
			Enumeration ordered = mergerResult.GetEntriesByPosition();
			while (ordered.hasMoreElements())
			{
				Hashtable jobHash = new Hashtable(13);
				jobList.addElement(jobHash);
				String entry = (String)ordered.nextElement();
				MRG_TMergePosition position = (MRG_TMergePosition)mergeEntries.get(entry);
				MRG_TEntry mergeEntry = inDB.GetEntry(entry);

				fileSpec = mergeEntry.GetFileSpec();
				
				int thisPriority = mergeEntry.GetPriority2();
				if(thisPriority > priority)
					priority = thisPriority;
				
				fileSpecJobNames.put(fileSpec, mergeEntry.GetJobName());
				orJobName = mergeEntry.GetSource();

				
				// The key is stored only when present; Info skips jobs without it, so those jobs
				// produce no messages.
				if (mergeEntry.GetMainTaskId() != null)
					jobHash.put("MainTaskId", mergeEntry.GetMainTaskId());
				jobHash.put("JobName", mergeEntry.GetJobName());
				jobHash.put("FileSpec", fileSpec);
				jobHash.put("Ink", mergeEntry.GetInk());
				jobHash.put("VPos", new Integer(position.iVPos));
				jobHash.put("HPos", new Integer(position.iHPos));
				jobHash.put("OrigJobName", orJobName);
				// Exactly one of PageRange and Page is written per job, which Info relies on.
				pageRange = mergeEntry.GetPageRange();
				if (pageRange != null)
					jobHash.put("PageRange", MRG_TUtlMethods.intMatrix2Vect(pageRange));
				else
					jobHash.put("Page", new Integer(mergeEntry.GetPage()));
				Vector area = mergeEntry.GetSelectArea();
				if (area != null)
					jobHash.put("SelectArea", area);
				Hashtable jhOptions = mergeEntry.GetOptions();
				if (jhOptions.get("ChainTicket") != null) {
					try {
						chainTickets = (Hashtable)jhOptions.get("ChainTicket");
					}
					catch (Exception exs) {
						chainTickets = null;
					}
					// Removed before the option copy loop below, so the chain ticket hashtable is
					// not copied into the job hash.
					jhOptions.remove("ChainTicket");
				}
				// When turn is false, the ticket's Rotate option is added to the merge rotation:
				// iRot 270 with Rotate "180" gives 450 % 360 = 90. Otherwise the merge rotation is
				// used alone.
				int rot = position.iRot;
				{
					if (!mergeEntry.GetTurn() && jhOptions != null) { //If turn==false we have to add the rotation from the jobticket.
						String rotateStr = (String )jhOptions.get("Rotate");
						if (rotateStr != null)
							rot = (position.iRot + Integer.parseInt(rotateStr)) % 360;
					}
				}
				jobHash.put("Rotation", new Integer(rot));
				if (jhOptions != null) {
					Enumeration cType = jhOptions.keys();
					while(cType.hasMoreElements()) {
						String ctype = (String) cType.nextElement();
						// Rotate is skipped because it is already folded into Rotation above;
						// every other entry option is copied and may replace keys set earlier,
						// such as JobName.
						if (ctype.compareTo("Rotate") == 0)
							continue;
						jobHash.put(ctype, jhOptions.get(ctype));
					}
				}
				if (jhOptions != null) {
					// A Compression option on any entry becomes the master's Compression; the last
					// entry that has one wins.
					String val = (String )jhOptions.get("Compression");
					if (val != null)
						options.put("Compression", val);
				}
				// Only the first entry of each master sets the pool-derived size, options and
				// copies. deviceId and device are overwritten per master, so they end with the
				// values from the last master's first entry.
				if (counter == 0)
				{
					MRG_TPool pool = inDB.GetPool(mergeEntry.GetPoolId());
					deviceId = pool.GetDeviceId();
					device = inDB.GetDevice(deviceId);
					
					info.put("VSize", new Integer(pool.GetVSize()));
					info.put("HSize", new Integer(pool.GetHSize()));
					info.put("HeightM", new Integer(mergerResult.GetHeight()));
					info.put("WidthM", new Integer(mergerResult.GetWidth()));
					info.put("Algorithm", mergerResult.GetUsedAlgorithm());

					Hashtable settings = pool.GetExtractRestrictions();
					Enumeration poolSetting = settings.keys();
					while (poolSetting.hasMoreElements())
					{
						Object key = poolSetting.nextElement();
						// MergeTemplate is the only extract restriction that is not copied into
						// the master options.
						if (MERGE_TEMPLATE_KEY.equals(key))
							continue;

						options.put(key, settings.get(key));
					}


					// Get copies option and set it in the master record.
					int rippingCopies = pool.GetCopies();
					options.put("Copies", rippingCopies == 1 ? ONE_COPY : new BG_TUInt16(rippingCopies));

					// Get Rip-Parameters and copy them in the Ticket.
					Hashtable settingsR = pool.GetRipOptions();
					if (settingsR != null)
					{
						Enumeration ripparams = settingsR.keys();
						while (ripparams.hasMoreElements())
						{
							Object key = ripparams.nextElement();
							// Rip options go into the ticket-level parameters rather than the
							// master, so a later master's pool overwrites an earlier pool's value
							// for the same key.
							ticketParameters.put(key, settingsR.get(key));
						}
					}
				}
				counter++;
			}
			// files keeps its URL only while every master has exactly one entry with the same
			// source text. Two single-entry masters from one source keep it; a second source or a
			// two-entry master clears it for the rest of the loop.
			if(counter == 1)
			{
				if(files != null && orJobName != null) {
					if (files.size() == 0)
						files.addElement(orJobName);
					else {
						BG_TURL tmpURL = (BG_TURL) files.elementAt(0);
						if (tmpURL.toString().equals(orJobName.toString()) == false)
							files = null;
					}
				}
			}
			else {files = null;}
			String description = mergerResult.GetDescription();
			// Unnamed results are numbered from 1 by index, so the third result becomes film_3.
			if (description == null)
				description =  "film_" + String.valueOf(m+1);
			// Underscores are appended until the key is unique, so two results described "A" are
			// stored as "A" and "A_".
			while (masterList.containsKey(description))
				description += "_";
				
			masterList.put(description, masterHash);
			order.addElement(description);
			
		}
		// Falls back to a fixed task name when no device was found for the pool's device id.
		if(device != null)
			ticket.SetTaskName(device.GetRipTaskName());
		else
			ticket.SetTaskName("UnknownRipTask");

		ticket.SetDeviceName(deviceId);
		
		String name = null;
		// With several masters the name is "Clustered" if they use more than one FileSpec,
		// otherwise that FileSpec's job name plus " (Clustered)". A single master is named by its
		// description, so at least one merger result is expected.
		if(masterList.size() > 1)
		{
			if(fileSpecJobNames.size() > 1)
				name = CLUSTERED_NAME;
			else
			{				
				Enumeration names = fileSpecJobNames.elements();
				name = (String)names.nextElement() + CLUSTERED_SUFFIX;
			}
		}
		else
			name = (String)masterList.keys().nextElement();			
		ticket.SetMasterName(name);
		
		// Each chain ticket entry is added under the string form of its key; the values must be
		// AT_TTicket.
		if (chainTickets != null)
		{
			Enumeration ctEnum = chainTickets.keys();
			
			while(ctEnum.hasMoreElements()){
				String key = ctEnum.nextElement().toString();
				ticket.AddChain(key, (AT_TTicket)chainTickets.get(key));
			}
		}
		// The shared source becomes the ticket input only if it survived the checks above.
		if(files != null)
			((Vector)ticket.Inputs()).addElement(files.elementAt(0));
		ticket.SetPriority(priority);
		return ticket;
	}

	/**
	 * Returns one message per job whose MainTaskId equals inTask, in master order and then job
	 * order. Any exception is printed and stops the scan, but messages built before it are still
	 * returned.
	 */
	public String[] Info(AT_TTicket inTicket, String inTask)
	{
		String result[];
		Vector v = new Vector(6);
		// Reused for every message; all four slots are overwritten before each format call.
		Object[] JobPageMedia = new Object[4];

		try
		{
			Hashtable thParams = inTicket.Parameters();
			Vector keys = (Vector)thParams.get("Order");
			Hashtable masters = (Hashtable)thParams.get("Masters");
			for(int m = 0; m < keys.size(); m++)
			{
				String ok = (String)keys.elementAt(m);
				Hashtable thMaster = (Hashtable)masters.get(ok);
				// Masters or job lists missing from the ticket are skipped rather than causing a
				// failure.
				if (thMaster == null)
					continue;
				Vector Jobs = (Vector)thMaster.get("Jobs");
				if (Jobs == null)
					continue;
				Enumeration e = Jobs.elements();
				while (e.hasMoreElements())
				{
					Hashtable Job = (Hashtable)e.nextElement();
					if (Job == null)
						continue;
					String s = (String)Job.get("MainTaskId");
						if (s == null || inTask.compareTo(s) != 0)
							continue;
					JobPageMedia[0] = Job.get("JobName");
					JobPageMedia[2] = MRG_TUtlMethods.InkAsString((Vector)Job.get("Ink"));
					JobPageMedia[3] = ok;
					// The keys "Page" and "PageRange" are exclusives.
					JobPageMedia[1] = Job.get("Page");
					if (JobPageMedia[1] == null)	// Probably a "PageRange".
					{
						Object oPageRange = Job.get("PageRange");
						if (oPageRange != null && oPageRange instanceof Vector)
							JobPageMedia[1] = MRG_TUtlMethods.PageRangeAsString((Vector)oPageRange);
						else
							JobPageMedia[1] = "";
					}
					//Add the message to the list
					v.addElement(MessageFormat.format(PAGE_MESSAGE_PATTERN, JobPageMedia));
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		//transform the vector into an array
		result = new String[v.size()];
		int counter = 0;
		for(Enumeration e = v.elements(); e.hasMoreElements();)
			result[counter++] = (String)e.nextElement();

		return result;
	}

}
