/*
 * Runs an exposure task that, when its first input is a PPML file, keeps the parent task flow but
 * swaps the inputs of the prerip, marks and merge sub-tasks. Execute parses the PPML into a
 * FRPVDP_TVarDataConnector, and the connector's jobs become the per-file inputs that GetInputs
 * returns. The prerip and marks overrides send only the jobs that need work and splice the outputs
 * back by job index. The marks step also stores new sizes and offsets in the connector.
 * CallMergeTask then writes a fresh PPML from the connector if any file changed, or reuses the
 * original file.
 */
package com.ralletor.bg.core.expose.fripvdptask.task;

import com.ralletor.bg.core.expose.task.EXP_TGRSTask;
import com.ralletor.bg.core.frip.vardata.ppmllibj.PPML_TVarDataConsumer;
import com.ralletor.bg.core.frip.vardata.ppmllibj.PPML_TVarDataProducer;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Hashtable;
import java.util.Vector;

public class FRPVDP_TPPMLTask extends EXP_TGRSTask
{
	/**
	 * Reads the server name from bgm.servername and the worker-thread cap from task.maxthreads,
	 * which defaults to 5.
	 */
	public static void main(String[] args)
	{
		String[] props = PropertyCatcher.CatchProperties(args);
    	String server = System.getProperty("bgm.servername");
    	TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads", 5).intValue());
    	TW_TTask.Init(props, FRPVDP_TPPMLTask.class.getName(), server, true, 60000);
	}
	
	/**
	 * Exists only during a PPML Execute call; it is cleared and dropped once the parent run
	 * returns.
	 */
	protected FRPVDP_TVarDataConnector iConnector;		// non-null if inputs are PPML file
	protected boolean isPPML = false;					// if inputs is PPML, then this is true
	protected BG_TURL iInputPPML;						// input PPML file (if PPML)
	protected Vector iInputs;							// originally requested inputs (if PPML)
	/**
	 * Indexed like the list given to NeedPreRip, so NeedPreRip must run on a list of the same
	 * length before CallPreRipSubTask reads it.
	 */
	protected boolean[] iNeedPreRip;					// array of flags (true = preripping needed)
	
	public int Execute(AT_TTicket aSTicket) throws Exception
	{
		// Renames the VarDataTask step to merge and the prerip2pdf step to batchbrix.prerip;
		// changeMergeTicket and CallPreRipSubTask set the original names back on the tickets they
		// launch.
		Vector seq = aSTicket.SequenceTickets();
		AT_TTicket s0 = FindSeqStep(seq, "VarDataTask");
		if (s0 != null)
		{
			s0.SetTaskName("merge");
		}
		s0 = FindSeqStep(seq, "batchbrix.prerip2pdf");
		if (s0 != null)
		{
			s0.SetTaskName("batchbrix.prerip");
		}
				
		Vector inputs = aSTicket.Inputs();		
		BG_TURL input = (BG_TURL) inputs.elementAt(0);
		isPPML = input.Extension().equalsIgnoreCase(".ppml");
		if (isPPML)
		{
			iInputPPML = input;
			iConnector = new FRPVDP_TVarDataConnector();			
			SetStage("Parsing PPML");
			Hashtable options = new Hashtable();
			options.put("JD_InputFile", input.toString2());
			// The producer reads JD_InputFile and drives the connector's consumer calls, so the
			// whole job is recorded before the parent asks for inputs.
			PPML_TVarDataProducer ppml = new PPML_TVarDataProducer();
			ppml.Options(options);
			ppml.Process(iConnector);			
			int rv = super.Execute(aSTicket);
			iConnector.Clear();
			iConnector = null;
			return rv;			
		}
		return super.Execute(aSTicket);
	}
	
	// ==============================================================
	
	protected int extractFileName(AT_TTicket aPPMLTicket) throws Exception
	{
		// Tickets above version 1 are left alone. Otherwise an empty FileName on the merge step
		// becomes a pattern chosen by the first input's page count, with the page pattern used
		// above one page. Returns 2 when the page count cannot be read, else 0.
		if (aPPMLTicket.Version() > 1)
		{
			return 0;
		}
		Vector seq = aPPMLTicket.SequenceTickets();
		AT_TTicket merge = FindSeqStep(seq, "merge");
		Hashtable params = merge.Parameters();
		String filename = (String) params.get("FileName");
		Vector inputs = aPPMLTicket.Inputs();
		BG_TURL input = (BG_TURL) inputs.elementAt(0);
		if (filename != null)
		{
			if (filename.equals(""))
			{
				FS_TProxy fs = new FS_TProxy(BGServerHost());
				Hashtable query = new Hashtable();
				Hashtable result = null;
				query.put("NrPages", BG_TAnyNull.sInstance);
				try
				{
					result = fs.Query(input, query);
				}
				catch(Exception e)
				{
					// A failed query is only printed and leaves result null, which gives return
					// code 2.
					e.printStackTrace();
				}
				if (result == null)
				{
					return 2;
				}
				BG_TUInt32 nrPages = (BG_TUInt32) result.get("NrPages");
				if (nrPages == null)
				{
					return 2;
				}
				if (nrPages.intValue() > 1)
				{
					params.put("FileName", "< file/>_<page/>");
				}
				else
				{
					params.put("FileName", "< file/>");
				}			
			}
		}
		return 0;
	}

	// extension points (redefining parent methods)
		
	protected Vector GetInputs(AT_TTicket aMainTicket) throws Exception
	{
		if (isPPML)
		{
			// Computed once from the job file names resolved against the base path, then cached.
			if (iInputs == null)
			{
				iInputs = iConnector.GetAllJobs(GetBasePath(aMainTicket));
			}	
			return iInputs;
		}
		return aMainTicket.Inputs();
	}

	protected boolean NeedPreRip(AT_TTicket aMainTicket, Vector aInputs, String aPipeName) throws Exception
	{
		boolean rv = false;
		iNeedPreRip = new boolean[aInputs.size()];
		Log2(1, true, "Examining need for preripping inputs for " + aPipeName);
		int total = aInputs.size();
		// The stage updates for every input up to 100 inputs, every 10th input up to 1000, and
		// every 100th above that; with 500 inputs it shows 1, 10, 20 and so on.
		int delta = (total > 100) ? ((total > 1000) ? 100 : 10) :  1;
		for (int i = 0; i < total; ++i)				
		{
			if (i == 0 || ((i + 1) % delta == 0))
			{
				SetStage(String.format("Analyzing input %d of %d", i + 1, total));
			}
			BG_TURL input = (BG_TURL) aInputs.elementAt(i);
			Hashtable params = new Hashtable();
			boolean need = FRPVDP_TPreRip.NeedPreRip(TW_TTask.BGServerHost(), input, aPipeName, params);
			iNeedPreRip[i] = need;
			// True if any input needs preripping.
			rv |= need;
			Log2(1, false, input.toString() + " : " + need);
			Log2(2, false, "  preripParams = " + params.toString());
		}
		return rv;
	}
	
	protected AT_TTicket CallPreRipSubTask(AT_TTicket aPreRipTicket, String aPipeName) throws Exception
	{
		AT_TTicket rv;
		if (isPPML)
		{
			Vector aInputs = aPreRipTicket.Inputs();
			// The flags and the splicing work by job index, so the ticket must carry one input per
			// connector job.
			if (aInputs.size() != iConnector.GetNrJobs())
			{
				throw new Exception("CallPreRipSubTask: nr of inputs must be the same as number of jobs");
			}

			// 1) make inputs list

			Vector newInputs = new Vector();
			// Maps reduced positions back to job indices. Example: flags false,true,true on A,B,C
			// send B,C with crossRef 1,2, and outputs B',C' merge into A,B',C'.
			int[] crossRef = new int[aInputs.size()];	
			int index = 0;
			for (int i = 0; i < aInputs.size(); ++i)
			{					
				if (iNeedPreRip[i])
				{
					newInputs.add(aInputs.elementAt(i));
					crossRef[index++] = i;
				}
			}
			aPreRipTicket.SetInputs(newInputs);
				
			// 2) call preriptask

			aPreRipTicket.SetTaskName("batchbrix.prerip2pdf");
			rv = super.CallPreRipSubTask(aPreRipTicket, aPipeName);
				
			// 3) merge new outputs with originally requested ones

			index = 0;
			Vector outputs = rv.Outputs();
			// Each sent input must give exactly one output, or crossRef would point outputs at the
			// wrong jobs.
			if (outputs.size() != newInputs.size())
			{
				String err = aPreRipTicket.TaskName() + ":broken chain";
				AddMessage("ERROR", err);
				throw new Exception(err);
			}
			Vector mergedOutputs = (Vector) aInputs.clone();
			for (int i = 0; i < outputs.size(); ++i)
			{					
				mergedOutputs.set(crossRef[index++], outputs.elementAt(i));
			}
			rv.SetOutputs(mergedOutputs);				
		}
		else
		{
			aPreRipTicket.SetTaskName("batchbrix.prerip2pdf");
			rv = super.CallPreRipSubTask(aPreRipTicket, aPipeName);
		}
		return rv;
	}
	
	protected AT_TTicket CallMarksSubTask(AT_TTicket aMarksTicket, String aPipeName) throws Exception
	{
		AT_TTicket rv;
		if (isPPML)
		{
			Vector aInputs = aMarksTicket.Inputs();
			if (aInputs.size() != iConnector.GetNrJobs())
			{
				throw new Exception("CallMarksSubTask: nr of inputs must be the same as number of jobs");
			}
			
			// 1) make inputs list

			Vector newInputs = new Vector();
			int[] crossRef = new int[aInputs.size()];					
			int index = 0;
			for (int i = 0; i < aInputs.size(); ++i)
			{					
				// Only reusable-object jobs are sent; mark-object jobs keep their input URL.
				if (iConnector.JobIsReusable(i))
				{
					newInputs.add(aInputs.elementAt(i));
					crossRef[index++] = i;
				}
			}			
			aMarksTicket.SetInputs(newInputs);
			
			// 2) call marks task
			
			rv = super.CallMarksSubTask(aMarksTicket, aPipeName);
					
			// 3) update side info and merge new outputs with originally requested ones
			
			index = 0;
			Vector outputs = rv.Outputs();
			if (outputs.size() != newInputs.size())
			{
				String err = aMarksTicket.TaskName() + ":broken chain";
				AddMessage("ERROR", err);
				throw new Exception(err);
			}
			Vector mergedOutputs = (Vector) aInputs.clone();			
			for (int i = 0; i < outputs.size(); ++i)
			{					
				BG_TURL iInpURL	= (BG_TURL) aInputs.elementAt(crossRef[index]);
				BG_TURL iOutURL = (BG_TURL) outputs.elementAt(i);

				mergedOutputs.set(crossRef[index], iOutURL);				

				FRPVDP_TFileInfo iInpInf = new FRPVDP_TFileInfo(iInpURL);
				FRPVDP_TFileInfo iOutInf = new FRPVDP_TFileInfo(iOutURL);
												
				// If marks changed the file, the job size becomes iHSize+iML+iMR by iVSize+iMB+iMT
				// of the output, and the offset is the change in iML and iMB. For example, iML
				// going from 0 to 10 gives a dx of 10 for Process.
				if (!iInpInf.equals(iOutInf))
				{
					iConnector.SetJobSize(crossRef[index], 
										  iOutInf.iHSize + iOutInf.iML + iOutInf.iMR,
										  iOutInf.iVSize + iOutInf.iMB + iOutInf.iMT);						
					iConnector.SetMarksOffset(crossRef[index], 
											  iOutInf.iML - iInpInf.iML,
											  iOutInf.iMB - iInpInf.iMB);
				}
				index++;
			}
			rv.SetOutputs(mergedOutputs);				
		}
		else
		{
			rv = super.CallMarksSubTask(aMarksTicket, aPipeName);
		}
		return rv;
	}			

	protected int changeMergeTicket(AT_TTicket mergeticket)
	{
		// Sets back the name that Execute changed to merge.
		mergeticket.SetTaskName("VarDataTask");
		return 0;
	}
	
	// prefer a VarDataTask step over the parent's merge step

	protected AT_TTicket getMergeTicket(Vector s)
	{
		AT_TTicket rv = FindSeqStep(s, "VarDataTask");
		if (rv != null)
		{
			return rv;
		}
		return super.getMergeTicket(s);
	}	
		
	//
	//	PPML driver
	//

	protected String CallMergeTask(AT_TTicket aMergeTicket) throws Exception
	{
		if (isPPML)
		{ 			
			Vector aInputs = aMergeTicket.Inputs();	
			
			// iInputs comes from GetInputs, so the merge ticket needs one input per job.
			if (aInputs.size() != iInputs.size())
			{
				throw new Exception("incorrect nr of inputs");
			}
			
			// recalculate files
			
			boolean modified = false;
			for (int i = 0; i < aInputs.size(); ++i)
			{	
				BG_TURL s = (BG_TURL) aInputs.elementAt(i);
				BG_TURL r = (BG_TURL) iInputs.elementAt(i);
				if (!s.equals(r))
				{
					modified = true;
					break;
				}
			}
			
			BG_TURL mergeURL = null;
			if (modified)
			{
				// The new names go into the job dictionaries, then replaying the connector into a
				// PPML consumer writes the job to a short-term .ppml file.
				iConnector.SetAllJobs(aInputs);
				mergeURL = ShortTermFile(".ppml");	
			
				Hashtable options = new Hashtable();
				options.put("JD_OutputFile", mergeURL.LocalName());
				PPML_TVarDataConsumer ppml = new PPML_TVarDataConsumer();
				ppml.Options(options);
				iConnector.Process(ppml);
			}
			else
			{
				mergeURL = iInputPPML;
			}

			// The merge step receives one PPML file in place of the per-job list.
			Vector newInputs = new Vector(1);
			newInputs.add(mergeURL);					
			aMergeTicket.SetInputs(newInputs);				
		}
		
		// use the DeviceName parameter as device name, if given

		Hashtable pp = aMergeTicket.Parameters();
		String dn = null;
		Object odn = pp.get("DeviceName");
		// Only a String DeviceName overrides the ticket's device name.
		if (odn instanceof String)
		{
			dn = (String) odn;
		}
		if (dn != null)
		{
			aMergeTicket.SetDeviceName(dn);
		}
		
		return LaunchSubTask(aMergeTicket).TaskID();
	}
	
    public AT_TTicket LaunchSubTask(AT_TTicket aTicket) throws Exception
    {
        return LaunchSubTask(aTicket, true);
    }

	public String CreateTask(AT_TTicket aTicket, boolean aAttach) throws Exception
	{
		// Tags each created task with this task's log ID under FluID.
		aTicket.TaskInfo().put("FluID", LogID());
		return super.CreateTask(aTicket, aAttach);
	}
}
