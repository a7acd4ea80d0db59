package com.ralletor.bg.core.expose.task;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskException;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base for expose tasks. Log state and the warning flag belong to each instance, but the
 * common-ink list is static and shared by every instance.
 */
abstract class EXP_TTask extends TW_TTask
{
	static final protected String
		sDefaultCipTaskName			= "ipltask",	// default task for cip
		sTmpGRSDirectory			= "tmpgrs",		// subdir inside jobdir
		sSameDirectory			  	= ".",
		sParDirectory				= "..",
		sCFSKey1					= "Devices/Instances/",
		sImpressKey					= "/ImpressLike",
		sPreRipTaskName				= "batchbrix.prerip",
		sMarksTaskName				= "batchbrix.marks",
		sGRIResultsKey 				= "GRI",
		sContentsKey 				= "Contents",
		sSidesKey 					= "Sides",
		sVersoValue 				= "V",
		sShortSideDuplexKey 		= "ShortSideDuplex",
		sLongSideDuplexKey 			= "LongSideDuplex",
		sDefaultInkRemapTaskName 	= "groinkremap",		//Ink Remap Task
		sWaitForMedia				= "Waiting for output of media";

	private SimpleDateFormat iDateFormat			= null;
	private int iLogLevel;
	private StringBuffer iBuffer = null;
	private boolean iGiveWarninghAtEnd = false;

	//common inks of the original inputs, used by CalcRemap
	private static Vector<Hashtable<String, Object>> iInks					= new Vector<Hashtable<String, Object>>();

	EXP_TTask()
	{
		iLogLevel = 0;
	}
	
	protected void Log2(int aDetailLevel,boolean aWithDate,String aDescription,AT_TTicket aTicket) throws Exception
	{
		// Returns before allocating the formatter or buffer when the message is above the current
		// level. The buffer is cleared and reused for every call.
		if(aDetailLevel > iLogLevel)
		{
			return;
		}
		if(iDateFormat == null)
		{
			// Each logged line reads TaskID:ddMM-HH:mm:ss::text when the date is requested.
			iDateFormat = new SimpleDateFormat("ddMM'-'HH:mm:ss'::'");
		}
		if(iBuffer == null)
		{
			iBuffer = new StringBuffer(400);
		}
		iBuffer.setLength(0);
		iBuffer.append(TaskID()).append(":");
		if(aWithDate)
		{
			iBuffer.append(iDateFormat.format(new java.util.Date()));
		}
		iBuffer.append(aDescription);
		iBuffer.append("\n");
		Log(iBuffer.toString());
		if(aTicket != null)
		{
			Log(BG_THumanReadableOutputStream.AsString(aTicket) + "\n");
		}
	}
	protected void Log2(int aDetailLevel,boolean aWithDate,String aDescription) throws Exception
	{
		if(aDetailLevel > iLogLevel)
		{
			return;
		}
		Log2(aDetailLevel,aWithDate,aDescription,null);
	}

	//set up the log level from the ticket and the task.dbglevel property
	protected void CalcFlagsFromTicket(AT_TTicket aTicket)
	{
		// Only the low three bits of the ticket level are used, giving 0 to 7. The task.dbglevel
		// property can raise the level but never lower it.
		iLogLevel = (int) (aTicket.DebugLevel() & 7L);

		int debugLevel = Integer.getInteger("task.dbglevel",0).intValue();
		if (debugLevel > iLogLevel)
		{
			iLogLevel = debugLevel;
		}
	}

	public int Execute(AT_TTicket aTicket) throws Exception
	{
		// Returns 1 only when extraction succeeded and a warning was signalled; a return of 2 from
		// extraction is passed on unchanged.
		int lReturn = extractFileName(aTicket);

		if(lReturn == 0)
		{
    		//Give a warning at the end of execution
    		if(GiveWarningAtEnd())
    		{
    			return 1; //signals a warning
    		}
		}
		return lReturn;
	}

	/**
	 * extraction the file name string from the ticket and place it as a file spec in the FileName
	 * field of the parameter section of the merge step
	 * @return 0 : success, 2 : number of pages could not be determined
	 */		
	protected int extractFileName(AT_TTicket aTicket) throws Exception 
	{
		// Tickets of version 2 or higher skip FileName handling entirely.
		if (aTicket.Version() > 1)
		{
			return 0;
		}
		// A step named merge must be in the sequence; FindSeqStep returns null when there is none.
		AT_TTicket merge = FindSeqStep(aTicket.SequenceTickets(),"merge");
		Hashtable mergeParams = merge.Parameters();
		String fileName = (String)(mergeParams.get("FileName"));	// may not exist
		BG_TURL inUrl = aTicket.Inputs().elementAt(0);	// single document
		// Only an explicitly empty FileName is replaced. An absent key or a given pattern is left
		// as it is.
		if (fileName != null && fileName.equals(""))	// otherwise a file name pattern is given
		{
			// figure out how many pages
			FS_TProxy proxy = GetFSProxy();
			Hashtable query = new Hashtable();
			Hashtable queryResult = null;
			
			query.put("NrPages",com.ralletor.bg.core.server.bgtypes.BG_TAnyNull.sInstance);
			// Query failures are only printed; the null result then yields return code 2.
			try
			{ queryResult = proxy.Query(inUrl,query); }
			catch (Exception e)
			{ e.printStackTrace(); }
			if (queryResult == null)
			{ return 2; }
			BG_TUInt32 nrOfPages = (BG_TUInt32)(queryResult.get("NrPages"));
			if (nrOfPages == null)
			{ return 2; }
			// Several pages get a per-page name pattern; zero or one page does not.
			if (nrOfPages.intValue() > 1)
			{
				mergeParams.put("FileName","< file/>_<page/>_<sink/>");
			}
			else
			{
				mergeParams.put("FileName","< file/>_<sink/>");
			}
		} // end if
		return 0;	// ok
	}
	

	protected BG_TURL SetupOutputDir(AT_TTicket aTicket) throws Exception
	{
		boolean fixed = false;
		String dirName;
		BG_TURL jobDirUrl,tmpDirUrl;

		// A String is a subdirectory name under the input's parent directory. A BG_TURL is a fixed
		// job directory that gets the tmpgrs subdirectory. Any other value throws.
		Object outputDir = PrepareOutputDirectory();
		String shortId;
		Log2(2,false,"SetupOutputDir:1:"+outputDir.toString());

		if (outputDir instanceof String)
		{
			BG_TURL inUrl = aTicket.Inputs().elementAt(0);	// single document
			jobDirUrl = inUrl.Parent();
			dirName = (String)outputDir;
		}
		else
		if (outputDir instanceof BG_TURL) 
		{
			fixed = true;
			dirName = sTmpGRSDirectory;
			jobDirUrl = (BG_TURL)outputDir;
		}
		else throw new Exception(aTicket.TaskName()+":output dir: unexpected value.");

		// take own directory in case of "."
		if (sSameDirectory.equals(dirName))
		{ return jobDirUrl; }
		
		// take parent of own directory in case of ".."
		if (sParDirectory.equals(dirName))
		{ try { jobDirUrl = jobDirUrl.Parent(); } catch (Exception e) {}; }

		// For ".", the job directory was already returned above, without checks or creation. For
		// "..", jobDirUrl has moved up one level unless Parent() threw.
		String jobDir = jobDirUrl.LocalName();
		
		Log2(2,false,"SetupOutputDir:jobDirURL:"+jobDirUrl.toString2());
		Log2(2,false,"SetupOutputDir:dirName:"+jobDir);

		// check whether jobdir exists and is rw:
		File jobDirFile = new File(jobDir);
		if (!jobDirFile.exists())
		{ throw new Exception(aTicket.TaskName()+":jobdir non existing:"+jobDir); }
		if (!jobDirFile.canRead())
		{ throw new Exception(aTicket.TaskName()+":jobdir-cannot read:"+jobDir); }
		if (!jobDirFile.canWrite())
		{ throw new Exception(aTicket.TaskName()+":jobdir-cannot write:"+jobDir); }
		
		// check whether tmpdir exists and is rw/create:
		File tmpDir = new File(jobDirFile,dirName);
		if (!tmpDir.exists())
		{ 
			Log2(1,true,"about to make " + tmpDir.getName());
			// A false result from mkdir is accepted when the directory exists afterwards, so a
			// directory created in the meantime by another process does not fail the step.
			if ((!tmpDir.mkdir())&&(!tmpDir.exists()))
			{ 
				throw new Exception(aTicket.TaskName()+":tmpdir "+tmpDir.getAbsolutePath()+":creation failed"); 
			}
			// set file attributes on the default tmpgrs dir
			if (fixed)
			{ BG_TUtils.SetFileAttribute(tmpDir,(short) 6,true); }
		}

		tmpDirUrl = new BG_TURL(jobDirUrl,dirName);

		int postfix = 1;
		File tmpShort = new File(tmpDir,aTicket.ShortTaskID());
		if (!tmpShort.exists())
		{ // take shortid:
			Log2(1,true,"about to make " + tmpShort.getName());
			
			if ((!tmpShort.mkdir())&&(!tmpShort.exists()))
			{ throw new Exception(aTicket.TaskName()+":tmpdir "+tmpShort.getAbsolutePath()+":creation failed"); }
			
			shortId = aTicket.ShortTaskID();
		}
		else
		{ // take postfixed shortid:
			// ShortTaskID must parse as an integer. Example: with "17" taken, "18" is tried, then
			// "19" and so on until a free name is found and that directory is created.
			shortId = new Integer(new Integer(aTicket.ShortTaskID()).intValue() + postfix).toString();
			
			boolean created = false;
			while (!created)
			{
				tmpShort = new File(tmpDir,new Integer(new Integer(aTicket.ShortTaskID()).intValue() + postfix).toString());
				
				shortId = new Integer(new Integer(aTicket.ShortTaskID()).intValue() + postfix).toString();
				
				postfix++;
				
				if (!tmpShort.exists())
				{
					Log2(1,true,"about to make " + tmpShort.getName());
					created = tmpShort.mkdir();
					if ((!created)&&(!tmpShort.exists()))
					{ throw new Exception(aTicket.TaskName()+":tmpdir "+tmpShort.getAbsolutePath()+":creation failed"); }
				}
			}
		}
		return new BG_TURL(tmpDirUrl,shortId);
	}

	//validates the input ticket
	protected boolean ValidateInputTicket(AT_TTicket aTicket) throws Exception
	{
		// Returns true or throws; it never returns false. The first input must be a non-null
		// BG_TURL, and a device name is required.
		if(aTicket == null)
		{
			throw new Exception(":null ticket");
		}

		Vector inputs = aTicket.Inputs();
		if(inputs.size() <= 0)
		{
			throw new Exception(aTicket.TaskName()+":Inputs size ?");
		}
		BG_TURL test = (BG_TURL)(inputs.elementAt(0));
		if(test == null)
		{
			throw new Exception(aTicket.TaskName()+":FileSpec null");
		}

		Hashtable parameters = aTicket.Parameters();
		if(parameters == null)
		{
			throw new Exception(aTicket.TaskName()+":Parameters null");
		}
		Vector tickets =  aTicket.SequenceTickets();
		if(tickets == null)
		{
			throw new Exception(aTicket.TaskName()+":Parameters-Tickets null");
		}
		if(!(tickets instanceof Vector))
		{
			throw new Exception(aTicket.TaskName()+":Parameters-SequenceTickets-type");
		}
		if(tickets.size() <= 0)
		{
			throw new Exception(aTicket.TaskName()+":Parameters-SequenceTickets-count");
		}

		//a device name must be specified
		String deviceName = aTicket.DeviceName();
		if(deviceName != null && deviceName.length() > 0)
		{
			return true;
		}
		else
		{
			throw new Exception(aTicket.TaskName()+":no device specified");
		}
	}

	protected AT_TTicket CallSubTask(AT_TTicket aTicket, String chainName) throws Exception
	{
		Log2(0,true,"Creating subtask for " + aTicket.TaskName());
		Log2(2,false,"ticket:",aTicket);
		aTicket.SetDebugLevel(GetDebugLevel());
		aTicket.SetDebugFlags(GetDebugFlags());
		
		int exitStatus = 0;
		
		Vector inputs = aTicket.Inputs();
		AT_TTicket result;

		if (inputs.size() == 1 || SubTaskSupportsMulti(aTicket))
		{ //only one input ... or subtask can deal with multifiles
			result = LaunchSubTask(aTicket);
			
			exitStatus = result.ExecutionStatus();
		}
		else
		{
			//multiple inputs, and task does not support multiple inputs, must split execution
			Vector outputs = new Vector(inputs.size());
			AT_TTicket t2 = aTicket;
			
			for (int idx = 0 ; idx < inputs.size() ; idx++)
			{
				BG_TURL input = (BG_TURL)(inputs.elementAt(idx));
				
				Vector temp = new Vector(1);
				
				temp.add(input);
				
				t2.SetInputs(temp);
				
				// The ticket returned by each run is reused for the next input. A warning is
				// kept and the loop goes on; any other nonzero status ends the loop, so later
				// inputs are not run and outputs holds only the earlier results.
				t2 = LaunchSubTask(t2);
				
				int runStatus = t2.ExecutionStatus();
				
				if (runStatus != 0)
				exitStatus = runStatus;
				
				if (runStatus != 0 && runStatus != 1)
				break;
				
				// Only the first output of each single-input run is kept.
				outputs.add(t2.Outputs().elementAt(0));
			} // end for
			
			// The caller gets back the full input list, with one output per input that ran.
			t2.SetInputs(inputs);
			
			t2.SetOutputs(outputs);
			
			result = t2;
		} // end if
		
		Log2(0,true,"Completed LaunchSubTask for " + aTicket.TaskName() + " with exitstatus " + exitStatus);
		Log2(2,false,"When subtask ran, ticket is now as follows:",result);

		
		// 1 is a warning that makes Execute return 1; 3 stops the main task; any other nonzero
		// status is reported as an error in the named chain.
		if (exitStatus != 0)
		{
			switch (exitStatus) {
				case 1: {
				    String sSubTaskWarning="Completed LaunchSubTask for " + aTicket.TaskName() + " with a warning!";
		    		SignalWarningAtEnd();
					Log2(0,true,sSubTaskWarning);
					break;
				}
				case 3: {
					//stop here, do not continue
					throw new TW_ETaskException("The subtask " + aTicket.TaskName() + " ended with an error, main task stopped!");
				}
				default: { //return real error
			 		throw new TW_ETaskException(chainName + ":error in chain at " + aTicket.TaskName() + " : exit status " + exitStatus);
				}
			}
		}
		
		return result;
	} // end method

	//Subclasses that can handle multiple inputs override this to return true; default is false;
    protected boolean SubTaskSupportsMulti(AT_TTicket aTicket)
    {
        return false;
    }

	/**
	 * Depth-first search through the ticket chain. Hashtable order is unspecified, so with
	 * duplicate task names the match found is not fixed. Returns null when nothing matches.
	 */
	protected static AT_TTicket FindStep(AT_TTicket aTicket, String taskName) 
	{
		AT_TTicket ticket = null;
		Hashtable ticketList = aTicket.TicketChain();
		if(ticketList == null)
		{
			return ticket;
		}
		Enumeration tickets = ticketList.elements();
		while(tickets.hasMoreElements() && ticket == null)
		{
			AT_TTicket temp = (AT_TTicket) tickets.nextElement();
			if(taskName.equals(temp.TaskName()))
			{
				ticket = temp;
			}
			else
			{
				ticket = FindStep(temp,taskName);
			}
		}
		return ticket;
	}


	/**
	 * Returns the first match in sequence order, one level only, or null.
	 */
	protected static AT_TTicket FindSeqStep(Vector aSequenceTickets, String taskName) 
	{
		AT_TTicket ticket = null;
	
		Enumeration tickets = aSequenceTickets.elements();
		while(tickets.hasMoreElements() && ticket == null)
		{
			AT_TTicket temp = (AT_TTicket) tickets.nextElement();
			if(taskName.equals(temp.TaskName()))
			{
				ticket = temp;
			}
		}
		return ticket;
	}

	/**
	 * aTicket is the ticket for e.g. batchbrix.marks
	 * @return null if nothing to do, ticket if remapping required
	 * @exception Exception in case of error
	 */
	//If the ticket already has InkRemapInfo, it is passed on together with the InkSelection
	//Otherwise the InkSelection is checked against the original inks and InkRemapInfo is calculated if a remap is needed
	protected static synchronized AT_TTicket CalcRemap(AT_TTicket aTicket,String aTaskName) throws Exception  
	{
		// Static and synchronized because calculateOriginalInks fills the shared static iInks,
		// which is then read here; the lock is held on the class for the whole computation.
		AT_TTicket result = null;
		
		if (aTicket == null) return result;
		
		Hashtable params = aTicket.Parameters();
		Object inkRemapInfo = params.get("InkRemapInfo");

    	// An existing InkRemapInfo is passed on as it is, with no file server query.
    	if(inkRemapInfo != null) //if we have inkremapinfo on the ticket then we assume an inkselection is present as well
    	{
    		Object inkSelection = params.get("InkSelection");	// should not be null !
    		
    		AT_TTicket subticket = new AT_TTicket();
    		
    		subticket.SetName(aTaskName + "/Auto");
    		
    		subticket.SetTaskName(aTaskName);
    		
    		Hashtable subparams = subticket.Parameters();
    		
			subparams.put("InkSelection",inkSelection);
			
			subparams.put("InkRemapInfo",inkRemapInfo);
    		
    		return subticket;
    	}
        FS_TProxy proxy = GetFSProxy();
        
		// calculate the inks common to all original inputs
		try
		{
			calculateOriginalInks(aTicket,proxy);
		}
        catch (Exception e)
        {
        	// Any failure while computing the original inks is reported as missing XMP ink
        	// information.
        	throw new Exception("File does not contain necessary ink-information in XMP",e);
        }
		Vector inks = iInks;

		Object inkSelection = params.get("InkSelection");	// interpreted as a Vector of Vectors, first selector: group

		// A missing or non-Vector InkSelection yields null, meaning no remap.
		if(inks != null && inkSelection != null && inkSelection instanceof Vector && inks instanceof Vector)
		{	 
			// create hashtable from ink number to ink-info
			
			int size = inks.size();
			
			// Keys are InkNr.toString(), matching the lookups of the selection entries below.
			Hashtable inkHashtable = new Hashtable(size);
			
			for(int idx = 0;idx < size;idx++)
			{
				Object ink = inks.elementAt(idx);
				
				if(ink instanceof Hashtable)
				{
					Object key = ((Hashtable)ink).get("InkNr");
					
					if(key != null)
					{
						inkHashtable.put(key.toString(),ink);
					}
				}
			}

			int count = 0;
			int size1 = ((Vector)inkSelection).size();
			
			// first count how many
			for (int idx = 0 ; idx < size1 ; idx++)
			{
				Object temp = ((Vector)inkSelection).elementAt(idx);
				if (temp instanceof Vector)
				{ count += ((Vector)temp).size(); }
			} // end for
			
			Vector inksMap = new Vector(count);
			
			// then load temp vectors with ptrs from hashtable:
			Vector selecttables = new Vector(size1);
			
			for (int idx = 0 ; idx < size1 ; idx++)
			{
				Object sel = ((Vector)inkSelection).elementAt(idx);
				// valid only if vector
				if (sel instanceof Vector)
				{
					Vector selInks = new Vector(((Vector)sel).size());
					
					for (int idx2 = 0 ; idx2 < ((Vector)sel).size() ; idx2++)
					{
						Object selInk = ((Vector)sel).elementAt(idx2);
						if (selInk instanceof Hashtable)
						{
							// inksMap holds the ticket's own selection tables, not copies, so the
							// Selected, Dotshape, Angle and LPI changes below also change the
							// entries in the ticket's InkSelection.
							inksMap.addElement(selInk);
							Object inkNr = ((Hashtable)selInk).get("InkNr");
							if (inkNr != null)
							{ selInks.addElement(inkHashtable.get(inkNr.toString())); }
						} // end if
					} // end for
					
					selecttables.addElement(selInks);
				} // end if
			} // end for
			
			// Impositions return null only after the tables are built; nothing built above is
			// used.
			if(OriginalFileIsImposition(aTicket,proxy))
			{
				return result; //impositions are not remapped
			}
			
			// Technical inks are hidden unless HideTechs is given as false.
			Boolean hidetechs = Boolean.TRUE;
			Object temp = params.get("HideTechs");
			
			if (temp != null && temp instanceof Boolean)
			{ hidetechs = (Boolean)(temp); }
			
			for (int idx = 0 ; idx < inksMap.size() ; idx++)
			{
				Object selectedValue = null;
				Object ink = inksMap.elementAt(idx);
				String selected = null;
				
				if (ink instanceof Hashtable)
				{
					selectedValue = ((Hashtable)ink).get("Selected");

					if (selectedValue != null)
					selected = selectedValue.toString();

					// skip if not selected anyway
					if (selected != null && selected.equalsIgnoreCase("1"))
					{
						// Color must be present; a missing InkBook defaults to "".
						String color = ((Hashtable)ink).get("Color").toString();
						
						if (((Hashtable) ink).get("InkBook") == null)
						{
							((Hashtable) ink).put("InkBook", "");
						}
						String book = ((Hashtable)ink).get("InkBook").toString();
						
						Object key = ((Hashtable)ink).get("InkNr");
						
						Object attribute = ((Hashtable)ink).get("Attribute");
						
						if(key != null)
						{
							// Check if Color and Book still match the original ink with this number
							// if not skip the selection (set Selected -> 0)
							Object keytemp = inkHashtable.get(key.toString());

							if (keytemp instanceof Hashtable)
							{
								String colorTemp = ((Hashtable)keytemp).get("Color").toString();
								String bookTemp = ((Hashtable)keytemp).get("InkBook").toString();
								if (colorTemp.equalsIgnoreCase(color) && bookTemp.equalsIgnoreCase(book))
								{
									// take over the dot parameters of the original ink unless screening is overruled
									Object overruleScreening = ((Hashtable)ink).get("GUIOverruleScreening");
									
									// The original's dot parameters are copied only when
									// GUIOverruleScreening is present and false; an absent key
									// leaves the ink's own values.
									if(overruleScreening != null && !Boolean.valueOf(overruleScreening.toString()))
									{
										String dotshapeInk = ((Hashtable)ink).get("Dotshape").toString();
										
										Double angleInk = Double.valueOf(((Hashtable)ink).get("Angle").toString());
										
										Double lpiInk = Double.valueOf(((Hashtable)ink).get("LPI").toString());

										String dotshapeResult = ((Hashtable)keytemp).get("Dotshape").toString();
										
										Double angleResult = Double.valueOf(((Hashtable)keytemp).get("Angle").toString());
										
										Double lpiResult = Double.valueOf(((Hashtable)keytemp).get("LPI").toString());
										
										if (!dotshapeInk.equalsIgnoreCase(dotshapeResult))
										{ ((Hashtable)ink).put("Dotshape",dotshapeResult); }
										
										if (angleInk != angleResult)
										{ ((Hashtable)ink).put("Angle",angleResult); }
										
										if (lpiInk != lpiResult)
										{ ((Hashtable)ink).put("LPI",lpiResult); }
									} // end if
								}
								else
								{
									((Hashtable)ink).put("Selected", 0);
									// On a mismatch, Selected becomes the Integer 0 and the
									// technical-ink check is skipped.
									continue;
								}
							}
							else
							{
								((Hashtable)ink).put("Selected", 0);
								continue;
							}					
						}

						//Technicals should not be processed if they are to be hidden
						if(attribute != null && selected.equalsIgnoreCase("1") && (attribute.equals("Technical") && hidetechs.booleanValue()))
						{
							((Hashtable)ink).put("Selected", 0);
						}
					} // end if
				} // end if
			} // end for

			//If all the inks got deselected we can't continue
			boolean hasSelectableInks = false;
			
			// An entry with no Selected key counts as selectable. Otherwise a Selected whose
			// text is "1" counts here, as in the loop above.
			for (Object ink : inksMap)
			{
				if (ink instanceof Hashtable)
				{ 
					if (!((Hashtable)ink).containsKey("Selected"))
					{ 
						hasSelectableInks = true; 
						break; 
					}

					Object selectedValue = ((Hashtable)ink).get("Selected");
				
					if (selectedValue != null && selectedValue.toString().equalsIgnoreCase("1"))
					{ 
						hasSelectableInks = true; 
						break; 
					}
				} // end if
			} // end for
			
			if (!hasSelectableInks)
			{
				// Requires OriginalInput with a BG_TURL as its first element to name the file.
				String inputName = ((BG_TURL)(((Vector)(params.get("OriginalInput"))).get(0))).FileName();
				
				throw new Exception("No inks could be selected, please check the ink selection in the ticket using the input file " + inputName);
			} // end if
			
			boolean needremap = false;

			//Global dotshape check
			//Only check when there is an explicit shape on the global remap operator in the ticket
			//And if that explicit global shape is not "q" or "x"
			String shape = (String)(params.get("Dotshape"));

			// Without an explicit global Dotshape other than q or x, needremap stays false and no
			// remap ticket is built, even when angle or LPI differ.
			if (shape != null && !shape.equalsIgnoreCase("q") && !shape.equalsIgnoreCase("x"))
			{
				//check all selected inks against the original inks
				for(int idx = 0;((!needremap) && (idx < inksMap.size()));idx++)
				{
					Object seltable = (inksMap.elementAt(idx));

					if (seltable instanceof Hashtable)
					{
	        			Object value = ((Hashtable) seltable).get("Selected");

	        			// In this check a missing Selected counts as selected.
	        			String selected = "1";
						if(value != null)
						{
							selected = value.toString();
						}
	        					
	        			if(selected.equalsIgnoreCase("1"))
						{
							Object inkNr = ((Hashtable)seltable).get("InkNr");
								
							if(inkNr != null)
							{
								//Get the original ink for the given ink number
								Object inkTable = inkHashtable.get(inkNr.toString());
							
								// Because && binds tighter than ||, a remap is needed when Angle
								// differs, or LPI differs, or Dotshape differs from both the
								// original and the global shape. Angle and LPI are compared as
								// strings, so "45" and "45.0" count as different.
								if(inkTable instanceof Hashtable)
								{
								   	//remap is needed if angle or LPI differ, or the shape differs from both the original and the global shape
		                            if (!(((Hashtable)seltable).get("Angle").toString().equalsIgnoreCase(((Hashtable)inkTable).get("Angle").toString()))||
												  (!(((Hashtable)seltable).get("LPI").toString().equalsIgnoreCase(((Hashtable)inkTable).get("LPI").toString())))||
												  (!(((String)((Hashtable)seltable).get("Dotshape")).equalsIgnoreCase(((Hashtable)inkTable).get("Dotshape").toString())))&&(!(((String)((Hashtable)seltable).get("Dotshape")).equalsIgnoreCase((String)(params.get("Dotshape"))))))
									{
										needremap = true;
										//note the mismatch
										break;
									} // end if
								} // end if
							}
						}
					}
				} //end for
			} //end if to check for explicit global shape

			if (!needremap)
			{
				return result;
			}

			// build subticket:
			//InkSelection: the original inks per selection group
			//InkRemapInfo: the selected inks with their details: color, ink selected etc.
				
			result = new AT_TTicket();
				
			// The subticket is named after the task, e.g. "groinkremap/Auto".
			result.SetName(aTaskName + "/Auto");
				
			result.SetTaskName(aTaskName);
				
			Hashtable subparams = result.Parameters();

			// InkSelection holds, per group, the original ink tables; InkRemapInfo holds the flat
			// list of adjusted selection entries.
			subparams.put("InkSelection",selecttables);

			subparams.put("InkRemapInfo",inksMap);

			return result;
		} // end if

		return result;
	}
	
	protected static boolean IsImpressLike(String aName)
	{
		boolean ret = false;
				
		try
		{
			// Reads, e.g., "Devices/Instances/X/ImpressLike" for name X. Any failure, including a
			// non-Boolean value, yields false.
			Boolean impressLike = (Boolean)(GetCFSProxy().Get(sCFSKey1+aName+sImpressKey));
			
			if (impressLike != null)
			{ ret = impressLike.booleanValue(); }
		} // end try
		catch(Throwable Ignore)
		{}
		
		return ret;
	} // end method
	
		
	/** 
	* For giving a warning at the end of execution: Execute will then return 1 instead of 0.
	* By calling this method a subtask warning affects the final status of this executing task.
	**/
	protected void SignalWarningAtEnd()
	{
		// Nothing here clears the flag, so once set, every later successful Execute on this
		// instance returns 1.
		iGiveWarninghAtEnd = true;
	}

	protected boolean GiveWarningAtEnd()
	{
		return iGiveWarninghAtEnd;
	}
	
	/**
	 calculate original inks from the ticket
	 given the OriginalInput in the ticket one vector will be calculated in
	 which only the inks which are common for all the files in aTicket.OriginalInputs are contained
	*/
	private static void calculateOriginalInks(AT_TTicket aTicket, FS_TProxy aFSProxy) throws Exception
	{
		try
		{
			// Cleared first, and again on any failure, so no partial list is left behind for
			// CalcRemap.
			iInks.clear();
			Vector oriUrls = (Vector)(aTicket.Parameters().get("OriginalInput"));
			for (int idx=0; idx < oriUrls.size(); idx++)
			{
				Vector nodeInks = getInks((BG_TURL)oriUrls.elementAt(idx),aFSProxy);
				if(nodeInks == null)
				{
					throw new TW_ETaskException("getInks returned null for " + oriUrls.elementAt(idx));
				}
				// The first file seeds the list and each later file narrows it to the inks in
				// common.
				calculateCommonInks(nodeInks,idx == 0);
			}
			convertOriginalInks();
		}
		catch (Throwable e)
		{
			iInks.clear();
			throw new Exception("original inks could not be recalculated!",e);
		}
	}
	
	private static Vector<Hashtable<String, Object>> getInks(BG_TURL aTurl, FS_TProxy aProxy) throws Exception
	{
		Vector nodeInks = null;
		Hashtable ret = null;
		try
		{
			Hashtable query = new Hashtable(1);
			Object tmp = com.ralletor.bg.core.server.bgtypes.BG_TAnyNull.sInstance;
			query.put("Inks",tmp);
			ret = aProxy.Query(aTurl,query);
			// A null query result raises an exception that is wrapped below; a missing Inks key
			// returns null, and the caller throws for it.
			nodeInks = (Vector)(ret.get("Inks"));
		}
		catch (Exception e)
		{
			throw new Exception("Unable to get ink-information from the fileserver",e);
		}
		return nodeInks;
	}
	
	/**
	 Calculate the common inks from the files
	*/
	private static void calculateCommonInks(Vector<Hashtable<String, Object>> aNodeInks, boolean aFirstRun)
	{
		if (aFirstRun)
		{
			for (Hashtable table : aNodeInks)
            {
                iInks.add(table);
            }
		}
		//do the comparison from here
		else
		{
			if (aNodeInks == null || aNodeInks.size() < 0)
			{
				iInks.clear();
				return;
			}
			for (int idx = iInks.size() -1 ; idx >= 0 ; idx--)
			{
				// Hashtable.equals needs every key and value to match, so an ink stays only if
				// some file lists it with identical attributes. The list is walked backwards so
				// removals do not shift indices still to be visited.
				if (!aNodeInks.contains(iInks.elementAt(idx)))
				{
					iInks.removeElementAt(idx);
				}
			}
		}
		return;
	}
	
	/**
	 converts the original inks to the ink selection format used by CalcRemap
	*/
	private static void convertOriginalInks()
	{
		Vector inks = new Vector();
		for(int idx=0; idx <iInks.size(); idx++)
		{
			Hashtable original = (Hashtable)iInks.get(idx);
			Hashtable converted = new Hashtable();
			converted.put("Color",original.get("Color"));
			// The book name comes from the original's Type field.
			converted.put("InkBook",original.get("Type"));
			// InkNr is the position in the common list, e.g. the third common ink gets 2. Numbers
			// are rebuilt on every call and follow the ink order of the first file.
			converted.put("InkNr",new BG_TUInt32(idx));
			// Converted originals are never marked selected.
			converted.put("Selected",0);
			converted.put("Dotshape",original.get("Dotshape"));
			converted.put("Attribute", convertAttribute((String) original.get("Attribute")));
			converted.put("R",original.get("R"));
			converted.put("G",original.get("G"));
			converted.put("B",original.get("B"));
			converted.put("LPI",original.get("LPI"));
			converted.put("Angle",original.get("Angle"));
			inks.add(converted);
		}
		iInks = inks;
	}
	
	private static String convertAttribute(String aAttribute)
	{
		String result = null;
	
		// aAttribute must not be null, because equalsIgnoreCase is called on it. Unknown values
		// pass through unchanged.
		if(aAttribute.equalsIgnoreCase("Transparent"))
		{
			result = "Normal";
		}
		else if(aAttribute.equalsIgnoreCase("Background"))
		{
			result = "Varnish";
		}
		else if(aAttribute.equalsIgnoreCase("Knife"))
		{
			result = "Technical";
		}
		else
		{
			result = aAttribute;
		}
		return result;
	}

	/*checks whether the original file (Contents/InFile) is an imposition	*/	
    private static boolean OriginalFileIsImposition(AT_TTicket aTicket,FS_TProxy aFSProxy)  
	{
		// Any exception, including a Contents value that is not a Hashtable, is treated as not an
		// imposition.
		try
		{
			Hashtable params = aTicket.Parameters();
        	if (params != null)
        	{
        		Object inout = (params.get("Contents"));
	        	if (inout != null)
	        	{
	        		Object originalFile = (((Hashtable)(inout)).get("InFile"));
	        		if (originalFile instanceof BG_TURL && "IMP".equalsIgnoreCase(aFSProxy.TrueType((BG_TURL)(originalFile))))
					{
						return true;	
	
					}
	        		else
	        		{
	        			return false;
	        		}

        		}
	        	else
	        	{
	        		return false;
	        	}
        	}
        	else
        	{
        		return false;
        	}
		}
		catch (Exception e)
		{
			return false;
		}	
	}

}
