/*
 * Records a variable-data job as a list of consumer calls and replays it later into another
 * consumer, so the job can be edited between reading and writing. As a consumer, it appends each
 * call to iCallList and also adds every reusable-object definition and mark object, in order, to
 * iJobList, whose positions are the job indices used by the accessors. The accessors rewrite those
 * jobs' dictionaries in place. Process then replays the calls, applying the grown document size,
 * the target's new IDs and the stored mark offsets.
 */
package com.ralletor.bg.core.expose.fripvdptask.task;

import com.ralletor.bg.core.frip.vardata.ppmllibj.IVarDataConsumer;
import com.ralletor.bg.core.frip.vardata.ppmllibj.IVarDataProducer;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

class FRPVDP_TVarDataConnector implements IVarDataConsumer, IVarDataProducer
{
	// data structures

	protected enum TCalltype
	{
		C_EMPTY, C_STARTJOB, C_ENDJOB, C_STARTPAGE, C_ENDPAGE, C_DEFREUSABLE, C_MARKID, C_MARKOBJ
	}

	/**
	 * One recorded call; which fields matter depends on call: x, y and id for a mark by ID, and
	 * dict for a job start or a reusable definition.
	 */
	protected class TCall
	{
		public TCall()
		{
			call = TCalltype.C_EMPTY;
			x = y = 0;
			id = 0;
			dict = null;
		}
		
		public TCall(TCalltype aCall)
		{
			call = aCall;
			x = y = 0;
			id = 0;
			dict = null;
		}
		
		public TCall(TCalltype aCall, Hashtable aDict)
		{
			call = aCall;
			x = y = 0;
			id = 0;
			dict = aDict;
		}

		public TCall(TCalltype aCall, double aX, double aY, int aID)
		{
			call = aCall;
			x = aX;
			y = aY;
			id = aID;
			dict  = null;
		}
		
		public TCall(TCalltype aCall, double aX, double aY, Hashtable aDict)
		{
			call = aCall;
			x = aX;
			y = aY;
			id = 0;
			dict = aDict;
		}
		
		public TCalltype	call;
		public double		x, y;
		public int			id;
		public Hashtable	dict;
	};

	// data members

	protected int		iID = 0;					// ID counter
	protected Vector	iCallList = new Vector();	// The job
	protected Vector    iJobList  = new Vector();	// list of defreusables and markobjs;
	protected int		iNrPages = 0;				// Total nr of pages in this job
	protected int       iNrMarks = 0;				// nr of mark object recods
	protected int       iNrIDMarks = 0;				// nr of mark id records
	/**
	 * Set from the page size in StartJob and afterwards only grown by SetJobSize.
	 */
	protected double	iDocWidth, iDocHeight;		// size of document as max of all page sizes		
	
	// methods

	public FRPVDP_TVarDataConnector()
	{
	}
	
	/**
	 * Does not reset iID or the document size, so IDs keep rising across jobs.
	 */
	public void Clear()
	{
		iNrPages = 0;
		iNrMarks = 0;
		iNrIDMarks = 0;
		iCallList.clear();
		iJobList.clear();
	}
	
	public void Options(Hashtable aOptions) throws Exception
	{
	}
	
	// IVarDataConsumer non-null methods

	public void StartJob(Hashtable aDict) throws Exception
	{
		// Starting a job drops anything recorded before it, so one connector holds a single job.
		Clear();
		Hashtable pgSize = (Hashtable) aDict.get("JD_PageSize");
		if (pgSize == null)
		{
			throw new Exception("Missing JD_PAGESIZE parameter.");
		}
		Double x = (Double) pgSize.get("JD_Width"); 
		Double y = (Double) pgSize.get("JD_Height"); 
		if (x == null)
		{
			throw new Exception("Missing JD_WIDTH parameter.");					
		}
		if (y == null)
		{
			throw new Exception("Missing JD_HEIGHT parameter.");					
		}
		iDocWidth = x;
		iDocHeight = y;
		iCallList.add(new TCall(TCalltype.C_STARTJOB, aDict));
	}
	
	public void EndJob() throws Exception
	{
		iCallList.add(new TCall(TCalltype.C_ENDJOB));
	}
	
	public void StartPage() throws Exception
	{
		++iNrPages;
		iCallList.add(new TCall(TCalltype.C_STARTPAGE));
	}
	
	public void EndPage() throws Exception
	{
		iCallList.add(new TCall(TCalltype.C_ENDPAGE));
	}
	
	public int DefineReusableObject(Hashtable aDict) throws Exception
	{
		TCall rv = new TCall(TCalltype.C_DEFREUSABLE, aDict);
		// The connector hands out its own IDs; Process maps them to the IDs returned by the target
		// consumer.
		rv.id = GetNewID();		
		iCallList.add(rv);
		iJobList.add(rv);
		return rv.id;
	}
	
	public void Mark(double aX, double aY, int aID) throws Exception
	{
		++iNrIDMarks;
		iCallList.add(new TCall(TCalltype.C_MARKID, aX, aY, aID));
	}
	
	public void Mark(double aX, double aY, Hashtable aDict ) throws Exception
	{
		++iNrMarks;
		TCall rv = new TCall(TCalltype.C_MARKOBJ, aX, aY, aDict);
		iCallList.add(rv);
		iJobList.add(rv);
	}
		
	// replay the recorded calls into the given consumer

	public void Process(IVarDataConsumer aJob) throws Exception
	{		
		double dx = 0.0;
		double dy = 0.0;

		Hashtable idmap = new Hashtable();
		Hashtable defmap = new Hashtable();
		for (Iterator i = iCallList.iterator(); i.hasNext(); )
		{						
			TCall call = (TCall) i.next();
			switch(call.call)
			{
				case C_EMPTY:
					break;
				case C_STARTJOB:
				{
					// Both the job dictionary and its page-size table are cloned, so enlarging the
					// size here leaves the recorded dictionary unchanged. Example: a recorded
					// width of 595 with iDocWidth 620 is replayed as 620.
					Hashtable dict = (Hashtable) call.dict.clone();					
					Hashtable size = (Hashtable) dict.get("JD_PageSize");
					if (size == null)
					{
						throw new Exception("Missing JD_PAGESIZE parameter.");
					}
					size = (Hashtable) size.clone();
					dict.put("JD_PageSize", size);
					Double x = (Double) size.get("JD_Width"); 
					Double y = (Double) size.get("JD_Height"); 
					if (x == null)
					{
						throw new Exception("Missing JD_WIDTH parameter.");					
					}
					if (y == null)
					{
						throw new Exception("Missing JD_HEIGHT parameter.");					
					}
					if (x < iDocWidth)
					{
						size.put("JD_Width", new Double(x = iDocWidth));
					}
					if (y < iDocHeight)
					{
						size.put("JD_Height", new Double(y = iDocHeight));
					}
					aJob.StartJob(dict);					
				}
				break;	
				case C_ENDJOB:
					aJob.EndJob();
					break;
				case C_STARTPAGE:
					aJob.StartPage();
					break;
				case C_ENDPAGE:
					aJob.EndPage();
					break;
				case C_DEFREUSABLE:
				{
					int newID = aJob.DefineReusableObject(call.dict);
					idmap.put(new Integer(call.id), new Integer(newID));
					defmap.put(new Integer(call.id), call);
				}
				break;		
				case C_MARKID:
				{
					// Each mark by ID loads the offsets that SetMarksOffset stored on its reusable
					// object. The ID mark itself is replayed unshifted, and the offsets apply to
					// the mark objects that follow, until the next ID mark.
					dx = dy = 0;
					TCall def = (TCall) defmap.get(new Integer(call.id));
					if (def.dict != null)
					{
						Double dxx = (Double) def.dict.get("$marksoffx");
						Double dyy = (Double) def.dict.get("$marksoffy");				
						if (dxx != null)
						{
							dx = dxx.doubleValue();
						}
						if (dyy != null)
						{
							dy = dyy.doubleValue();
						}
					}
					int newID = ((Integer) idmap.get(new Integer(call.id))).intValue();
					aJob.Mark(call.x, call.y, newID);
				}
				break;
				case C_MARKOBJ:
					aJob.Mark(call.x + dx, call.y + dy, call.dict);
					break;
				default:

					break;				 				
			}
		}
	}
		
	// accessors...
	
	public int GetNrJobs()
	{
		return iJobList.size();
	}
	
	public Vector GetAllJobs(BG_TURL aPath) throws Exception
	{
		// Each job's JD_FileName is resolved against aPath, giving one URL per job in job order.
		int jobs = GetNrJobs();
		Vector rv = new Vector(jobs);
		for (int i = 0; i < jobs; ++i)
		{
			String file = (String) GetJobDict(i).get("JD_FileName");
			rv.add(Path2URL(file, aPath));
		}
		return rv;
	}
	
	public void SetAllJobs(Vector aFiles) throws Exception
	{
		if (aFiles.size() != GetNrJobs())
		{
			throw new Exception("incorrect nr of entries");
		}
		for (int i = 0; i < aFiles.size(); ++i)
		{
			// Names are written back as toString2 strings, the same form Execute passes to the
			// producer.
			GetJobDict(i).put("JD_FileName",((BG_TURL) aFiles.elementAt(i)).toString2());	
		}
	}
	
	public boolean JobIsReusable(int aIndex) throws Exception
	{
		TCall job = (TCall) iJobList.elementAt(aIndex);
		if (job == null)
		{
			throw new Exception("no job " + aIndex);
		}
		// Job positions mix both kinds, so a job is reusable only if it came from
		// DefineReusableObject.
		return job.call == TCalltype.C_DEFREUSABLE;
	}
	
	public void SetJobSize(int aIndex, double aW, double aH) throws Exception
	{
		// The size is written to the job dictionary, and the document size grows to cover the
		// job's position plus the new size. Example: a mark object at x 100 given width 600 raises
		// iDocWidth to at least 700; reusable objects sit at x and y of 0.
		Hashtable s = GetJobDict(aIndex);
		s.put("JD_Width", new Double(aW));
		s.put("JD_Height", new Double(aH));	
		TCall job = (TCall) iJobList.elementAt(aIndex);		
		double x = 0;
		double y = 0;
		if (job != null)
		{
			x = job.x;
			y = job.y;
		}		
		if (iDocWidth < x + aW)
		{
			iDocWidth = x + aW;
		}		
		if (iDocHeight < y + aH)
		{
			iDocHeight = y + aH;
		}
	}
	
	public void SetMarksOffset(int aIndex, double aDx, double aDy) throws Exception
	{
		Hashtable s = GetJobDict(aIndex);
		// Process reads these keys back when a mark refers to this object.
		s.put("$marksoffx", new Double(aDx));
		s.put("$marksoffy", new Double(aDy));		
	}
	
	// internal methods		
			
	protected Hashtable GetJobDict(int aIndex) throws Exception
	{
		TCall job = (TCall) iJobList.elementAt(aIndex);
		if (job == null)
		{
			throw new Exception("no job " + aIndex);
		}
		Hashtable d = job.dict;
		if (d == null)
		{
			throw new Exception("no dict in job " + aIndex);
		}
		return d;
	}
	
	protected int GetNewID() throws Exception
	{
		// IDs start at 1; the exception fires only when the counter wraps around to 0.
		if (++iID == 0)
		{
			throw new Exception("ID generator overflow");
		}
		return iID;
	}

	protected static BG_TURL Path2URL(String aPath) throws Exception
	{
		try
		{
			return new BG_TURL(aPath);
		}
		catch(Exception e)
		{
			// Strings rejected by the BG_TURL constructor are retried as local paths with
			// backslashes.
			return BG_TURL.LocalToBG_TURL(aPath.replace('/', '\\'));
		}
	}
	
	protected static BG_TURL Path2URL(String aPath, BG_TURL aBasePath) throws Exception
	{
		String path = aPath.replace('\\', '/');
		// Paths starting with // or containing a colon count as absolute and skip the base path,
		// as they also do when the base is null.
		boolean r = path.startsWith("//") || path.indexOf(':') != -1;
		if (!r && aBasePath != null)
		{
			String bpath = aBasePath.GetPath();
			// A leading slash is taken relative to the first segment of the base path. Example:
			// with host srv and a GetPath of vol/jobs, /img/a.pdf becomes //srv/vol/img/a.pdf,
			// while a.pdf becomes //srv/vol/jobs/a.pdf.
			if (path.startsWith("/"))
			{
				int s = bpath.indexOf('/');
				if (s != -1)
				{
					bpath = bpath.substring(0, s);
				}
				path = path.substring(1);
			}
			bpath = "//" + aBasePath.GetHost() + "/" + bpath;
			if (!bpath.endsWith("/"))
			{
				bpath += "/";
			}
			return Path2URL(bpath + path);
		}
		return Path2URL(aPath);
	}	
}
